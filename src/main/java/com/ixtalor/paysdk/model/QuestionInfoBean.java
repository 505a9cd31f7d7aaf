/*
 * Holds one entry of the common-questions list: numeric id, title, description, content and
 * creation time, all set through setters with no checks. Unlike the other beans in this package,
 * it does not implement Serializable.
 */
package com.ixtalor.paysdk.model;

/*
 * 常见问题列表的一条问题
 * */
public class QuestionInfoBean {
    private int id;
    private String createTime;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    /**
     * title and content are declared after the title accessors, which Java allows; field order
     * here has no effect.
     */
    private String title;
    private String content;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
