package com.ixtalor.paysdk.model;

/**
 * 活动，字段与公告相同
 */
public class PcenterActiveBean extends PcenterNoticeBean {
}
