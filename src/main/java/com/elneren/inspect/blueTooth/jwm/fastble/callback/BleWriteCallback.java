package com.elneren.inspect.blueTooth.jwm.fastble.callback;

import com.elneren.inspect.blueTooth.jwm.fastble.exception.BleException;

/**
 * 写数据回调（主线程）
 */
public abstract class BleWriteCallback {

    /**
     * @param current   已写完的包序号(从1开始)
     * @param total     总包数
     * @param justWrite 刚写完的这一包
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    /**
     * Also called on timeout and when the previous write on the characteristic is still pending.
     */
    public abstract void onWriteFailure(BleException exception);
}
