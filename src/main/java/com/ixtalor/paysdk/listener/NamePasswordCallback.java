/*
 * Callback that receives a name and a password together.
 */
package com.ixtalor.paysdk.listener;

public interface NamePasswordCallback {
    void onNamePasswordFilled(String name, String password);
}
