package com.ixtalor.paysdk.listener;

import android.widget.TextView;

/**
 * Passes a field's new value with its type, TextView and hint.
 */
public interface FieldUpdateCallback {
    void onFieldUpdated(String viewType, String inputValue, TextView textView, String fixedHint);
}
