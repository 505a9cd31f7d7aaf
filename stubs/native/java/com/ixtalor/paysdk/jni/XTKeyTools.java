package com.ixtalor.paysdk.jni;

/**
 * Stand-in for the native key library (libXTKeyTools), which is not in the tree and can't be had
 * here. The real secToNor decodes the obfuscated access key; this stand-in decodes nothing and
 * hands the value back as given.
 */
public class XTKeyTools {
    private static XTKeyTools instance;

    public static XTKeyTools getInstance() {
        if (instance == null) {
            instance = new XTKeyTools();
        }
        return instance;
    }

    public String secToNor(String value) {
        return value;
    }
}
