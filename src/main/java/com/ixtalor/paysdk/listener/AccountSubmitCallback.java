package com.ixtalor.paysdk.listener;

/**
 * Delivers all account form fields at once, including the old password.
 */
public interface AccountSubmitCallback {
    void onAccountSubmitted(String account, String password, String confirmPassword, String code, String oldPassword);
}
