/*
 * Holds one question category as a numeric id, a name and an icon string, each with a plain getter
 * and setter; id reads 0 and the strings null until set.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 问题分类
 */
public class NamedItemBean implements Serializable {
    private int id;
    private String name;
    private String icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
