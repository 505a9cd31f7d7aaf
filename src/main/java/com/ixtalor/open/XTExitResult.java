package com.ixtalor.open;

/**
 * -2 确认退出，-3 取消退出，-5 已登出（需重新登录），-6 登出失败
 */
public class XTExitResult {
    public int mResultCode;
}
