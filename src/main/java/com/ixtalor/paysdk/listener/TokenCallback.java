package com.ixtalor.paysdk.listener;

/**
 * Delivers a gift code.
 */
public interface TokenCallback {
    void onTokenReceived(String code);
}
