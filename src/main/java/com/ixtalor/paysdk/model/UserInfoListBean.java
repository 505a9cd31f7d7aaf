/*
 * Holds one saved login record as a username and password pair, each a plain string with getter
 * and setter and null until set.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 保存的登录记录
 */
public class UserInfoListBean implements Serializable {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
