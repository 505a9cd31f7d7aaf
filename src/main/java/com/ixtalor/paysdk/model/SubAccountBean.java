/*
 * Holds one sub-account of the user: the game id it belongs to, its nickname, its uid and its
 * creation time as text, each with a plain getter and setter. Unlike LoginUser, its string fields
 * start as null, not as empty strings.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 小号
 */
public class SubAccountBean implements Serializable {
    private int gameId;
    private String nickname;
    private String uid;
    private String createTime;

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
