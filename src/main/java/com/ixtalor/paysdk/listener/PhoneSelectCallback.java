package com.ixtalor.paysdk.listener;

/**
 * Delivers the phone number the user picked, as a string.
 */
public interface PhoneSelectCallback {
    void onPhoneSelected(String phone);
}
