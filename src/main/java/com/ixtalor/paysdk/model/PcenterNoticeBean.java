/*
 * Holds one notice-list entry: id, title, description, an integer type, an integer read flag and
 * the creation time as text. PcenterActiveBean extends it with no fields of its own, so every
 * change here also changes the activity entries.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 公告
 */
public class PcenterNoticeBean implements Serializable {
    private int id;
    private String title;
    private String description;
    private int type;
    /**
     * isRead is an int, so an unset value reads 0.
     */
    private int isRead;
    private String createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
