package com.ixtalor.paysdk.listener;

/**
 * Reports a status change as a single integer code.
 */
public interface StatusCallback {
    void onStatusChanged(int status);
}
