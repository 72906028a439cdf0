/*
 * Holds a map marker's label text and its status string, stored and returned exactly as set.
 */
package com.elneren.inspect.entity;

/**
 * 地图标记图片实体类
 */
public class ViewByteEntity {

    private String content;
    private String status;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
