package com.ixtalor.paysdk.listener;

/**
 * Delivers a token string once one has been received.
 */
public interface TokenCallback {
    void onTokenReceived(String token);
}
