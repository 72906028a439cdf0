/*
 * Carries one Bluetooth scan event as a type code plus a device name and MAC address, with plain
 * getters and setters and no checks.
 */
package com.elneren.inspect.entity;

/**
 * 蓝牙扫描推送实体类
 * type: 1 开始扫描, 2 扫描到的设备, 3 扫描结束
 */
public class BlueDeviceEntity {

    private int type;
    private String name;
    private String mac;

    public BlueDeviceEntity() {
    }

    /**
     * With this form, mac stays null.
     */
    public BlueDeviceEntity(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public BlueDeviceEntity(int type, String name, String mac) {
        this.type = type;
        this.name = name;
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
