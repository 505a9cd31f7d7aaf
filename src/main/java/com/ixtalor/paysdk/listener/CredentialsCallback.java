package com.ixtalor.paysdk.listener;

/**
 * Delivers a username and password together in one call.
 */
public interface CredentialsCallback {
    void onCredentials(String username, String password);
}
