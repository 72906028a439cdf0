/*
 * Operations that the Bluetooth bridge exposes: checking and opening Bluetooth, scanning,
 * connecting and disconnecting a sensor, requesting four kinds of readings, and showing a toast.
 */
package com.elneren.inspect.blueTooth;

public interface BlueToothMethod {



    /**
     * 判断蓝牙是否开启
     */
    void isBlueToothEnable();

    /**
     * 打开蓝牙设置
     */
    void openBlueSetting();


    /**
     * 搜索蓝牙设备
     */
    void scanList();

    /**
     * 停止扫描
     */
    void stopScan();

    /**
     * 连接蓝牙设备
     */
    void connectDevice(String mac);

    /**
     * 断开蓝牙设备
     */
    void disConnectDevice();



    /**
     * All four reading requests return nothing. In BlueToothPlugin the value arrives later through
     * its SDK callback.
     */
    void getSpeed();

    void getTemperature();

    void getAcceleration();

    void getDisplacement();

    void toast(String msg);
}
