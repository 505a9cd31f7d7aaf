/*
 * Serializable coupon record with an expiry string, a double amount, a name, a description, an
 * integer id, content text and a selection flag. It is filled through setters and printed by
 * toString.
 */
package com.ixtalor.paysdk.model.pay;

import java.io.Serializable;

public class CouponItem implements Serializable {
    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    private String expire;

    public void setMoney(double money) {
        this.money = money;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The amount is a double, so a value such as 9.9 is stored approximately and should be
     * formatted before display.
     */
    private double money;
    private String name;

    private String desc;
    private int id;
    private String content;
    private boolean selected;

    public double getMoney() {
        return money;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setContent(String content) {
        this.content = content;
    }


    @Override
    public String toString() {
        // The output is labelled VoucherBean, so log lines from this class and from VoucherBean
        // look alike. Strings are quoted and numbers are not.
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
