/*
 * Serializable voucher record with an expiry string, a double amount, a name, a description, an
 * integer id, content text and a selection flag. It is filled through setters and printed by
 * toString.
 */
package com.ixtalor.paysdk.model.pay;

import java.io.Serializable;

public class VoucherItem implements Serializable{
    private String expire;
    /**
     * Stored as a double, so a value such as 0.1 is approximate and should be formatted before
     * display.
     */
    private double money;
    private String name;
    private String desc;

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private String content;

    private boolean selected;

    @Override
    public String toString() {
        // The output is labelled VoucherBean, so lines from VoucherItem, CouponItem and
        // VoucherBean cannot be told apart by their prefix.
        return "VoucherBean{" +
                "expire='" + expire + '\'' +
                ", money=" + money +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", id=" + id +
                ", content='" + content + '\'' +
                ", selected=" + selected +
                '}';
    }
}
