/*
 * Callback interface that receives the outcome of an exit or logout.
 */
package com.ixtalor.open;

/**
 * 退出/登出结果回调
 */
public interface XTExitObsv {
    void onExitFinish(XTExitResult result);
}
