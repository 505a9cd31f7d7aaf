package com.ixtalor.paysdk.listener;

/**
 * Delivers the entered text when it is submitted.
 */
public interface TextCallback {
    void onTextChanged(String text);
}
