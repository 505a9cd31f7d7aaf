package com.ixtalor.paysdk.listener;

/**
 * Receives the nickname entered for a new sub-account.
 */
public interface AddSubAccountCallback {
    void onAddSubAccount(String nickname);
}
