/*
 * Sends signed form POST requests through xUtils and passes each outcome to an HttpCallback. post
 * hands the caller's map to RequestSigner.sign, adds every signed entry as a body parameter and
 * starts an asynchronous post. The returned Cancelable is kept in a static map under the request
 * tag and removed when the request succeeds, is cancelled or finishes. post passes the stored
 * application context to the signer, so init should run first.
 */
package com.ixtalor.paysdk.network;

import android.content.Context;

import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpHelper {
    /**
     * Keyed by tag and shared by all requests, so a second post with the same tag replaces the
     * earlier entry.
     */
    private static Map<String, Callback.Cancelable> cancelableMap = new HashMap<String, Callback.Cancelable>();


    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by this static field.
        appContext = context.getApplicationContext();
    }

    public static void post(final String url, final HttpCallback callback, Map<String, String> map, final String tag) {
        // The signed map, not the caller's map, is what gets sent, and it includes the sign field.
        final Map<String, String> paramMap = RequestSigner.sign(map, appContext, tag);

        RequestParams params = new RequestParams(url);
        for (String key : paramMap.keySet()) {
            Logger.infoLong("NetKit--->" + tag, "请求参数：" + key);
            params.addBodyParameter(key, paramMap.get(key));
        }

        Logger.infoLong("HttpCom", "请求地址：" + url);
        // The post runs asynchronously and the callbacks below fire later, while the Cancelable is
        // stored only after this call returns.
        Callback.Cancelable cancelable = x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Logger.infoLong("HttpCom", tag + ":" + result);
                if (callback != null) {
                    callback.onSuccess(result, tag);
                }
                // Clears this tag's stored Cancelable once the request has a result; onFinished
                // repeats the same removal.
                if (cancelableMap.get(tag) != null) {
                    cancelableMap.remove(tag);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.infoLong("HttpCom", tag + ":" + ex.getMessage());
                if (callback != null) {
                    // String.valueOf turns a null message into the text "null", so the callback
                    // always receives a string.
                    callback.onError(String.valueOf(ex.getMessage()),tag);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Logger.infoLong("HttpCom", tag + ":onCancelled:" + cex.getMessage());
                callback.onCancelled(cex,tag);
                if (cancelableMap.get(tag) != null) {
                    cancelableMap.remove(tag);
                }
            }

            @Override
            public void onFinished() {
                if (cancelableMap.get(tag) != null) {
                    cancelableMap.remove(tag);
                }
            }
        });
        cancelableMap.put(tag, cancelable);

    }
}
