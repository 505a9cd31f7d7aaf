/*
 * Builds the signed parameter set for API requests. sign adds a timestamp, the app key and the
 * game id to the caller's map and sorts all entries by key. It then takes an MD5 over the secret,
 * the sorted values in order and the secret again. The result holds the same entries with trimmed
 * keys, plus sign. getAppSecret joins a fixed prefix with the access key after it passes through
 * XTKeyTools.
 */
package com.ixtalor.paysdk.network;

import android.content.Context;

import com.ixtalor.paysdk.jni.XTKeyTools;
import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.Md5Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestSigner {
    public static final String APP_KEY = "YOUR_APP_KEY";

    public static Map<String, String> sign(Map<String, String> params, Context mContext,String tag) {
        Map<String, String> resultParams = new HashMap<String, String>();
        if (params == null && params.size() < 1) return resultParams;

        // These puts change the caller's map, so the added fields stay in it after the call.
        params.put("timestamp", "" + System.currentTimeMillis());
        String game_id = SdkDomain.getInstance().getGameId();
        params.put("appkey", APP_KEY);
        params.put("game_id", game_id);
        //转换成list
        List<Map.Entry<String, String>> listEntry = new ArrayList<Map.Entry<String, String>>(params.entrySet());
        //排序
        Collections.sort(listEntry, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
                // String.compareTo orders the keys by Unicode value, so the signed string does not
                // depend on HashMap iteration order.
                return entry1.getKey().compareTo(entry2.getKey());
            }
        });

        String appsecret = getAppSecret(mContext);

        String stringSignTemp = appsecret;
        //拼接
        for (Map.Entry<String, String> mapping : listEntry) {
            // Keys are trimmed here, but the sign covers only values, so trimming does not change
            // it.
            resultParams.put(mapping.getKey().trim(), mapping.getValue());
            // Only values enter the signed string: for a=1, b=2 and secret S the string is S12S.
            stringSignTemp += mapping.getValue();
        }
        stringSignTemp += appsecret;

        String sign = Md5Util.md5(stringSignTemp);
        resultParams.put("sign", sign);

        Logger.warn("RequestParamUtil", tag + "----->MD5加密sign=: " + sign);

        return resultParams;
    }

    public static String getAppSecret(Context mContext) {
        String accesskey = SdkDomain.getInstance().getAccessKey(mContext);
        return "YOUR_APP_SECRET" + XTKeyTools.getInstance().secToNor(accesskey);
    }
}
