package com.ixtalor.paysdk.listener;

import android.widget.EditText;
import android.widget.ImageView;

public interface CaptchaCallback {
    /**
     * Toggles the login-record drop-down, passing its arrow icon and the account and password inputs.
     */
    void onCaptchaRefresh(ImageView downIcon, EditText accountInput, EditText passwordInput);
}
