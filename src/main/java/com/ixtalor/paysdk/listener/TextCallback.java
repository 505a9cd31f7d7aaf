package com.ixtalor.paysdk.listener;

/**
 * Delivers the current text each time it changes.
 */
public interface TextCallback {
    void onTextChanged(String text);
}
