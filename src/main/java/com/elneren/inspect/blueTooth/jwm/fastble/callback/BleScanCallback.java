package com.elneren.inspect.blueTooth.jwm.fastble.callback;

import com.elneren.inspect.blueTooth.jwm.fastble.data.BleDevice;

import java.util.List;

/**
 * 扫描回调（主线程）
 */
public abstract class BleScanCallback {

    /**
     * @param success 扫描是否已开始（蓝牙未开启或已在扫描时为 false）
     */
    public abstract void onScanStarted(boolean success);

    /**
     * 每收到一次广播
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    /**
     * 本次扫描中第一次发现该设备
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * 扫描超时结束或被取消，返回本次扫描到的设备
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
