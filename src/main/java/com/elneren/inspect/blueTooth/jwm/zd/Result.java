/*
 * Mutable holder for one sensor reading: its type, a single value, an optional typed payload, a
 * status and the frame as hex text.
 */
package com.elneren.inspect.blueTooth.jwm.zd;

/**
 * 传感器返回结果
 * status: 0 成功，-2 超时或未连接
 * value: 单值结果；data: 波形等数据
 */
public class Result<T> {

    private DataType dataType = DataType.Othters;
    /**
     * Starts at 0.0 and is only set through a primitive double, so getValue never returns null.
     */
    private Double value = 0.0;
    private T data;
    private int status;
    private String hexString;

    /**
     * Leaves the type as Othters, status 0 and data null.
     */
    public Result() {
    }

    public Result(DataType dataType, int status) {
        this.dataType = dataType;
        this.status = status;
    }

    public Result(DataType dataType, T data, int status) {
        this.dataType = dataType;
        this.data = data;
        this.status = status;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public void setHexString(String hexString) {
        this.hexString = hexString;
    }
}
