package com.ixtalor.paysdk.model;

/**
 * 活动条目，字段与资讯相同（PayOrderBean）：orderId=title，status=id，currency=cover，amount=game_name，
 * subject=introduce，notifyUrl=label
 */
public class PayResultBean extends PayOrderBean {
}
