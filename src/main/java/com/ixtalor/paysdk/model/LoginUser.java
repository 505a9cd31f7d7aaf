/*
 * Holds the logged-in sub-account: an integer code plus uid, nickname, play token, ID card number
 * and real name. Every string field starts as an empty string rather than null, so a fresh
 * instance can be read without null checks, though the setters still accept null.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 已登录小号信息（LoginSubUserModel 的存储）
 */
public class LoginUser implements Serializable {
    /**
     * code has no initializer and reads 0 until set.
     */
    private int code;
    private String uid = "";
    private String nickname = "";
    private String playToken = "";
    private String idcard = "";
    private String realname = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPlayToken() {
        return playToken;
    }

    public void setPlayToken(String playToken) {
        this.playToken = playToken;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }
}
