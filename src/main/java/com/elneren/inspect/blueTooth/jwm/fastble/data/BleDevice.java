/*
 * Pairs a system BluetoothDevice with the name seen while scanning, in final fields.
 */
package com.elneren.inspect.blueTooth.jwm.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的蓝牙设备：系统设备对象 + 广播名
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    /**
     * The MAC that BleManager uses as its connection key and for de-duplicating scan results.
     */
    public String getMac() {
        return device.getAddress();
    }
}
