/*
 * Callback with no arguments or result, run when an action happens.
 */
package com.ixtalor.paysdk.listener;

public interface ActionCallback {
    void onAction();
}
