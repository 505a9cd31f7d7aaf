/*
 * Turns each SDK result into one JSON object and hands it to the page by evaluating a JavaScript
 * call in the X5WebView. Init must supply the WebView and activity before LoadOver empties the
 * queue, because CallPage drops a result when either is missing or the activity is finishing, and
 * a dropped result is not kept. All queue and flag changes run on the main looper, so results from
 * one thread reach the page in the order SendToPage was called.
 */
package com.wellavan.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.wellavan.plugs.X5WebView;
import com.wellavan.sdk.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面一侧：保存游戏的 WebView，并把 SDK 的结果交给页面函数 FJWLSDKResult(json)。
 * 页面 LoadOver 之前的结果先排队，LoadOver 时按顺序发出。
 */
public class SDKMgs {
    /**
     * The page function that receives every result: FJWLSDKResult({"event":..., "code":..., "data":{...}}).
     */
    public static final String PAGE_FUNCTION = "FJWLSDKResult";

    private static SDKMgs instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the runnables posted to the main-thread handler read or change this list, so it needs
     * no locking.
     */
    private final List<String> pending = new ArrayList<>();
    private X5WebView webView;
    private Activity activity;
    private boolean isInit;
    private boolean loadOver;

    public static SDKMgs GetIns() {
        if (instance == null) {
            instance = new SDKMgs();
        }
        return instance;
    }

    public void Init(X5WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    public boolean IsInit() {
        return isInit;
    }

    void SetInit(boolean init) {
        isInit = init;
    }

    /**
     * 页面加载完成
     */
    public void LoadOver() {
        // LoadOver posts its work instead of running it at once, so that results already posted by
        // SendToPage are queued first and then sent in order. A second LoadOver finds the queue
        // empty and sends nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadOver = true;
                for (String json : pending) {
                    CallPage(json);
                }
                pending.clear();
            }
        });
    }

    /**
     * 把一个结果交给页面；可在任何线程调用。
     */
    public void SendToPage(String event, Object code, JSONObject data) {
        final JSONObject result = new JSONObject();
        try {
            result.put("event", event);
            result.put("code", code);
            // The code can be a number or a string, and null data becomes an empty object. For
            // example, SendToPage("login", 1, null) produces {"event":"login","code":1,"data":{}}.
            result.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            Logger.Log("SendToPage error: ", e.getMessage());
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadOver) {
                    CallPage(result.toString());
                } else {
                    pending.add(result.toString());
                }
            }
        });
    }

    private void CallPage(String json) {
        // A result dropped here is lost, including the queued results sent during the LoadOver
        // flush.
        if (webView == null || activity == null || activity.isFinishing()) {
            return;
        }
        Logger.Log("to page: ", json);
        webView.evaluateJavascript(PAGE_FUNCTION + "(" + json + ")", null);
    }
}
