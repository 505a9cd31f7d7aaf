/*
 * A Serializable holder for one news item, so it can be put into an Intent or Bundle. Its fields
 * and their names match the ones MovableActivity fills into MovableBean from the same JSON keys.
 * Each getter returns what its setter stored.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 资讯条目：各字段取自接口的同名字段。
 */
public class AdvisoryBean implements Serializable {
    private String identification;
    /**
     * gameId and id are ints, so they read 0 until set, while the text fields read null.
     */
    private int gameId;
    private String title;
    private int id;
    private String cover;
    private String gameName;
    private String introduce;
    private String label;

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
