/*
 * Callback interface that receives one time value as a string.
 */
package com.ixtalor.open;

/**
 * 防沉迷时段回调
 */
public interface AnnounceTimeCallBack {
    void callback(String time);
}
