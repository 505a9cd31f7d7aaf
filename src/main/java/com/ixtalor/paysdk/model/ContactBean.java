/*
 * Carries one customer-service contact entry as four text fields (name, title, type and value)
 * with plain getters and setters and no validation; every field stays null until set, and the
 * class is Serializable.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 客服联系方式
 */
public class ContactBean implements Serializable {
    private String name;
    private String title;
    private String type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
