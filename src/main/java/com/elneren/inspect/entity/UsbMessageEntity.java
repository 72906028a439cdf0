/*
 * Holds one USB sync message: a method name and text content, two counters, a user name, a route
 * id, a token and a path. Fields are stored and returned as given with no checks; ints start at
 * zero and strings at null.
 */
package com.elneren.inspect.entity;

/**
 * USB同步消息实体类
 */
public class UsbMessageEntity {

    private String method;
    private String content;
    /**
     * size and index are set independently, and nothing here keeps index within size.
     */
    private int size;
    private int index;
    private String userName;
    private int routeId;
    private String token;
    private String path;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
