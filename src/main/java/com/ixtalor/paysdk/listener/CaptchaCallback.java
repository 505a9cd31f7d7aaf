package com.ixtalor.paysdk.listener;

import android.widget.EditText;
import android.widget.ImageView;

public interface CaptchaCallback {
    /**
     * Asks for a captcha reload, passing the image and both inputs.
     */
    void onCaptchaRefresh(ImageView captchaImage, EditText captchaToken, EditText captchaCode);
}
