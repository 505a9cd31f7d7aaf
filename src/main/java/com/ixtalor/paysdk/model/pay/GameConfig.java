package com.ixtalor.paysdk.model.pay;

/*
 * 渠道内配置key以及其他信息
 * */
public class GameConfig {
    private int id;
    private String gameName;
    private String gameCode;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey(){
        return appKey;
    }

    private String appKey;
    private String channelCode;

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }

    public String getGameCode() {
        return gameCode;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameName() {
        return gameName;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
