/*
 * Waits for one status reply and makes the reported status the task's return value, or -6 on a
 * module error. The base parseCmd stops the task after that first package. No caller callback is
 * taken, so the result is available only through the return value.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IGetFingerprintStatusCallback;

import java.io.InputStream;

public class GetFingerprintStatusTask extends BaseTask {
    private static final String TAG = "GetFingerprintStatusTask";
    public GetFingerprintStatusTask(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, new IGetFingerprintStatusCallback() {
            @Override
            public void onSucceed(int status) {
                setReturnValue(status);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {

            }

            @Override
            public void onException(BaseTask task, byte errCode) {
                setReturnValue(-6); // 出错时不当作空闲编号(0)
            }
        });
    }

}
