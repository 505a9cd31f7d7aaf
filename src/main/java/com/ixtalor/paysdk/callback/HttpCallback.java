/*
 * Receives the outcome of a tagged HTTP request: the response body on success, a cancellation, or
 * an error message.
 */
package com.ixtalor.paysdk.callback;

import org.xutils.common.Callback;

public interface HttpCallback {
    void onSuccess(String result,String tag);
    void onCancelled(Callback.CancelledException cex,String tag);
    void onError(String result,String tag);
}
