/*
 * Holds one gift package as plain fields with getters and setters: the gift's own id and name, the
 * game it belongs to by id and name, icon, usage instructions, content, a validity window given as
 * start and end time strings, the remaining count, the claim status and the code. Nothing here
 * checks the values. count and giftStatus are ints, so they read 0 until set, and a giftStatus of
 * 0 is the unclaimed state.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 礼包：count 为剩余数量（num），giftStatus 为领取状态（1 已领取、0 未领取），其余字段取自接口的同名字段，key 为礼包码。
 */
public class GiftBean implements Serializable {
    private String name;
    private int gameId;
    private String gameName;
    private String icon;
    private int count;
    private int id;
    private int giftStatus;
    private String instructions;
    private String content;
    /**
     * startTime and endTime are strings, so no date parsing or comparison happens here, and this
     * class does not decide whether a gift is inside its window.
     */
    private String startTime;
    private String endTime;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGiftStatus() {
        return giftStatus;
    }

    public void setGiftStatus(int giftStatus) {
        this.giftStatus = giftStatus;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
