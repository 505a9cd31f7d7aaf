package com.ixtalor.paysdk.util;

import com.ixtalor.paysdk.listener.ActionCallback;

/**
 * Holds the callback that the account tab registers; the account pages run it after a change so
 * that the profile is read again.
 */
public class AccountManager {
    private static AccountManager instance;
    private ActionCallback listener;

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void setLoginRefreshListener(ActionCallback listener) {
        this.listener = listener;
    }

    public ActionCallback getListener() {
        return listener;
    }
}
