package com.ixtalor.paysdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单列表条目：title=ordernumber，content=game_name，createTime=orderamount，replyTime=createtime，updateTime=payamount，category=nickname
 */
public class QuestionBean implements Serializable {
    private String title;
    private String content;
    private String createTime;
    private int status;
    private String replyTime;
    private String updateTime;
    private String category;
    private List<QuestionItemBean> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<QuestionItemBean> getItems() {
        return items;
    }

    public void setItems(List<QuestionItemBean> items) {
        this.items = items;
    }

    /**
     * 订单商品：question=name，answer=details
     */
    public static class QuestionItemBean implements Serializable {
        private String question;
        private String answer;

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }
}
