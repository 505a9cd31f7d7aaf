package com.ixtalor.paysdk.listener;

/**
 * Reports the index of the tapped banner image.
 */
public interface StatusCallback {
    void onStatusChanged(int index);
}
