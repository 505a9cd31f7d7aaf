/*
 * Lists the logged-in user's sub accounts, lets the user add one by nickname, and lets the user
 * switch by logging out of the current account. onCreate binds the views, attaches a footer
 * holding the add and switch buttons, and requests the list. Both network calls share
 * requestCallback: the list reply is parsed into subAccountList and handed to the adapter, and a
 * successful registration closes the add dialog and reloads the list. Switching goes through a
 * confirm dialog whose submit listener posts a logout request, reports the outcome to the exit
 * listener from XTApiFactory and then finishes.
 */
package com.ixtalor.paysdk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTExitResult;
import com.ixtalor.paysdk.adapter.SubAccountAdapter;
import com.ixtalor.paysdk.dialog.PCenterAddSubAccountDialog;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.SubAccountBean;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.listener.AddSubAccountCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class TrumpetManageActivity extends XTBaseActivity {

    private ListView subListView;
    private SubAccountAdapter subAccountAdapter;
    private TextView cutoverButton;
    private TextView addButton;
    /**
     * Kept so a successful registration reply can dismiss the dialog that collected the nickname.
     * Each add click replaces it with a new instance.
     */
    private PCenterAddSubAccountDialog addDialog;
    /**
     * Read from the intent extra "accountContext" in onCreate. The back area calls its
     * hideContainer.
     */
    AccountActivity accountActivity;
    private LinearLayout backLayout;
    private TextView   titleView;
    private TextView submitButton;
    private TextView cancelButton;
    /**
     * The confirm dialog built by showChangeDialog. Both button listeners dismiss it and do
     * nothing while it has not been created.
     */
    private AlertDialog dialog;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Submit acts only when a dialog exists and a session with a non-empty token is
            // present. Otherwise it at most dismisses the dialog, no request is sent and the
            // activity stays open.
            if (dialog != null) {
                dialog.dismiss();
                SessionModel sessionModel = SessionModel.getInstance();
                if (sessionModel != null) {
                    String token = sessionModel.getToken();
                    if (!StringUtils.isEmptyOrNull(token)) {
                        Map<String,String> params = new HashMap<>();
                        params.put("token",token);
                        // The session token is the only parameter. On success the callback stops
                        // the floating window, logs the session out, shows a toast and reports
                        // result code -5; on error it reports -6. Both paths then finish this
                        // activity, while a cancelled request does nothing.
                        HttpHelper.post(ApiUrls.CHANGE_USER_LOGOUT, new HttpCallback() {
                            @Override
                            public void onSuccess(String json, String sign) {
                                Logger.error("TrumpetManageActivity", "切换小号注销成功");
                                // 关掉悬浮窗
                                XTApiFactory.getInstance().stopFloating(TrumpetManageActivity.this);

                                // 登出当前帐号
                                SessionModel sessionModel = SessionModel.getInstance();
                                // The session is fetched again inside the callback and is logged
                                // out only if it still holds a token when the reply arrives.
                                if (sessionModel != null) {
                                    if (!StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                                        sessionModel.logout(TrumpetManageActivity.this);
                                    }
                                }
                                ToastUtil.show(TrumpetManageActivity.this, "切换小号成功请重新登录");

                                // 回调
                                XTExitResult result = new XTExitResult();
                                result.mResultCode = -5;
                                // The exit listener is read from XTApiFactory when the reply
                                // arrives, so it must be registered before the user confirms the
                                // switch.
                                XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(result);
                                finish();
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex, String sign) {

                            }

                            @Override
                            public void onError(String tip, String sign) {
                                // 回调
                                XTExitResult result = new XTExitResult();
                                result.mResultCode = -6;
                                XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(result);
                                ToastUtil.show(TrumpetManageActivity.this, "退出失败");
                                Logger.error("TrumpetManageActivity", "切换小号注销失败");
                                finish();
                            }
                        }, params,"ChangeUserLogout");
                    }
                }
            }
        }
    };

    private void showChangeDialog() {
        View dialogView = View.inflate(TrumpetManageActivity.this, getLayoutId("xt_dialog_change_sub_alert_confirm"), null);
        dialog = new AlertDialog.Builder(getParent()).setView(dialogView).create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager windowManager = window.getWindowManager();
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // 竖屏
        WindowManager.LayoutParams lpWindow;
        // Both sizes are fractions of the shorter screen side. A 1080x1920 portrait screen gives a
        // 756 by 648 pixel dialog. A 1920x1080 landscape screen gives 756 times 1.1, truncated to
        // 831, by 648.
        if (size.x < size.y) {
            lpWindow = window.getAttributes();
            lpWindow.width = (int)(size.x * 0.7f);
            lpWindow.height = (int)(size.x * 0.6f);
            window.setGravity(Gravity.CENTER);
        } else {
            lpWindow = window.getAttributes();
            lpWindow.width = (int)(size.y * 0.7f * 1.1);
            lpWindow.height = (int)(size.y * 0.6f);
            window.setGravity(Gravity.CENTER);
        }

        submitButton = (TextView) dialogView.findViewById(getViewId("xt_alert_dialog_tv_confirm_submit"));
        cancelButton = (TextView) dialogView.findViewById(getViewId("xt_alert_dialog_tv_confirm_cancel"));
        // The buttons are found in the inflated dialog view, not the activity layout, and get the
        // shared listeners each time the dialog is shown.
        submitButton.setOnClickListener(submitListener);
        cancelButton.setOnClickListener(cancelListener);
    }

    /**
     * Sends a registration request only when a session with a non-empty token exists. Otherwise
     * the call is dropped and the add dialog stays open. The reply arrives on requestCallback
     * under the tag PCenterUserPlayRegister.
     */
    private void registerSubAccount(String nickname) {
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null) {
            String token = sessionModel.getToken();
            if (!StringUtils.isEmptyOrNull(token)) {
                Map<String,String> params = new HashMap<>();
                params.put("token", token);
                if (nickname == null || nickname.equals("")) {
                    String safeTime = System.currentTimeMillis() + "";
                    // The generated name is the literal prefix plus six digits of the current
                    // millisecond time, skipping the last digit. For 1700000123456 the slice from
                    // index 6 up to 12 is "012345", giving "3011sy012345". The time string must
                    // have at least seven characters, which current epoch milliseconds have.
                    nickname = "3011sy" + safeTime.substring(safeTime.length() - 7, safeTime.length() - 1);
                }
                params.put("nickname",nickname);
                HttpHelper.post(ApiUrls.USER_PLAY_REGISTER, requestCallback, params,"PCenterUserPlayRegister");
            }
        }
    }
    

    /**
     * The text passed to onAddSubAccount becomes the requested nickname. Empty text falls back to a
     * generated one.
     */
    AddSubAccountCallback nicknameCallback = new AddSubAccountCallback() {
        @Override
        public void onAddSubAccount(String text) {
            registerSubAccount(text);
        }
    };

    /**
     * Serves both requests and dispatches on the tag string passed to post. A tag changed at a
     * call site must be changed here too.
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onSuccess(String json, String tag) {
            Logger.info("TrumpetManageActivity", tag + ":请求成功:" + json);
            if (tag.equals("PersonCenterGetSubList")) {
                parseSubList(json);
            }
            if (tag.equals("PCenterUserPlayRegister")) {
                try {
                    JSONObject root = new JSONObject(json);
                    // optInt yields 0 when code is missing, and that counts as a failure here.
                    int code = root.optInt("code");
                    // On any other code the add dialog stays open and the server's msg text is
                    // shown as a toast.
                    if (code == 1) {
                        if (addDialog != null) {
                            addDialog.dismiss();
                        }
                        requestSubList();
                    } else {
                        ToastUtil.show(TrumpetManageActivity.this, root.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("TrumpetManageActivity", "PCenterUserPlayRegister 数据解析异常");
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("TrumpetManageActivity",  "onCancelled:");
        }

        @Override
        public void onError(String error, String tag) {
            // Errors are only logged. No toast is shown, and an open add dialog stays up.
            Logger.info("TrumpetManageActivity", tag + "--->onFailure:  " + error);
        }
    };

    /**
     * This list is shared. requestSubList empties it just before each request, and parseSubList
     * appends the parsed entries and passes this same list to the adapter.
     */
    List<SubAccountBean> subAccountList = new ArrayList<>();

    private void requestSubList() {
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null) {
            String token = sessionModel.getToken();
            if (!StringUtils.isEmptyOrNull(token)) {

                // Cleared before sending, so the reply's entries are not appended after the
                // previous ones.
                subAccountList.clear();

                Map<String,String> params = new HashMap<>();
                params.put("token", token);
                HttpHelper.post(ApiUrls.GET_SUB_LIST, requestCallback, params,"PersonCenterGetSubList");
            }
        }
    }

    /**
     * Builds SubAccountBean objects from data.subList in reply order. optInt and optString give 0
     * and empty strings for missing keys, so a sparse entry still yields a bean. Only a code of 1
     * counts as success; any other code shows the server msg as a toast.
     */
    private void parseSubList(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int code = root.optInt("code");
            if (code == 1) {
                JSONObject data = root.optJSONObject("data");
                JSONArray subList = data != null ? data.optJSONArray("subList") : null;
                // With a missing data object, or a missing or empty list, setItems is not called.
                if (subList != null && subList.length() > 0) {
                    List<SubAccountBean> temp = new ArrayList<>();
                    Logger.error("TrumpetManageActivity", temp.toArray().toString());
                    for (int i = 0; i < subList.length(); i++) {
                        JSONObject current = subList.optJSONObject(i);
                        SubAccountBean bean = new SubAccountBean();
                        // The key game_id maps to gameId and createtime maps to createTime, while
                        // nickname and uid keep their names.
                        bean.setGameId(current.optInt("game_id"));
                        bean.setNickname(current.optString("nickname"));
                        bean.setUid(current.optString("uid"));
                        bean.setCreateTime(current.optString("createtime"));
                        temp.add(bean);
                    }
                    subAccountList.addAll(temp);

                    for (int i = 0; i < subAccountList.size(); i++) {
                        SubAccountBean bean = subAccountList.get(i);
                        Logger.error("TrumpetManageActivity", bean + "");
                    }

                    Logger.error("TrumpetManageActivity", subAccountList.size() + "");
                    subAccountAdapter.setItems(subAccountList);
                }
            } else {
                ToastUtil.show(this, "获取小号列表失败:" + root.optString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("TrumpetManageActivity", "GetSubList 数据解析异常");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_trumpet_manage"));
        backLayout= (LinearLayout) findViewById(getViewId("ll_back"));
        titleView= (TextView) findViewById(getViewId("xt_tv_title"));
        subListView = (ListView) findViewById(getViewId("pcenter_sublist"));
        // The extra is cast to AccountActivity, and the back click below calls into it.
        accountActivity= (AccountActivity) getIntent().getSerializableExtra("accountContext");
        titleView.setText("小号管理");
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountActivity.hideContainer();
            }
        });

        View footerView = getLayoutInflater().inflate(getLayoutId("xt_sub_account_footview"), null);
        cutoverButton = (TextView) footerView.findViewById(getViewId("xt_tv_cutover_sub_account"));
        addButton = (TextView) footerView.findViewById(getViewId("xt_tv_add_sub_account"));

        // The adapter starts empty and is filled only when a list reply parses with at least one
        // entry.
        subAccountAdapter = new SubAccountAdapter(this);
        // The footer holds the add and switch buttons. Older platform versions require
        // addFooterView before setAdapter.
        subListView.addFooterView(footerView);
        subListView.setAdapter(subAccountAdapter);

        // 注册监听事件
        cutoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeDialog();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is created on each click. The nickname callback is set before show,
                // so the entered text reaches registerSubAccount.
                addDialog = new PCenterAddSubAccountDialog();
                addDialog.setCallback(nicknameCallback);
                addDialog.show(getFragmentManager(), "PCenterAddSubAccountDialog");
            }
        });
        Logger.error("TrumpetManageActivity", "onCreate");
        // Initial load. The reply arrives on requestCallback under the tag PersonCenterGetSubList.
        requestSubList();
    }

    /**
     * This and the remaining lifecycle overrides call the superclass and then only log the
     * callback name at error level.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error("TrumpetManageActivity", "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.error("TrumpetManageActivity", "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.error("TrumpetManageActivity", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.error("TrumpetManageActivity", "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.error("TrumpetManageActivity", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.error("TrumpetManageActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.error("TrumpetManageActivity", "onStop");
    }


}
