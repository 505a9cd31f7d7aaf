/*
 * Asks the server for the current user's anti-addiction notice value and passes it, as a string,
 * to the announce-time callback registered with XTApiFactory. queryIndulge stops with only a log
 * line when SessionModel holds no token. Otherwise it posts that token under the request tag
 * "getUserIndulge", and onSuccess parses the reply. Errors and cancellations are silently dropped.
 */
package com.ixtalor.paysdk.model.account;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/*
* 防沉迷model
* */
public class AntiAddictionModel {
    private String logTag = "AntiAddictionModel";
    /**
     * Created lazily on the first getInstance call. The null check and the assignment are not
     * synchronized.
     */
    private static AntiAddictionModel instance;

    public static AntiAddictionModel getInstance() {
        if (instance == null) {
            instance = new AntiAddictionModel();
        }
        return instance;
    }

    //查询当前用户的防沉迷弹窗时间
    public void queryIndulge() {
        SessionModel sessionModel = SessionModel.getInstance();
        //判断是否登录
        if (StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Logger.error(logTag, "用户未登录！");
            return;
        }
        // The session token is the only request parameter.
        HashMap<String, String> paramsMap=new HashMap<>();
        paramsMap.put("token",sessionModel.getToken());
        HttpHelper.post(ApiUrls.GET_USER_INDULGE, new HttpCallback() {
            @Override
            public void onSuccess(String result, String tag) {
                // Must match the tag passed to post below, otherwise the response is ignored.
                if (tag.equals("getUserIndulge")) {
                    int code = -1;
                    String msg = "";
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        code = jsonObject.optInt("code");
                        msg = jsonObject.optString("msg");
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        // The value comes from data.code, not the top-level code. A missing data
                        // object yields 0, so a reply with top-level code 1 and no data still
                        // sends "0" to the callback.
                        int period = dataObj == null ? 0 : dataObj.optInt("code");

                        if (code == 1) {
                            //成功
                            Logger.error(logTag, "请求防沉迷成功code：" + period);
                            //回调给SDK接入者
                            XTApiFactory.getInstance().getAnnounceTimeCallBack().callback(period+"");
                        } else {
                            //失败
                            Logger.error(logTag, "请求防沉迷失败：" + msg);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only printed here, and no callback is made.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e, String tag) {}

            @Override
            public void onError(String e, String tag) {

            }
        }, paramsMap, "getUserIndulge");
    }
}
