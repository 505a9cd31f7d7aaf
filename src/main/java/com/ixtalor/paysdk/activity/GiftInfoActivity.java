/*
 * Shows one gift's details in GameActivity's full-screen overlay and lets the user claim or copy
 * its code. onCreate reads the GiftBean and the host GameActivity from the intent. It then finds
 * the views, where giftStatus chooses between the claim and copy buttons, and fills them from the
 * bean. Claiming posts the gift id and session token. On success, the returned code is shown in a
 * dialog built on the GameActivity context, sized from the screen, whose button copies that code.
 * The back button asks GameActivity to clear the overlay.
 */
package com.ixtalor.paysdk.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 游戏礼包详情页面
 */
public class GiftInfoActivity extends XTBaseActivity {

    private static String TAG = "GiftInfoActivity";
    private ImageView giftIconView;
    /**
     * backView and the two buttons are TextViews used as clickable controls.
     */
    private TextView backView, giftNameView, gameNameView, receiveButton, copyButton, periodView, contentView, instructionsView;
    private GiftBean giftBean;
    private GameActivity gameActivity;

    private void initViews() {
        backView = (TextView)findViewById(getViewId("xt_tv_back"));
        giftIconView = (ImageView)findViewById(getViewId("xt_gift_icon"));
        giftNameView = (TextView)findViewById(getViewId("xt_gift_name"));
        gameNameView = (TextView)findViewById(getViewId("xt_game_name"));
        receiveButton = (TextView)findViewById(getViewId("xt_gift_receive"));
        copyButton = (TextView)findViewById(getViewId("xt_gift_copy"));
        periodView = (TextView)findViewById(getViewId("xt_gift_period"));
        contentView = (TextView)findViewById(getViewId("xt_gift_content"));
        instructionsView = (TextView)findViewById(getViewId("xt_gift_instructions"));
        // 只显示其中一个
        if (giftBean.getGiftStatus() == 1){
            receiveButton.setVisibility(View.INVISIBLE);
            copyButton.setVisibility(View.VISIBLE);
        }else if (giftBean.getGiftStatus() == 0){
            receiveButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.INVISIBLE);
        }
    }

    private void bindListeners() {
        // 返回按钮
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing clears GameActivity's overlay instead of finishing this activity,
                // because this page exists there only as an embedded view.
                gameActivity.hideFullScreenView();
            }
        });
        // 领取礼包
        receiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.error(TAG,"详情页领取礼包！");
                SessionModel session = SessionModel.getInstance();
                if (session != null && (!StringUtils.isEmptyOrNull(session.getToken()))){
                    Map<String, String> params = new HashMap<>();
                    // The gift id is sent as a decimal string. The reply reaches requestCallback
                    // under the tag "getGiftCode".
                    params.put("gift_id", "" + giftBean.getId());
                    params.put("token", session.getToken());
                    HttpHelper.post(ApiUrls.GIFT_CODE, requestCallback, params, "getGiftCode");
                }
            }
        });
        // 复制礼包码
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The clipboard is taken from the application context returned by x.app(). The
                // text copied is the key already stored in the bean.
                ClipboardManager cmb = (ClipboardManager)x.app().getSystemService(x.app().CLIPBOARD_SERVICE );
                cmb.setText(giftBean.getKey());
                ToastUtil.show(GiftInfoActivity.this, "成功复制礼包码");
            }
        });
    }

    /*** 显示游戏礼包详情*/
    private void fillData() {
        AppUtils.loadImage(giftIconView, giftBean.getIcon());
        giftNameView.setText(giftBean.getName());
        gameNameView.setText(giftBean.getGameName());
        instructionsView.setText(giftBean.getInstructions());
        contentView.setText(giftBean.getContent());
        // The start and end time are joined as "start  -  end".
        periodView.setText(giftBean.getStartTime() +  "  -  "  + giftBean.getEndTime());
    }

    /**
     * These three fields are replaced each time showGiftCodeDialog runs.
     */
    private AlertDialog codeDialog;
    private TextView giftCodeView;
    private TextView receiveTextView;
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String response, String requestTag) {
            // 领取礼包码
            if (requestTag.equals("getGiftCode")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    String msg = jsonObject.optString("msg");
                    // data holds the gift code as a plain string. optString gives an empty string
                    // when it is absent, and data is read before the code check.
                    final String data = jsonObject.optString("data");
                    if (code == 1) {
                        showGiftCodeDialog(data);
                    } else {
                        ToastUtil.show(GiftInfoActivity.this, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onError(String ex, String requestTag) {
        }
        @Override
        public void onCancelled(Callback.CancelledException cex, String requestTag) {
        }
    };

    /*** 显示领取礼包码对话框*/
    private void showGiftCodeDialog(final String code) {
        // The layout is inflated with gameActivity as the context, and its resource ids are
        // resolved by name through ResourceUtil with that same context.
        View contentView = View.inflate(gameActivity, ResourceUtil.getLayoutId(gameActivity, "xt_dialog_gift_receive"), null);
        codeDialog = new AlertDialog.Builder(gameActivity).setView(contentView).create();
        codeDialog.show();
        // 设置Dialog大小关键方法
        Window dialogWindow = codeDialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();// 为获取屏幕宽、高
        Point size = new Point();
        d.getSize(size);
        // 获取对话框当前的参数值
        if (size.x >= size.y) {
            dialogWindow.getAttributes().width = (int) (size.y * 0.7F * 1.1); // 宽度为屏幕高度的0.77
            dialogWindow.getAttributes().height = (int) (size.y * 0.6F); // 高度为屏幕的0.6
        } else {
            dialogWindow.getAttributes().width = (int) (size.x * 0.7F);
            dialogWindow.getAttributes().height = (int) (size.x * 0.6F);
        }
        dialogWindow.setGravity(Gravity.CENTER | Gravity.CENTER);

        // 控件关联
        giftCodeView = (TextView)contentView.findViewById(ResourceUtil.getViewId(gameActivity, "xt_gift_code")); // 礼包码
        // The claim button in the details layout has the same id name. The lookup is made on the
        // dialog's own view, so it finds the dialog's button.
        receiveTextView = (TextView)contentView.findViewById(ResourceUtil.getViewId(gameActivity, "xt_gift_receive")); // 领取按钮

        // 赋值
        giftCodeView.setText(code);
        // This button copies the code that was just received, not giftBean's key.
        receiveTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager)x.app().getSystemService(x.app().CLIPBOARD_SERVICE );
                cmb.setText(code);
                ToastUtil.show(GiftInfoActivity.this, "成功复制礼包码");
            }
        });

        codeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    //------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras must be read before initViews and bindListeners. initViews reads giftBean's
        // giftStatus, and the back button needs gameActivity.
        super.onCreate(savedInstanceState);
        // 设置界面UI
        setContentView(getLayoutId("xt_activity_gift_info"));
        // 绑定客户端游戏页面
        gameActivity = (GameActivity)getIntent().getSerializableExtra("gameContext");
        // 获取游戏礼包信息
        giftBean = (GiftBean)getIntent().getSerializableExtra("giftBean");
        // 初始化View
        initViews();
        // bindListeners and the fillData call after it both use the views found by initViews, so
        // initViews has to run first.
        bindListeners();
        // 填充数据
        fillData();
    }
}
