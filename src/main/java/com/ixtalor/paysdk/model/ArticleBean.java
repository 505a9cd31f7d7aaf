/*
 * Holds one recommended game entry as plain fields: a numeric id, plus text for the name,
 * features, icon, introduction, file size, background and url. Each field is read and written
 * through a matching getter and setter with no checks. The class is Serializable, so an instance
 * can go through Java object serialization with all its fields.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 推荐游戏
 */
public class ArticleBean implements Serializable {
    private int id;
    private String name;
    private String features;
    private String icon;
    private String introduction;
    /**
     * The file size is kept as text, exactly as supplied, so no unit conversion or number parsing
     * happens here.
     */
    private String fileSize;
    private String background;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
