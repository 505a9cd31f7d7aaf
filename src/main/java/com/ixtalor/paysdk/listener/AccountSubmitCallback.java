package com.ixtalor.paysdk.listener;

/**
 * Delivers a new password twice, with the mobile, the SMS code and the username it is for.
 */
public interface AccountSubmitCallback {
    void onAccountSubmitted(String password, String confirmPassword, String mobile, String smsCode, String username);
}
