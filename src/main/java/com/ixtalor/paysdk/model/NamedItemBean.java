package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 问题分类：name=typename，remark=icon
 */
public class NamedItemBean implements Serializable {
    private int id;
    private String name;
    private String remark;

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
