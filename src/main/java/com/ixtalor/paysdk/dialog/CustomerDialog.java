/*
 * Shows a contact dialog with two rows whose titles, icons and click actions come from the server.
 * onCreateView binds the row views and then calls requestBasicConfig, which posts the session
 * token. The shared callback parses four contact blocks from the reply into the ContactBean
 * fields, fills the rows and only then sets their click listeners. A tap on the first row asks
 * through a ConfirmDialog before opening the chat app by URL, and a tap on the second copies its
 * value to the clipboard. onStart sizes the window from the screen's shorter side, and the Builder
 * adds the dialog to a FragmentManager.
 */
package com.ixtalor.paysdk.dialog;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.ContactBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class CustomerDialog extends XTBaseDialog {

    /**
     * Used for toasts and as the context for the ConfirmDialog; it is null when the no-argument
     * constructor built the dialog.
     */
    private Context context;

    private TextView titleView;

    /**
     * The row views are bound in onCreateView and written only by the callback, so they must be
     * bound before the request is sent.
     */
    public LinearLayout qqLayout;
    public ImageView qqIcon;
    public TextView qqLabel;

    public LinearLayout wechatLayout;
    public ImageView wechatIcon;
    public TextView wechatLabel;

    /**
     * Filled by the callback from the "sdkqq", "sdkqq_icon", "wechat" and "wechat_icon" blocks.
     * The icon beans are used only for the value passed to AppUtils.loadImage, the others for a
     * title and a tap value. All four are null until a reply with code 1 parses.
     */
    ContactBean qqContact;
    ContactBean qqIconContact;
    ContactBean wechatContact;
    ContactBean wechatIconContact;

    public CustomerDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public CustomerDialog() {
    }

    /**
     * Only responses tagged "basicConfig" are handled, and only a code of 1 touches the views. A
     * JSONException, also for a missing block, is logged and leaves both entries as they were.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String s, String tag) {
            Logger.infoLong("CustomerDialog","网络返回数据" +"：" +s);
            // The tag is compared with equals on itself, so a null tag here would throw.
            if (tag.equals("basicConfig")){
                try {
                    JSONObject jo = new JSONObject(s);
                    int code = jo.optInt("code");
                    if (code == 1) {
                        // getJSONObject throws when "data" or a block is missing, which jumps to
                        // the catch, while optString gives an empty string for a missing field
                        // instead.
                        JSONObject data = jo.getJSONObject("data");
                        JSONObject inviteQQ = data.getJSONObject("sdkqq");
                        qqContact = new ContactBean();
                        qqContact.setName(inviteQQ.optString("name"));
                        qqContact.setTitle(inviteQQ.optString("title"));
                        qqContact.setType(inviteQQ.optString("type"));
                        qqContact.setValue(inviteQQ.optString("value"));

                        JSONObject inviteQQIcon = data.getJSONObject("sdkqq_icon");
                        qqIconContact = new ContactBean();
                        qqIconContact.setName(inviteQQIcon.optString("name"));
                        qqIconContact.setTitle(inviteQQIcon.optString("title"));
                        qqIconContact.setType(inviteQQIcon.optString("type"));
                        qqIconContact.setValue(inviteQQIcon.optString("value"));

                        // If this or a later block is missing, the beans assigned above are
                        // already replaced while no label, icon or listener is updated.
                        JSONObject inviteWechat = data.getJSONObject("wechat");
                        wechatContact = new ContactBean();
                        wechatContact.setName(inviteWechat.optString("name"));
                        wechatContact.setTitle(inviteWechat.optString("title"));
                        wechatContact.setType(inviteWechat.optString("type"));
                        wechatContact.setValue(inviteWechat.optString("value"));


                        JSONObject inviteWechatIcon = data.getJSONObject("wechat_icon");
                        wechatIconContact = new ContactBean();
                        wechatIconContact.setName(inviteWechatIcon.optString("name"));
                        wechatIconContact.setTitle(inviteWechatIcon.optString("title"));
                        wechatIconContact.setType(inviteWechatIcon.optString("type"));
                        wechatIconContact.setValue(inviteWechatIcon.optString("value"));


                        // Views are touched only after all four blocks have parsed.
                        qqLabel.setText(qqContact.getTitle());
                        wechatLabel.setText(wechatContact.getTitle());
                        AppUtils.loadImage(qqIcon,qqIconContact.getValue());
                        AppUtils.loadImage(wechatIcon,wechatIconContact.getValue());

                        // Listeners are set only here, so before a successful reply the rows do
                        // nothing on tap. They read the bean fields at tap time, so a later reply
                        // changes what a tap uses.
                        qqLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openQq(qqContact.getValue());
                            }
                        });
                        wechatLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                copyWechat(wechatContact.getValue());
                            }
                        });
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Logger.errorLong("CustomerDialog","数据解析异常:" + e.getMessage());
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException e, String tag) {
            Logger.infoLong("CustomerDialog",tag + "请求取消");
        }

        @Override
        public void onError(String s, String tag) {
            Logger.infoLong("CustomerDialog",tag + "：" + s);
        }
    };

    /**
     * Without a stored token no request is made and the rows keep their layout defaults. The
     * "basicConfig" tag passed here is the one the callback checks.
     */
    private void requestBasicConfig(){
        String token = SessionModel.getInstance().getToken();
        if (StringUtils.isEmptyOrNull(token)){
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("token",token);
        HttpHelper.post(ApiUrls.BASIC_CONFIG,callback,params,"basicConfig");
    }

    /**
     * Held as a field so the button listeners, which run after show has returned and the field is
     * assigned, can dismiss it; the null checks cover a null return from show.
     */
    ConfirmDialog confirmDialog;

    private void openQq(final String qqNumber){
        confirmDialog = new ConfirmDialog.Builder().setTitle("联系客服").setContent("即将打开QQ联系客服").
                setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (confirmDialog != null){
                            confirmDialog.dismiss();
                        }
                    }
                }).setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog closes first; then the app is opened only if isAppInstalled
                // finds its package, otherwise a toast is shown.
                if (confirmDialog != null){
                    confirmDialog.dismiss();
                }
                //开启QQ
                if (isAppInstalled(getActivity(),"com.tencent.mobileqq")){
                    // The row's value is placed in the uin parameter, so a value of 12345 gives a
                    // URL ending in "uin=12345&version=1".
                    String url="mqqwpa://im/chat?chat_type=wpa&uin="+qqNumber+"&version=1";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }else {
                    ToastUtil.show(context,"本机未安装QQ应用");
                }
            }
        }).show(context, getFragmentManager());
    }

    /**
     * An empty value, which is what optString gives for a missing field, shows a toast instead of
     * copying anything.
     */
    private void copyWechat(String wechat) {
        if (StringUtils.isEmptyOrNull(wechat)){
            ToastUtil.show(context,"暂未开放");
        }else {
            //获取剪贴板管理器
            ClipboardManager cm = (ClipboardManager) x.app().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard comes from the application returned by x.app(), not from the dialog's
            // context field.
            cm.setText(wechat);
            ToastUtil.show(context,"成功复制微信号");
        }
    }

    /**
     * Returns false for a null or empty name. Otherwise it returns true exactly when
     * getApplicationInfo finds the package; with this flag, a package removed but with its data
     * kept also counts.
     */
    public boolean isAppInstalled(Context context, String packagename) {
        if (packagename == null || "".equals(packagename))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packagename,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style is looked up by name through getStyleRes.
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are resolved by name through the base class helpers.
        View rootView = inflater.inflate(getLayoutRes("xt_dialog_customer"), container, false);

        titleView = rootView.findViewById(getViewId("xt_tv_title"));

        qqLayout = rootView.findViewById(getViewId("xt_ll_customer_item"));
        qqIcon = rootView.findViewById(getViewId("xt_customer_item_icon"));
        qqLabel = rootView.findViewById(getViewId("xt_customer_item_title"));

        wechatLayout = rootView.findViewById(getViewId("xt_ll_customer_item_two"));
        wechatIcon = rootView.findViewById(getViewId("xt_customer_item_icon_two"));
        wechatLabel = rootView.findViewById(getViewId("xt_customer_item_title_two"));

        // Sent after the views are bound because the callback writes into them.
        requestBasicConfig();

        // The key listener below consumes back and dismisses the dialog rather than cancelling it.
        setCancelable(true);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if(i==KeyEvent.KEYCODE_BACK){
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }



    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // The size comes from the shorter side, and in landscape the width is widened by 1.1. A
        // 1920x1080 landscape screen gives 831 x 594, and 1080x1920 portrait gives 756 x 594.
        if (point.x >= point.y){
            window.getAttributes().width = (int)(point.y * 0.7f * 1.1);
            window.getAttributes().height = (int)(point.y * 0.55f);
        }else {
            window.getAttributes().width = (int)(point.x * 0.7f);
            window.getAttributes().height = (int)(point.x * 0.55f);
        }
        window.setGravity(Gravity.CENTER);
        // The attributes are edited in place before super.onStart, which shows the dialog.
        super.onStart();
    }

    public static class Builder{
        private Bundle arguments = new Bundle();

        private CustomerDialog createDialog(Context context){
            return new CustomerDialog(context);
        }

        /**
         * A null manager logs an error and returns null. Otherwise the dialog is added under the
         * tag "CustomerDialog" and committed with commitAllowingStateLoss, so show also works
         * after the host has saved its state, though the commit may then be lost.
         */
        public CustomerDialog show(Context context, FragmentManager manager){
            if (manager == null) {
                Logger.error("CustomerDialog", "show error : fragment manager is null.");
                return null;
            }
            final CustomerDialog dialog = this.createDialog(context);
            Logger.debug("CustomerDialog", "show " + "ChangeNickNameDialog");
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialog, "CustomerDialog");
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }
    }
}
