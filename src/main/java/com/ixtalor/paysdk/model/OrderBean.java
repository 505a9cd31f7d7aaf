/*
 * Holds one order-list entry: order number, game name, order amount, pay amount, status, creation
 * time and nickname, plus the goods in the order as nested GoodsBean entries. Amounts and time are
 * text, so no arithmetic or parsing happens here. The nested GoodsBean is its own type, separate
 * from OrderDetailBean.GoodsBean, even though both hold a name and details.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单列表条目，含订单商品
 */
public class OrderBean implements Serializable {
    private String orderNumber;
    private String gameName;
    private String orderAmount;
    private int status;
    private String createTime;
    private String payAmount;
    private String nickname;
    /**
     * items keeps the list reference given to setItems and stays null until set, so code iterating
     * it should expect null.
     */
    private List<GoodsBean> items;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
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

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public List<GoodsBean> getItems() {
        return items;
    }

    public void setItems(List<GoodsBean> items) {
        this.items = items;
    }

    /**
     * 订单商品
     */
    public static class GoodsBean implements Serializable {
        private String name;
        private String details;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }
    }
}
