/*
 * Callback interface that receives the result when initialization finishes.
 */
package com.ixtalor.open;

/**
 * 初始化结果回调
 */
public interface XTSDKInitObsv {
    void onInitFinish(XTSDKInitResult result);
}
