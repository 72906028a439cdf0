/*
 * Carries the outcome of a fingerprint operation: a numeric code and a message, plus an optional
 * fingerprint number and an optional fingerprint code string. It is built through overloaded
 * constructors or the setters.
 */
package com.elneren.inspect.entity;

/**
 * JT和非JT指纹实体类
 */
public class FingerEntity {

    private int code;
    private String message;
    private int fingerPrintNum;
    private String fpCode;

    public FingerEntity() {
    }

    /**
     * Leaves fingerPrintNum at 0 and fpCode null, so callers cannot tell an unset number from
     * fingerprint number 0.
     */
    public FingerEntity(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public FingerEntity(int code, String message, int fingerPrintNum) {
        super();
        this.code = code;
        this.message = message;
        this.fingerPrintNum = fingerPrintNum;
    }

    /**
     * This is the only constructor that sets fpCode. Its String comes before the int, so swapping
     * overloads means reordering arguments.
     */
    public FingerEntity(int code, String message, String fpCode, int fingerPrintNum) {
        super();
        this.code = code;
        this.message = message;
        this.fpCode = fpCode;
        this.fingerPrintNum = fingerPrintNum;
    }

    public int getFingerPrintNum() {
        return fingerPrintNum;
    }

    public void setFingerPrintNum(int fingerPrintNum) {
        this.fingerPrintNum = fingerPrintNum;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFpCode() {
        return fpCode;
    }

    public void setFpCode(String fpCode) {
        this.fpCode = fpCode;
    }

}
