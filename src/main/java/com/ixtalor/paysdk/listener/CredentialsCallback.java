package com.ixtalor.paysdk.listener;

/**
 * Delivers a mobile number and the SMS code entered for it.
 */
public interface CredentialsCallback {
    void onCredentials(String phone, String code);
}
