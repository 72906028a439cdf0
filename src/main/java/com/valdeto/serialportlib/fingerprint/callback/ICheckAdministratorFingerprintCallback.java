package com.valdeto.serialportlib.fingerprint.callback;

/**
 * Standalone callback: onException here takes a reason code, not a task and error byte.
 */
public interface ICheckAdministratorFingerprintCallback extends IQueryFingerprintCallback {


    /**
     * 当前处于注册管理员中
     * @param curCount 当前已注册管理员数量
     * @param needTime 还需要录入几次
     */
    void onFail(int curCount,int needTime);
}
