/*
 * A plain mutable holder for one order's product, game and channel details. Each getter returns
 * what its setter last stored. Unset strings stay null, and an unset price reads 0.0.
 */
package com.ixtalor.open;

/**
 * 游戏订单信息
 */
public class OrderInfo {
    /**
     * Every identifier and name here is kept as a string, so a value such as "007" keeps its
     * leading zeros.
     */
    private String cpNumber;
    private String productName;
    private String productDesc;
    /**
     * The price is a double, so a decimal amount such as 0.1 is held as the nearest binary value,
     * not exactly.
     */
    private double productPrice;
    private String gameID;
    private String gameName;
    private String channelID;
    private String channelName;

    public String getCpNumber() {
        return cpNumber;
    }

    public void setCpNumber(String cpNumber) {
        this.cpNumber = cpNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getGameID() {
        return gameID;
    }

    public void setGameID(String gameID) {
        this.gameID = gameID;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
