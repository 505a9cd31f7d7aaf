/*
 * Holds the logged-in main account: username, token, nickname, mobile, email, ID card number and
 * portrait as strings, plus integer score and expiresIn. Every string starts as an empty string,
 * so a fresh instance reads as an account with no values instead of failing on null, and the two
 * ints start at 0.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 登录账号信息（SessionModel 的存储）
 */
public class UserInfoBean implements Serializable {
    private String username = "";
    private String token = "";
    private String nickname = "";
    private String mobile = "";
    private int score;
    /**
     * expiresIn is stored as given; the class holds no issue time, so on its own it cannot tell
     * whether the token has expired.
     */
    private int expiresIn;
    private String email = "";
    private String idcard = "";
    private String portrait = "";

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
