/*
 * Serializable data holder for one voucher: an expiry string, a double amount, a name, a
 * description, an integer id, content text and a selection flag. Callers fill it through the
 * setters and read it back through the getters or toString.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

public class VoucherBean implements Serializable {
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
     * The amount is stored as a double, so decimal values are not exact; for example, 0.1 + 0.2
     * gives 0.30000000000000004. Format the amount before showing it.
     */
    private double money;
    private String name;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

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

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }


    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, so a null name prints as
        // name='null' and an amount of 5 prints as money=5.0.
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
