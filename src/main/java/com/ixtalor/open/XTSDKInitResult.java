/*
 * Carries an initialization error code in a public field that callers set directly.
 */
package com.ixtalor.open;

public class XTSDKInitResult {
    public int mInitErrCode;
}
