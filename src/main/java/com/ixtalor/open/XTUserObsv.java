/*
 * Callback interface through which a login outcome reaches the caller.
 */
package com.ixtalor.open;

/**
 * 登录结果回调
 */
public interface XTUserObsv {
    void onFinish(XTUserResult result);
}
