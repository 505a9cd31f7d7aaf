package com.ixtalor.open;

/**
 * 支付结果回调："1" 成功，"0" 失败或取消
 */
public interface PayCallback {
    void callback(String result);
}
