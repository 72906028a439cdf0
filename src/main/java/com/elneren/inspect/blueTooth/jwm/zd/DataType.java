/*
 * Maps each measurement kind to its frame type byte.
 */
package com.elneren.inspect.blueTooth.jwm.zd;

/**
 * 数据类型，value 为传感器帧的类型字节：高4位为物理量，低4位 1 为单值，2 为波形
 */
public enum DataType {
    /**
     * Othters is the type a Result has when none is given.
     */
    Othters(0x00),
    Acceleration(0x11),
    Speed(0x21),
    Displacement(0x31),
    Temperature(0x61),
    AccWave(0x12),
    SpeedWave(0x22),
    DispWave(0x32);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
