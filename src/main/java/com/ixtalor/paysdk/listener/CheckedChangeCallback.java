package com.ixtalor.paysdk.listener;

public interface CheckedChangeCallback {
    /**
     * Reports a checked-state change along with its title and type item.
     */
    void onCheckedChanged(String title, String typeItem, boolean checked);
}
