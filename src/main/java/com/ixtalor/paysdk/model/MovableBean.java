package com.ixtalor.paysdk.model;

/**
 * 活动条目，字段与资讯相同（AdvisoryBean）。
 */
public class MovableBean extends AdvisoryBean {
}
