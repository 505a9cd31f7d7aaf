package com.ixtalor.paysdk.listener;

/**
 * Receives an error description as a single message string.
 */
public interface ErrorCallback {
    void onError(String message);
}
