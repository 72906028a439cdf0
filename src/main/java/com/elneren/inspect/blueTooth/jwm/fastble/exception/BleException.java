/*
 * Failure reason passed to callbacks as a value; code is either a GATT status from the system or
 * one of the constants below.
 */
package com.elneren.inspect.blueTooth.jwm.fastble.exception;

/**
 * 蓝牙操作失败的原因（作为回调参数传递，不抛出）
 * code: GATT 状态码，或本层的负值代码
 */
public class BleException extends Exception {

    /**
     * Negative codes mark failures that BleManager detects itself rather than ones the system
     * reports.
     */
    public static final int CODE_TIMEOUT = -1;
    public static final int CODE_NOT_CONNECTED = -2;
    public static final int CODE_NOT_FOUND = -3;
    public static final int CODE_OPERATE_FAILED = -4;
    public static final int CODE_BLUETOOTH_OFF = -5;

    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }
}
