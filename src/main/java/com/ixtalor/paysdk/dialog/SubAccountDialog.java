/*
 * Shows a list of sub-accounts as radio buttons and logs in with the one the user picks. The
 * Builder puts the JSON list into the fragment arguments and hands over three click listeners.
 * onCreateView parses that list and adds one button per entry, using the list index as the view
 * id, so the checked id also serves as an index into subAccounts. The submit button posts the
 * session token and the chosen uid, and requestCallback routes the reply to handleLoginResult.
 * handleLoginResult stores the result in LoginSubUserModel, reports it to the login callback and,
 * on success, fires the submit listener. onStart sizes the window from the display.
 */
package com.ixtalor.paysdk.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTUserResult;
import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.SubAccountBean;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.LoadingDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

// 小号列表界面
public class SubAccountDialog extends XTBaseDialog {

    /**
     * Filled only by parseSubAccountList, and only when the server list is non-empty; otherwise it
     * stays null and the submit button then does nothing.
     */
    private List<SubAccountBean> subAccounts;// 小号列表
    private ImageView addAccountView;// 添加小号按钮
    private RadioGroup accountGroup;// 小号列表
    private TextView submitButton;// 提交按钮
    private TextView cancelButton;// 取消按钮
    private LoadingDialog loadingDialog;// 加载圈
    /**
     * Time of the last accepted submit click, in milliseconds; starting at 0 lets the first click
     * pass the one-second check.
     */
    private long lastClickTime = 0;

    /**
     * Set only by the one-argument constructor; radio button creation, the loading circle and the
     * toasts use it.
     */
    private Context context;
    /**
     * The listeners live in fields, not in the arguments, so they exist only on an instance made
     * through the Builder.
     */
    private View.OnClickListener cancelListener;
    private View.OnClickListener submitListener;
    private View.OnClickListener addAccountListener;

    public SubAccountDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public SubAccountDialog() {
    }

    /**
     * 添加小号到界面
     */
    private void addAccountItem(int num, final SubAccountBean subAccount) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(subAccount.getNickname());
        radioButton.setTextSize(14);
        radioButton.setTextColor(context.getResources().getColorStateList(getDrawableRes("xt_btn_sub_account_item_text_selector")));
        // An empty bitmap drawable replaces the radio circle, so the selected state shows only
        // through the background and text-colour selectors.
        radioButton.setButtonDrawable(new BitmapDrawable((Bitmap) null));
        radioButton.setBackground(context.getResources().getDrawable(getDrawableRes("xt_btn_sub_account_item_selector")));
        radioButton.setPadding(AppUtils.dp2px(context,18),0,0,0);
        // The id is the list index num, which the submit handler reads back as an index into
        // subAccounts.
        radioButton.setId(num);

        // Each row is 229 dp wide and 38 dp high with a 12 dp gap below, with each size passed
        // through AppUtils.dp2px.
        RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(AppUtils.dp2px(context,229), AppUtils.dp2px(context,38));
        radioButtonLayoutParams.setMargins(0,0,0,AppUtils.dp2px(context,12));

