/*
 * Reports the user's accumulated login time to the server and logs whether the request succeeded.
 * queryLoginTimeSum needs both a SessionModel token and a LoginSubUserModel sub-user token. It
 * sends only the session token under the request tag "getUserLogintimeSum" and reads just the code
 * and msg of the reply. Cancellations and network errors are dropped.
 */
package com.ixtalor.paysdk.model.account;

import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class OffLineModel {
    private String logTag = "OffLineModel";
    /**
     * Created lazily by getInstance without synchronization.
     */
    private static OffLineModel instance;

    public static OffLineModel getInstance() {
        if (instance == null) {
            instance = new OffLineModel();
        }
        return instance;
    }

    //上报累计登录时长
    public void queryLoginTimeSum() {
        SessionModel sessionModel = SessionModel.getInstance();
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        //判断是否登录
        if (sessionModel == null ||
                subUserModel == null ||
                StringUtils.isEmptyOrNull(sessionModel.getToken()) ||
                StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())
        ) {
            // Reached when either token is missing. The sub-user token is required here even
            // though it is not sent.
            Logger.error(logTag, "用户未登录！");
            return;
        }
        HashMap<String, String> paramsMap=new HashMap<>();
        paramsMap.put("token",sessionModel.getToken());
        HttpHelper.post(ApiUrls.GET_USER_LOGINTIME_SUM, new HttpCallback() {
            @Override
            public void onSuccess(String result, String tag) {
                // Must equal the tag passed to post. Responses for other tags are ignored.
                if (tag.equals("getUserLogintimeSum")) {
                    int code = -1;
                    String msg = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt returns 0 for a missing code, so a reply without a code is logged
                        // as a failure.
                        code = jsonObject.optInt("code");
                        msg = jsonObject.optString("msg");
                        //下线请求无需处理返回数据，直接根据code判断是否成功
                        if (code == 1) {
                            //成功
                            Logger.error(logTag, "请求下线成功：" + msg);
                        } else {
                            //失败
                            Logger.error(logTag, "请求下线失败：" + msg);
                        }
                    } catch (JSONException e) {
                        // A reply that is not a JSON object ends up here, so neither the success
                        // nor the failure line is logged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e, String tag) {

            }

            @Override
            public void onError(String e, String tag) {

            }
        }, paramsMap, "getUserLogintimeSum");
    }
}
