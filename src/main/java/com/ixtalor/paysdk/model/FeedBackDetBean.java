/*
 * Holds the detail of one feedback thread as four strings: the user's message and its creation
 * time, and the reply message and its reply time. Each can be set on its own, with no checks. Both
 * times stay as text, so nothing here parses them or puts them in order.
 */
package com.ixtalor.paysdk.model;

import java.io.Serializable;

/**
 * 反馈详情
 */
public class FeedBackDetBean implements Serializable {
    private String message;
    private String replyMessage;
    private String createTime;
    private String replyCreateTime;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getReplyCreateTime() {
        return replyCreateTime;
    }

    public void setReplyCreateTime(String replyCreateTime) {
        this.replyCreateTime = replyCreateTime;
    }
}
