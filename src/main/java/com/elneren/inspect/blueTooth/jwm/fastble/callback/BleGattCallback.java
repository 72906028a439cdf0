/*
 * Abstract listener that BleManager calls on the main thread: onStartConnect when connect is
 * called, onConnectFail when Bluetooth is off or retries run out, onConnectSuccess after service
 * discovery, and onDisConnected only for a connection that had succeeded.
 */
package com.elneren.inspect.blueTooth.jwm.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.elneren.inspect.blueTooth.jwm.fastble.data.BleDevice;
import com.elneren.inspect.blueTooth.jwm.fastble.exception.BleException;

/**
 * 连接回调（主线程）
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    /**
     * 重试次数用完仍未连接成功（或已超时）
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * 已连接并发现服务
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * 连接成功后断开
     * @param isActiveDisConnected 是否由本方主动断开(disconnectAllDevice/destroy)
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
