package com.valdeto.serialportlib.fingerprint.callback;

/**
 * Press count, lift prompt and a failure reason, without any task reference.
 */
public interface IQueryFingerprintCallback {

    /**
     * 获取到手指指纹
     * @param curCount 当前收集指纹次数
     */
    void onSucceed(int curCount);

    /**
     * 未抬手指
     */
    void onLeaveFingerTip();

    /**
     * 重录,没有检测到手指
     * @param reason 原因
     */
    void onException(int reason);

}
