/*
 * Holds one item of the user's feedback list with plain getters and setters: a numeric id, the
 * message text, an integer status, the creation time kept as text and an integer read flag.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 我的反馈
 */
public class FeedBackBean implements Serializable {
    private int id;
    private String message;
    private int status;
    private String createTime;
    /**
     * isRead is an int rather than a boolean, so it reads 0 until set.
     */
    private int isRead;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
