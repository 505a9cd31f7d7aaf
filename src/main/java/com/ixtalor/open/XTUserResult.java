/*
 * A login outcome that carries a status code plus the account's uid, nickname, token, ID card and
 * real-name values. All of them are plain mutable properties whose getters return what the setters
 * stored. Strings stay null until they are set.
 */
package com.ixtalor.open;

/**
 * 登录结果：mErrCode 1 成功，-1 失败或取消
 */
public class XTUserResult {
    /**
     * This starts at 0, which is neither 1 nor -1, so a result whose code was never set reads as
     * neither success nor failure.
     */
    private int mErrCode;
    private String uid;
    private String nickname;
    private String token;
    private String idCard;
    private String realName;

    public int getmErrCode() {
        return mErrCode;
    }

    public void setmErrCode(int mErrCode) {
        this.mErrCode = mErrCode;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }
}
