/*
 * Callback that receives a single message string as its result.
 */
package com.ixtalor.paysdk.listener;

public interface ResultCallback {
    void onResult(String message);
}
