package com.ixtalor.paysdk.model;

/**
 * 活动详情，字段与公告详情相同
 */
public class PcenterActiveDetBean extends PcenterNoticeDetBean {
}
