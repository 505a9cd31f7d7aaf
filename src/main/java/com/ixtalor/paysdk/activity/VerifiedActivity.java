/*
 * Shows a real-name verification page whose fragment depends on whether the server already holds
 * an ID number for the user. onCreate binds the views and, when a session token exists, posts a
 * getUserInfo request. The callback stores the returned idcard and realname fields. On code 1 it
 * leaves VerifiedFirstFragment in frameLayout_verified when the ID is empty, and
 * VerifiedSecondFragment otherwise. The stored values are exposed through public getters and
 * setters, and showFragment can add either page directly.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.VerifiedFirstFragment;
import com.ixtalor.paysdk.fragment.VerifiedSecondFragment;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class VerifiedActivity extends XTBaseActivity {
	public  AccountActivity  account;
	private LinearLayout backLayout;
	private TextView   titleView;
	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;
	/**
	 * Both fields start empty, so the getters never return null before the reply arrives.
	 * optString also yields an empty string for missing keys.
	 */
	private String idCard = "";
	private String realName = "";

	public String getIdCard() {
		return idCard;
	}

	/**
	 * Hides the soft keyboard, then adds (not replaces) a new page: 0 adds the first fragment and
	 * 1 the second, while other values commit an empty transaction. fragmentManager is assigned in
	 * onCreate, so this must not run before it.
	 */
	public  void showFragment(int pageFlag){
        //隐藏输入法面板
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
		FragmentTransaction ft =fragmentManager.beginTransaction();
		switch (pageFlag){
			case 0:
				ft.add(getViewId("frameLayout_verified"),new VerifiedFirstFragment());
				break;
			case 1:
                ft.add(getViewId("frameLayout_verified"),new VerifiedSecondFragment());
				break;
		}
		ft.commit();
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_verified"));
        backLayout= (LinearLayout) findViewById(getViewId("ll_back"));
        titleView= (TextView) findViewById(getViewId("xt_tv_title"));
        // The back click calls hideContainer on this object, so the intent must carry it under
        // "accountContext".
        account= (AccountActivity) getIntent().getSerializableExtra("accountContext");
        titleView.setText("实名认证");

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account.hideContainer();
            }
        });

        fragmentManager = getFragmentManager();
        fragmentTransaction =fragmentManager.beginTransaction();

        SessionModel sessionModel = SessionModel.getInstance();
        // Without a session or token no request is sent and the container stays empty.
        if (sessionModel != null) {
            String token = sessionModel.getToken();
            if (!StringUtils.isEmptyOrNull(token)) {
                Map<String,String> params = new HashMap<>();
                params.put("token", token);
                HttpHelper.post(ApiUrls.GET_USER_INFO, requestCallback, params,"getUserInfo");
            }
        }
    }

	/**
	 * Responses are matched by the tag "getUserInfo" given to post in onCreate.
	 */
	HttpCallback requestCallback = new HttpCallback() {
		@Override
		public void onSuccess(String json, String sign) {
			Logger.info("VerifiedActivity", sign + ":请求成功:" + json);
			if (sign.equals("getUserInfo")) {
				String msg;
				try {
					JSONObject root = new JSONObject(json);
					JSONObject data = root.optJSONObject("data");
					// A reply without data or userInfo, such as a failure, leaves the fields empty.
					JSONObject userInfo = data != null && data.optJSONObject("userInfo") != null ? data.optJSONObject("userInfo") : new JSONObject();
					// Both fields are overwritten from the reply even when code is not 1.
					idCard = userInfo.optString("idcard");
					realName = userInfo.optString("realname");

					int code = root.optInt("code");
					if (code == 1) {
                        fragmentManager = getFragmentManager();
                        fragmentTransaction =fragmentManager.beginTransaction();
                        fragmentTransaction.replace(getViewId("frameLayout_verified"),new VerifiedSecondFragment());
                        fragmentTransaction.commit();
						// Each replace commits in order, so the last one decides the page. An
						// empty idcard ends on the first fragment, and any other value ends on the
						// second.
						if (idCard.equals("")) {
                            fragmentManager = getFragmentManager();
                            fragmentTransaction =fragmentManager.beginTransaction();
                            fragmentTransaction.replace(getViewId("frameLayout_verified"),new VerifiedFirstFragment());
                            fragmentTransaction.commit();
						} else {
                            fragmentManager = getFragmentManager();
                            fragmentTransaction =fragmentManager.beginTransaction();
                            fragmentTransaction.replace(getViewId("frameLayout_verified"),new VerifiedSecondFragment());
                            fragmentTransaction.commit();
						}
						msg = "个人信息获取成功";
					} else {
						// On failure only a log line is written and no page is placed in the
						// container.
						msg = "个人信息获取失败" + root.optString("msg");
					}
					Logger.error("VerifiedActivity", msg);
				} catch (JSONException e) {
					Logger.error("VerifiedActivity", "个人信息获取异常");
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCancelled(Callback.CancelledException cex, String sign) {
			Logger.info("VerifiedActivity",  "onCancelled:");
		}

		@Override
		public void onError(String error, String sign) {
			// Errors are only logged, which leaves the container empty.
			if (sign.equals("getUserInfo")) {
				Logger.info("VerifiedActivity", sign + "--->获取个人信息异常:  " + error);
			}
		}
	};
}
