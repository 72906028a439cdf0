package com.valdeto.serialportlib.fingerprint.callback;

import com.valdeto.serialportlib.fingerprint.task.BaseTask;

/**
 * Base of the task callbacks; onException can arrive while the task keeps running.
 */
public interface IReceivedDataCallback {

    /**
     *
     * @param fingerprintNum 指纹序号
     */
    void onReceivedFingerprintNum(int fingerprintNum);

    /**
     * 任务中出现异常,根据{@code task.isClose()}判断任务是否已经结束
     * @param task 任务
     * @param errCode ErrorCode
     */
    void onException(BaseTask task,byte errCode);

}
