package com.ixtalor.paysdk.listener;

import android.widget.TextView;

/**
 * Asks for a verification code: passes the username, the mobile, the send button and the code type.
 */
public interface FieldUpdateCallback {
    void onFieldUpdated(String username, String mobile, TextView sendButton, String type);
}
