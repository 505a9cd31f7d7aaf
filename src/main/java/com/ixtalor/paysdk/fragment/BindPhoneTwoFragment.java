/*
 * Shows the phone number currently bound, taken from the host BindPhoneActivity, and offers a
 * button to change it. A click posts the session token to the user-info endpoint, and the reply,
 * handled by a separate HttpCallback field, decides the next step. If userInfo.has_password is 1
 * the container is swapped to BindPhoneThreeFragment; if it is 0 the user is told to set a
 * security password first.
 */
package com.ixtalor.paysdk.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.BindPhoneActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class BindPhoneTwoFragment extends BaseFragment {

    private TextView boundPhoneView;   // 已绑定手机
    private TextView updatePhoneView;  //  更新绑定手机

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_bind_phone_two"), container, false);
        boundPhoneView = (TextView) view.findViewById(getViewId("xt_tv_bind_mobile"));
        updatePhoneView = (TextView) view.findViewById(getViewId("xt_tv_update_bind_phone"));

        // 已绑定手机号码 赋值
        BindPhoneActivity activity = (BindPhoneActivity) getActivity();
        // Requires a BindPhoneActivity host; its getMobile value is logged and shown after a fixed
        // prefix.
        Logger.error("BindPhoneTwoFragment",activity.getMobile());
        boundPhoneView.setText("已绑定手机号:" + activity.getMobile());

        updatePhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserInfo();
            }
        });

        return view;
    }

    /**
     * 加载用户信息，判断用户是否设置过安全密码，设置过则进入下一步，否则提示先设置安全密码
     */
    public void loadUserInfo() {
        SessionModel session = SessionModel.getInstance();
        // With no session or token the click does nothing, and no message is shown.
        if (session == null || StringUtils.isEmptyOrNull(session.getToken())) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", session.getToken());
        HttpHelper.post(ApiUrls.USER_INFO, userInfoCallback, params, "getUserInfo");
    }
    /**
     * A field instead of the fragment implementing HttpCallback; getActivity, getFragmentManager
     * and getViewId inside it resolve to the enclosing fragment.
     */
    HttpCallback userInfoCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("BindPhoneTwoFragment", tag + ":请求成功:" + result);
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject resultObject = new JSONObject(result);
                int resultCode = resultObject.optInt("code");
                // optJSONObject returns null for a missing or non-object key, so each level is
                // checked; code 1 without userInfo changes nothing on screen.
                JSONObject dataObject = resultObject.optJSONObject("data");
                JSONObject userInfoObj = null;
                if (dataObject != null) {
                    userInfoObj = dataObject.optJSONObject("userInfo");
                }
                int hasPassword = 0;
                if (resultCode == 1) {
                    if (userInfoObj != null) {
                        hasPassword = userInfoObj.optInt("has_password");  // 是否设置安全密码 [1:有  0:无]
                        // has_password values other than 0 and 1 do nothing.
                        if (hasPassword == 1) {
                            Logger.error("BindPhoneTwoFragment", "安全密码：" + hasPassword);
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            // frameLayout_bind_phone is the same container BindPhoneThreeFragment
                            // later swaps to its own next step.
                            transaction.replace(getViewId("frameLayout_bind_phone"), new BindPhoneThreeFragment());
                            transaction.commit();
                        }else if (hasPassword == 0) {
                            // 提示用户 先设置安全密码
                            ToastUtil.show(getActivity(), "请先设置安全密码");
                        }
                    }
                }else {
                    // A failed lookup is only logged; the user sees no message.
                    Logger.error("BindPhoneTwoFragment", "个人信息获取失败" + resultObject.optString("msg"));
                }
            } catch (JSONException e) {
                Logger.error("BindPhoneTwoFragment", "个人信息获取异常");
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException e, String tag) {
            Logger.info("BindPhoneTwoFragment", "onCancelled:");
        }

        @Override
        public void onError(String result, String tag) {
            Logger.info("BindPhoneTwoFragment", tag + "--->onFailure:  " + result);
        }
    };
}
