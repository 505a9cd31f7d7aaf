/*
 * Serializable holder for a key string and a value string. The key can be set, but only the value
 * can be read back.
 */
package com.ixtalor.paysdk.model.pay;

import java.io.Serializable;

public class KeyValue implements Serializable {
    private String value;

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String key;


    public void setValue(String value) {
        this.value = value;
    }

}
