package com.elneren.inspect.blueTooth.jwm.zd;

/**
 * 振动传感器回调（主线程）
 */
public interface ZDBleCallback {

    /**
     * @param status 0 已连接；-1 连接失败；-3 连接断开
     */
    void onConnect(int status);

    /**
     * 测量结果或波形；status 非 0（-2 超时/未连接）时无数值
     */
    void onGetValue(Result result);
}