        accountGroup.addView(radioButton, radioButtonLayoutParams);
        // The first entry is checked on creation, so submit has a selection before any tap.
        if(num == 0){
            accountGroup.check(radioButton.getId());
        }
    }

    /**
     * 设置添加小号按钮监听器
     */
    public void setAddAccountListener(View.OnClickListener listener){
        this.addAccountListener = listener;
    }

    /**
     * 设置提交按钮监听器
     */
    public void setSubmitListener(View.OnClickListener listener) {
        this.submitListener = listener;
    }

    /**
     * 设置取消按钮监听器
     */
    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * 回调
     */
    HttpCallback requestCallback = new HttpCallback() {
        // Every outcome dismisses the loading circle shown by loginWithSubAccount. The url
        // argument is the tag given to post, and only "UserPlayLogin" is parsed further.
        @Override
        public void onSuccess(String data, String url) {
            loadingDialog.dismiss();
            Logger.info("PlatformLoginDialog", url + ":请求成功");
            if (url.equals("UserPlayLogin")) {
                handleLoginResult(data);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String url) {
            loadingDialog.dismiss();
            accountGroup.setVisibility(View.VISIBLE);
            Logger.info("PlatformLoginDialog", "onCancelled:");
        }

        @Override
        public void onError(String error, String url) {
            // A network error reports error code -1 to the login callback, while a cancel only
            // restores the list.
            loadingDialog.dismiss();
            accountGroup.setVisibility(View.VISIBLE);
            Logger.info("PlatformLoginDialog", url + "--->onFailure" + error);
            XTUserResult xtUserResult = new XTUserResult();
            xtUserResult.setmErrCode(-1);
            XTApiFactory.getInstance().getLoginCallback().onFinish(xtUserResult);
            ToastUtil.show(context, "网络异常");
        }
    };

    /**
     * 小号登录
     */
    private void loginWithSubAccount(String token, String uid) {
        // Sends the session token with the chosen uid; the tag "UserPlayLogin" comes back as the
        // url argument of requestCallback.
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token",token);
        HttpHelper.post(ApiUrls.userPlayLoginUrl, requestCallback, params, "UserPlayLogin");
        loadingDialog.show();
        // The radio buttons are hidden once the request is sent, and shown again if the login
        // fails or is cancelled.
        accountGroup.setVisibility(View.GONE);
    }

    /**
     * 解析小号列表
     */
    private void parseSubAccountList(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Only a code of 1 counts as success; any other code adds no buttons and leaves
            // subAccounts null, with no message shown.
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");
                JSONArray jsonArray = jsonObjectData.optJSONArray("subList");
                // An empty or absent subList also adds no buttons and leaves subAccounts null.
                if (jsonArray != null && jsonArray.length() > 0) {
                    subAccounts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectChild = jsonArray.optJSONObject(i);
                        SubAccountBean subAccount = new SubAccountBean();
                        subAccount.setGameId(jsonObjectChild.optInt("game_id"));
                        subAccount.setNickname(jsonObjectChild.optString("nickname"));
                        subAccount.setUid(jsonObjectChild.optString("uid"));
                        subAccount.setCreateTime(jsonObjectChild.optString("createtime"));
                        subAccounts.add(subAccount);
                        // Each entry goes into subAccounts and becomes a button with the same
                        // index i, which keeps the list position equal to the button id; for
                        // example, the third entry is subAccounts.get(2) and has button id 2.
                        addAccountItem(i, subAccount);
                    }
                }
            }
        } catch (JSONException e) {
            // The opt getters return defaults instead of throwing, so only the initial JSONObject
            // parse can land here; the failure is logged and no buttons are added.
            e.printStackTrace();
            Logger.error("PlatformLoginDialog", "GetSubList 数据解析异常");
        }
    }

    /**
     * 解析登录数据
     */
    private void handleLoginResult(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int code = jsonObject.optInt("code");
            //登录成功
            if (code == 1) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");
                JSONObject jsonObjectInfo = jsonObjectData.optJSONObject("Info");
                // The result is first stored in the shared LoginSubUserModel instance, and
                // XTUserResult is then filled by reading it back, so both hold the same values,
                // with error code 1.
                LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
                subUserModel.setSubUserCode(code);
                subUserModel.setSubUserUid(jsonObjectInfo.optString("uid"));
                subUserModel.setSubUserNick(jsonObjectInfo.optString("nickname"));
                subUserModel.setSubUserToken(jsonObjectInfo.optString("user_play_token"));
                subUserModel.setSubUserIdcard(jsonObjectInfo.optString("idcard"));
                subUserModel.setSubUserRealName(jsonObjectInfo.optString("realname"));
                XTUserResult xtUserResult = new XTUserResult();
                xtUserResult.setmErrCode(subUserModel.getSubUserCode());
                xtUserResult.setUid(subUserModel.getSubUserUid());
                xtUserResult.setNickname(subUserModel.getSubUserNick());
                xtUserResult.setToken(subUserModel.getSubUserToken());
                xtUserResult.setIdCard(subUserModel.getSubUserIdcard());
                xtUserResult.setRealName(subUserModel.getSubUserRealName());
                // The login callback is invoked before the notice and authentication setup and
                // before the enter-game listener closes the activity.
                XTApiFactory.getInstance().getLoginCallback().onFinish(xtUserResult);
                ToastUtil.show(context,"登录成功");
                XTApiFactory.getInstance().initNotice(XTApiFactory.getInstance().getContext());
                XTApiFactory.getInstance().initAuthentication(XTApiFactory.getInstance().getContext());
                // The external submit listener is called only here, after a successful login, with
                // the submit button as its view; a plain click on submit never reaches it
                // directly.
                submitListener.onClick(submitButton);
            } else {
                // Any code other than 1 reports -1 to the login callback, shows the server's msg
                // text and makes the list visible again so another account can be tried.
                XTUserResult xtUserResult = new XTUserResult();
                xtUserResult.setmErrCode(-1);
                XTApiFactory.getInstance().getLoginCallback().onFinish(xtUserResult);
                ToastUtil.show(context,jsonObject.optString("msg"));
                accountGroup.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the login callback is not called and the list stays
            // hidden.
            e.printStackTrace();
            Logger.error("PlatformLoginDialog", "GetSubList 数据解析异常");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so the frame-less
        // XtCustomDialog style applies to it.
        setStyle(STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutRes("xt_dialog_sub_account"), container, false);
        addAccountView = contentView.findViewById(getViewId("xt_iv_add_account"));
        accountGroup = contentView.findViewById(getViewId("xt_account_rg"));
        submitButton = contentView.findViewById(getViewId("xt_tv_submit"));
        cancelButton = contentView.findViewById(getViewId("xt_tv_cancel"));
        // The loading circle is built with the constructor's context, not the inflater's.
        loadingDialog = new LoadingDialog(context);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Objects.toString with a null default turns a missing key into null rather than the
            // text "null".
            String accounts = Objects.toString(bundle.getCharSequence("sub_account_data"), null);
            Logger.info("PlatformLoginDialog", "小号列表" + accounts);
            // Parsing runs during view creation, so the radio buttons exist before the dialog is
            // shown.
            parseSubAccountList(accounts);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then notifies the cancel listener with the cancel button as its
                // view.
                dismiss();
                if (cancelListener != null) cancelListener.onClick(view);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防暴力点击
                if(System.currentTimeMillis()-lastClickTime > 1000) {
                    lastClickTime  = System.currentTimeMillis();
                    int checkedId = accountGroup.getCheckedRadioButtonId();
                    if (subAccounts != null && subAccounts.size() > 0) {
                        // The checked button id is used directly as a list index, which works
                        // because addAccountItem gave each button its index as id.
                        if(subAccounts.size() > checkedId){
                            SubAccountBean selectedSubAccount = subAccounts.get(checkedId);
                            SessionModel mSessionInfo = SessionModel.getInstance();
                            // Nothing is sent unless the session token is non-empty; otherwise the
                            // click is dropped without a message.
                            if(mSessionInfo != null) {
                                if(!StringUtils.isEmptyOrNull(mSessionInfo.getToken())){
                                    loginWithSubAccount(mSessionInfo.getToken(),selectedSubAccount.getUid());
                                }
                            }
                        }
                    }
                }
            }
        });

        accountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = group.findViewById(checkedId);
            }
        });

        addAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the listener the Builder passed in.
                addAccountListener.onClick(v);
            }
        });

        // The back key and outside taps cannot close the dialog; within this class only the cancel
        // button calls dismiss.
        setCancelable(false);
        return contentView;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        // In landscape (width at least height) both sides are sized from the height, and in
        // portrait both are sized from the width. A 1920x1080 display gives 974x749 pixels, and a
        // 1080x1920 display gives 959x753.
        float heightPercent = 0.698f;
        display.getSize(outSize);
        if (outSize.x >= outSize.y) {
            heightPercent = 0.694f;
            // The attribute object is changed in place, with no setAttributes call, before
            // super.onStart() runs.
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (outSize.y * 0.82f * 1.1);
            attr.height = (int) (outSize.y * heightPercent);
        } else {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (outSize.x * 0.888f);
            attr.height = (int) (outSize.x * heightPercent);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    /**
     * 构建器
     */
    public static class Builder {

        /**
         * Holds only the sub-account data; createDialog copies the listeners straight onto the
         * dialog instance.
         */
        private Bundle data;
        private View.OnClickListener cancelListener;
        private View.OnClickListener submitListener;
        private View.OnClickListener addAccountListener;

        public Builder() {
            data = new Bundle();
        }

        /**
         * 设置提交回调
         */
        public Builder setSubmitListener(View.OnClickListener listener) {
            submitListener = listener;
            return this;
        }

        /**
         * 设置取消回调
         */
        public Builder setCancelListener(View.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        /**
         * 设置添加小号回调
         */
        public Builder setAddAccountListener(View.OnClickListener listener){
            addAccountListener = listener;
            return this;
        }

        /**
         * 设置小号列表
         */
        public Builder setSubAccountData(CharSequence subAccountData) {
            // The key must match the one read in onCreateView.
            data.putCharSequence("sub_account_data", subAccountData);
            return this;
        }

        /**
         * dialog 构建
         */
        private SubAccountDialog createDialog(Context context) {
            SubAccountDialog dialog = new SubAccountDialog(context);
            dialog.setArguments(data); //设置参数
            dialog.setAddAccountListener(addAccountListener);
            dialog.setSubmitListener(submitListener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }

        /**
         * dialog 显示
         */
        public SubAccountDialog show(Context context, FragmentManager fragmentManager) {
            // A null manager is logged and null is returned, so callers have to check the result.
            if (fragmentManager == null) {
                Logger.error("PlatformLoginDialog", "show error : fragment manager is null.");
                return null;
            }
            SubAccountDialog dialog = createDialog(context);
            Logger.debug("PlatformLoginDialog", "show SubAccountDialog");
            String tag = "PlatformLoginDialog";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The dialog is added under the tag "PlatformLoginDialog". commitAllowingStateLoss
            // lets the commit run after the activity has saved its state, but the transaction may
            // then be lost on restore.
            ft.add(dialog, tag);//这里指示为add模式
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }
    }
}
