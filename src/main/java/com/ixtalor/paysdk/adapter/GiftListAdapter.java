/*
 * Lists GiftBean rows and drives the claim flow for each gift. For an unclaimed gift, the receive
 * button posts the gift id and session token to ApiUrls.GIFT_CODE tagged "getGiftCode". The shared
 * callback parses the reply and, on code 1, opens a dialog with the returned code; the dialog's
 * button copies that code to the clipboard, and its dismissal calls requestFirstPage on the
 * hosting activity. Claimed gifts instead offer a copy button for the key already stored in the
 * bean. Rows are bound through a ViewHolder in each row's tag, and list data arrives through
 * setItems or addItems.
 */
package com.ixtalor.paysdk.adapter;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.GiftActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.GiftBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class GiftListAdapter extends BaseAdapter {
    public static String TAG = "GiftListAdapter";
    private List<GiftBean> items;
    private LayoutInflater inflater;
    /**
     * context inflates rows, shows toasts and is cast to GiftActivity when the dialog closes, so
     * it must be a GiftActivity; dialogContext is used only to build and inflate the code dialog.
     */
    private Context dialogContext, context;
    /**
     * These fields, and dialog below, are overwritten each time showGiftCode runs, so they refer
     * to the most recently opened dialog.
     */
    private TextView codeText, receiveButton;
    private AlertDialog dialog;

    public GiftListAdapter(Context context, Context dialogContext) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.dialogContext = dialogContext;
    }

    /**
     * Called from the callback after a successful claim. It builds and shows the dialog first, so
     * the dialog's window exists before its size and gravity are set.
     */
    private void showGiftCode(final String code) {
        View view = View.inflate(dialogContext, ResourceUtil.getLayoutId(dialogContext, "xt_dialog_gift_receive"), null);

        dialog = new AlertDialog.Builder(dialogContext).setView(view).create();
        dialog.show();

        Window windowDiaog = dialog.getWindow();
        WindowManager wm = windowDiaog.getWindowManager();
        Display d = wm.getDefaultDisplay();// 获取屏幕宽、高
        Point point = new Point();
        d.getSize(point);

        // Sizes come from the shorter screen side. On a 1920x1080 landscape screen the width is
        // (int)(1080*0.7*1.1)=831 and the height is 648; on a 1080x1920 portrait screen the width
        // is 756 and the height is 648. A square screen takes the landscape branch.
        if (point.x >= point.y) {//横屏
            windowDiaog.getAttributes().width = (int) (point.y * 0.7f * 1.1);
            windowDiaog.getAttributes().height = (int) (point.y * 0.6f);
        } else {
            windowDiaog.getAttributes().width = (int) (point.x * 0.7f);
            windowDiaog.getAttributes().height = (int) (point.x * 0.6f);
        }
        windowDiaog.setGravity(Gravity.CENTER);
        codeText = view.findViewById(ResourceUtil.getId(dialogContext, "xt_gift_code"));
        receiveButton = view.findViewById(ResourceUtil.getId(dialogContext, "xt_gift_receive"));

        codeText.setText(code);
        // Copies the code received from the server, not the gift's stored key, then closes the
        // dialog, which also fires the dismiss listener below.
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) x.app().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(code);
                ToastUtil.show(context, "成功复制礼包码");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Fires on every close, not only through the copy button, so the activity's first page is
        // requested whenever the code dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((GiftActivity) context).requestFirstPage();
            }
        });

    }

    public GiftBean getGift(int i) {
        return items.get(i);
    }

    public void setItems(List<GiftBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<GiftBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getGift(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_adapter_gift_list_item"), null);
            holder.icon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_icon"));
            holder.nameText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_name"));
            holder.contentText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_content"));
            holder.receiveButton = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_receive"));
            holder.lastText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_last"));
            holder.copyButton = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_gift_copy"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The gift is captured as final so the click listeners below act on this position's gift.
        final GiftBean gift = items.get(position);
        AppUtils.loadImage(holder.icon, gift.getIcon());//显示游戏图标

        // giftStatus 1 shows only copy and 0 shows only receive. Any other value changes neither,
        // so a recycled row keeps its previous buttons.
        if (gift.getGiftStatus() == 1) {//已领取
            holder.receiveButton.setVisibility(View.INVISIBLE);
            holder.copyButton.setVisibility(View.VISIBLE);
        } else if (gift.getGiftStatus() == 0) {
            holder.receiveButton.setVisibility(View.VISIBLE);
            holder.copyButton.setVisibility(View.INVISIBLE);
        }

        holder.nameText.setText(gift.getName());
        holder.contentText.setText(gift.getContent());
        // Listeners are reattached on every bind so a recycled row acts on its current gift.
        holder.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error(TAG, "领取礼包！");
                SessionModel sessionModel = SessionModel.getInstance();
                // The request is sent only when a session with a non-empty token exists; otherwise
                // the click does nothing. The reply reaches the shared callback, which recognizes
                // it by the "getGiftCode" tag.
                if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("gift_id", "" + gift.getId());
                    params.put("token", sessionModel.getToken());
                    HttpHelper.post(ApiUrls.GIFT_CODE, callback, params, "getGiftCode");
                }
            }
        });
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) x.app().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the key already held in the bean, with no network request.
                cmb.setText(gift.getKey());
                ToastUtil.show(context, "成功复制礼包码");
            }
        });

        // The count is appended to a two-character prefix, and the span from index 2 to the end
        // colors only the count: a count of 15 gives a four-character string whose characters 2
        // and 3 are colored.
        SpannableString spannableString = new SpannableString("剩余" + gift.getCount());

        ForegroundColorSpan foregroundColorSpan =
                new ForegroundColorSpan(Color.parseColor("#fff67940")); // 設置顏色

        spannableString.setSpan(foregroundColorSpan, 2,
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.lastText.setText(spannableString);

        return convertView;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView contentText;
        public TextView receiveButton;
        public TextView lastText;
        public TextView copyButton;
    }

    /**
     * One callback serves every row. onSuccess reacts only to the "getGiftCode" tag, and errors or
     * cancellations are dropped without any feedback to the user.
     */
    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String request) {
            //领取礼包请求成功
            if (request.equals("getGiftCode")) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    String msg = json.optString("msg");
                    String code2 = json.optString("data");//礼包码
                    // Code 1 means the claim succeeded and data holds the gift code; any other
                    // code shows the server's msg as a toast. A reply that is not valid JSON is
                    // only printed.
                    if (code == 1) {
                        showGiftCode(code2);
                    } else {
                        ToastUtil.show(context, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(String result, String request) {
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String request) {
        }
    };
}
