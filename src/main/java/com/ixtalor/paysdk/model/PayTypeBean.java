/*
 * Describes one payment method as offered to the user. It combines fields received from the
 * server, values filled in on the client, and an enabled switch. Because it is used as a map key
 * without equals or hashCode, two instances with equal fields are different keys, so lookups must
 * use the very instance that was stored.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 支付方式：前八项取自接口的同名字段；tip 提示文字，amount 金额，payPassword 安全密码。作 Map 键使用，不重写 equals/hashCode。
 */
public class PayTypeBean implements Serializable {
    private String payCode;
    private String payCodeName;
    private String payType;
    /**
     * mustPwd, hasChoose and maxChooseNum are strings, not booleans or numbers, so any check on
     * them compares or parses text.
     */
    private String mustPwd;
    private String hasChoose;
    private String maxChooseNum;
    private String icon;
    /**
     * total is an int and reads 0 until set.
     */
    private int total;
    private String tip;
    private String amount;
    private String payPassword;
    /**
     * enabled is the only field with an initializer, so a new instance counts as enabled until
     * setEnabled(false) is called.
     */
    private boolean enabled = true;

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getPayCodeName() {
        return payCodeName;
    }

    public void setPayCodeName(String payCodeName) {
        this.payCodeName = payCodeName;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getMustPwd() {
        return mustPwd;
    }

    public void setMustPwd(String mustPwd) {
        this.mustPwd = mustPwd;
    }

    public String getHasChoose() {
        return hasChoose;
    }

    public void setHasChoose(String hasChoose) {
        this.hasChoose = hasChoose;
    }

    public String getMaxChooseNum() {
        return maxChooseNum;
    }

    public void setMaxChooseNum(String maxChooseNum) {
        this.maxChooseNum = maxChooseNum;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayPassword() {
        return payPassword;
    }

    public void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
