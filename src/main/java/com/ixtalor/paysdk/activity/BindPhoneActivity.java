/*
 * Hosts the phone-binding steps as fragments inside frameLayout_bind_phone. onCreate reads the
 * host AccountActivity from the "accountContext" extra and, if there is a session token, requests
 * the user's profile. The profile reply stores the bound mobile number and replaces the container
 * with BindPhoneFirstFragment when the number is empty, or BindPhoneTwoFragment when it is not.
 * The fragments share state through the public fields and setters and move between steps by
 * calling showPage. The same callback also handles replies tagged "bindPhone", which only toast
 * the outcome.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.BindPhoneFirstFragment;
import com.ixtalor.paysdk.fragment.BindPhoneThreeFragment;
import com.ixtalor.paysdk.fragment.BindPhoneTwoFragment;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class BindPhoneActivity extends XTBaseActivity {

    private LinearLayout backLayout;
    private TextView titleView;

    /**
     * Replaced with a new transaction each time the profile reply switches fragments, because a
     * committed transaction cannot be committed again.
     */
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    /**
     * Set by the fragments through setVerifyType; this activity only stores it.
     */
    public int verifyType;
    public String verifyCode = "";
    /**
     * Stays "" until the profile reply fills it, so getMobile returns "" before then.
     */
    public String mobile = "";
    private String getVerifyCode = "";

    public AccountActivity accountActivity;//个人中心

    /**
     * Fragments read the bound number through this getter.
     */
    public String getMobile() {
        return mobile;
    }

    public void setVerifyType(int type) {
        verifyType = type;
    }

    public void setVerifyCode(String code) {
        verifyCode = code;
    }

    /**
     * The soft keyboard is hidden first so it does not stay over the next step. add stacks a new
     * fragment on those already in the container. A page outside 0 to 2 commits an empty
     * transaction.
     */
    public void showPage(int page) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        // Example: showPage(1) adds a new BindPhoneTwoFragment over whatever fragments are already
        // in the container.
        switch (page) {
            case 0:
                beginTransaction.add(getViewId("frameLayout_bind_phone"), new BindPhoneFirstFragment());
                break;
            case 1:
                beginTransaction.add(getViewId("frameLayout_bind_phone"), new BindPhoneTwoFragment());
                break;
            case 2:
                beginTransaction.add(getViewId("frameLayout_bind_phone"), new BindPhoneThreeFragment());
                break;
        }
        // The commit is asynchronous, so the fragment shows up once the main thread runs the
        // transaction.
        beginTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_bind_phone"));

        backLayout = (LinearLayout) findViewById(getViewId("ll_back"));
        titleView = (TextView) findViewById(getViewId("xt_tv_title"));

        // The back button dereferences this host, so the extra is expected to be set.
        accountActivity = (AccountActivity) getIntent().getSerializableExtra("accountContext");

        titleView.setText("绑定手机");

        //Listeners
        backLayout.setOnClickListener(new View.OnClickListener() {
            // Back hides the account container instead of finishing this activity.
            @Override
            public void onClick(View v) {
                //关闭个人中心
                accountActivity.hideContainer();
            }
        });

        fragmentManager = getFragmentManager();
        transaction = fragmentManager.beginTransaction();

        SessionModel sessionModel = SessionModel.getInstance();
        // With no session or token, no request is sent and the container stays empty, since
        // onCreate itself adds no fragment.
        if (null == sessionModel || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            return;
        }

        Map<String,String> httpParams = new HashMap<>();
        httpParams.put("token", sessionModel.getToken());
        HttpHelper.post(ApiUrls.GET_USER_INFO,callback,httpParams,"getUserInfo");
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String type) {

            Logger.info("BindPhoneActivity",type+":请求成功:"+result);

            // The two tag checks are independent, and a reply matches at most one of them.
            if (type.equals("bindPhone")){
                //绑定手机
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("code");
                    if (code == 1){
                        ToastUtil.show(BindPhoneActivity.this,"绑定成功");
                    }else {
                        String msg = jsonObject.optString("msg");
                        ToastUtil.show(BindPhoneActivity.this,"绑定失败:"+msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (type.equals("getUserInfo")){
                //获取个人信息
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    // A reply without data or userInfo, such as a failure, leaves mobile empty.
                    JSONObject userInfoJson = dataJson != null && dataJson.optJSONObject("userInfo") != null ? dataJson.optJSONObject("userInfo") : new JSONObject();

                    //获取个人信息中的手机号
                    mobile = userInfoJson.optString("mobile");

                    // mobile is assigned before the code is checked, so a failure reply still
                    // overwrites it, with "" if the reply has no mobile.
                    int code = jsonObject.optInt("code");
                    // A fragment is chosen only for code 1; on any other code the container keeps
                    // what it had.
                    if (code == 1){
                        // Example: a profile whose mobile is "" shows BindPhoneFirstFragment,
                        // while one holding a number shows BindPhoneTwoFragment.
                        if (mobile.equals("")) {
                            fragmentManager = getFragmentManager();
                            transaction = fragmentManager.beginTransaction();
                            // replace removes any fragment already in the container, unlike the
                            // add used by showPage.
                            transaction.replace(getViewId("frameLayout_bind_phone"), new BindPhoneFirstFragment());
                            transaction.commit();
                        } else {
                            fragmentManager = getFragmentManager();
                            transaction = fragmentManager.beginTransaction();
                            transaction.replace(getViewId("frameLayout_bind_phone"), new BindPhoneTwoFragment());
                            transaction.commit();
                        }

                        Logger.error("BindPhoneActivity","个人信息获取成功");
                    }else {
                        String msg = jsonObject.optString("msg");
                        Logger.error("BindPhoneActivity","个人信息获取失败"+msg);
                    }
                } catch (JSONException e) {
                    Logger.error("BindPhoneActivity","个人信息获取异常");
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String type) {
            Logger.info("BindPhoneActivity","onCancelled:");
        }

        @Override
        public void onError(String result, String type) {
            // Errors are only logged, with a message for each tag; the screen does not change.
            if (type.equals("bindPhone")){
                Logger.info("BindPhoneActivity",type + "--->绑定手机异常:  " + result);
            }

            if (type.equals("getUserInfo")){
                Logger.info("BindPhoneActivity",type + "--->获取个人信息异常:  " + result);
            }
        }
    };
}
