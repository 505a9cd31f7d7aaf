package com.ixtalor.paysdk.listener;

public interface LoginSubmitCallback {
    /**
     * Delivers the account and password the login dialog submits, with a flag it passes as false.
     */
    void onLoginSubmitted(String username, String password, boolean isLoggedIn);
}
