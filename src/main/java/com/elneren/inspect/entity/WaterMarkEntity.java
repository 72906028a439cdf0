/*
 * Holds a picture path and the watermark text; the field names match the path and content keys of
 * the JSON that the WATER_MARK tests send.
 */
package com.elneren.inspect.entity;

/**
 * 图片水印实体类
 */
public class WaterMarkEntity {

    private String path;
    private String content;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
