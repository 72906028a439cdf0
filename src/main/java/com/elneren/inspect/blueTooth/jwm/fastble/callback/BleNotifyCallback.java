/*
 * Listener for one characteristic: onNotifySuccess or onNotifyFailure ends the enable, and
 * onCharacteristicChanged receives copied payloads while the registration lasts.
 */
package com.elneren.inspect.blueTooth.jwm.fastble.callback;

import com.elneren.inspect.blueTooth.jwm.fastble.exception.BleException;

/**
 * 通知回调（主线程）
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /**
     * 收到设备的通知数据
     */
    public abstract void onCharacteristicChanged(byte[] data);
}
