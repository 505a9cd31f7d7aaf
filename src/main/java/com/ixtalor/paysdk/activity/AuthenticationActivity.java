/*
 * Collects a real name and an ID-card number, checks them locally, and submits them with the
 * session token for real-name verification. Two TextWatchers keep realName and idCard equal to the
 * trimmed field text, so the click handler always reads the latest input. On a code 1 reply the
 * entered values are shown in the verified panel and the ID card is stored on the SessionModel
 * instance. Any other code keeps the form shown, and the server message goes either to ExitDialog
 * (code 1001) or to a toast. firstLayout and verifiedLayout are toggled together so that only one
 * is visible at a time.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class AuthenticationActivity extends XTBaseActivity {

    private TextView backView;
    private TextView nextButton;
    private EditText nameEdit;
    private EditText idCardEdit;
    private LinearLayout firstLayout;
    private LinearLayout verifiedLayout;
    private TextView verifiedNameView;
    private TextView verifiedIdCardView;

    /**
     * Trimmed copies of the two fields, refreshed after every edit, so leading and trailing spaces
     * are never validated or sent.
     */
    private String realName;
    private String idCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_authentication"));

        nameEdit = (EditText) findViewById(getViewId("xt_et_real_name"));
        idCardEdit = (EditText) findViewById(getViewId("xt_et_id_card"));
        nextButton = (TextView) findViewById(getViewId("xt_tv_next"));
        backView = (TextView) findViewById(getViewId("xt_authentication_back"));
        firstLayout = (LinearLayout) findViewById(getViewId("xt_authentication_first"));
        verifiedLayout = (LinearLayout) findViewById(getViewId("xt_authentication_two"));
        verifiedNameView = (TextView) findViewById(getViewId("xt_tv_verified_real_name"));
        verifiedIdCardView = (TextView) findViewById(getViewId("xt_tv_verified_id_card"));

        // Seeded from the current field text so the empty checks below compare against a non-null
        // string even before the user types anything.
        realName = nameEdit.getText().toString().trim();
        idCard = idCardEdit.getText().toString().trim();

        // The form starts out visible and the verified panel hidden; only the verification reply
        // swaps them.
        firstLayout.setVisibility(View.VISIBLE);
        verifiedLayout.setVisibility(View.GONE);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the view rather than s, which holds the same text.
                realName = nameEdit.getText().toString().trim();
            }
        });

        idCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                idCard = idCardEdit.getText().toString().trim();
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so each click shows at
                // most one toast. Example: name "张三" with an empty ID field passes both name
                // checks and shows "请输入证件号码" without reaching the ID-format check.
                if ("".equals(realName)) {
                    ToastUtil.show(AuthenticationActivity.this, "请输入真实姓名");
                } else if (!AppUtils.isValidChineseName(realName)) {
                    ToastUtil.show(AuthenticationActivity.this, "请输入正确真实姓名");
                } else if ("".equals(idCard)) {
                    ToastUtil.show(AuthenticationActivity.this, "请输入证件号码");
                } else if(!AppUtils.isValidIdCard(idCard)) {
                    ToastUtil.show(AuthenticationActivity.this, "请输入正确的证件号码");
                } else {
                    SessionModel sessionModel = SessionModel.getInstance();
                    // Without a session or a token, nothing is sent and no message is shown.
                    if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                        Map<String,String> httpParams = new HashMap<>();
                        httpParams.put("realname",realName);
                        httpParams.put("idcard",idCard);
                        httpParams.put("token",sessionModel.getToken());
                        // The "verified" tag is what lets onSuccess pick out this reply.
                        HttpHelper.post(ApiUrls.VERIFIED,callback,httpParams,"verified");
                    }
                }
            }
        });
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String type) {

            Logger.info("AuthenticationActivity",type+":请求成功:"+result);

            // Replies with other tags are logged above but otherwise ignored.
            if (type.equals("verified")){
                //验证请求
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("code");
                    // Only code 1 counts as accepted; a missing code reads as 0 and takes the
                    // failure branch.
                    if (code == 1){
                        ToastUtil.show(AuthenticationActivity.this,"认证成功");
                        // The panel shows the current field values, which match the submitted ones
                        // unless the fields were edited while the request was pending. The ID card
                        // is then stored on the shared SessionModel before the panels swap.
                        verifiedNameView.setText(realName);
                        verifiedIdCardView.setText(idCard);
                        //缓存本地用户信息
                        SessionModel.getInstance().setIdcard(idCard);
                        firstLayout.setVisibility(View.GONE);
                        verifiedLayout.setVisibility(View.VISIBLE);
                    }else {
                        firstLayout.setVisibility(View.VISIBLE);
                        verifiedLayout.setVisibility(View.GONE);
                        String msg = jsonObject.optString("msg");
                        // Code 1001 goes to ExitDialog together with the code and the message;
                        // every other failure code only toasts the server message.
                        if (code == 1001){
                            ExitDialog.getInstance().handleResponseCode(AuthenticationActivity.this,code,msg);
                        }else {
                            ToastUtil.show(AuthenticationActivity.this,"认证失败:"+msg);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error only prints a stack trace, and the panels keep their current
                    // visibility.
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String type) {
            // Cancellation and errors are only logged; the form stays as entered.
            Logger.info("AuthenticationActivity","onCancelled:");
        }

        @Override
        public void onError(String result, String type) {
            Logger.info("AuthenticationActivity",type + "--->onFailure:  " + result);
        }
    };
}
