package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 客服联系方式：phone=title，email=type，address=value
 */
public class ContactBean implements Serializable {
    private String name;
    private String phone;
    private String email;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
