/*
 * Waits for a reply with the count of enrolled fingerprints. The base parseCmd stops the task
 * after the first package. The count becomes the task's return value and is forwarded to the
 * caller's callback, which may be null. A module error sets the return value to -6 and forwards
 * the error with this task as its source.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IGetEnrollCountCallback;

import java.io.InputStream;

public class GetEnrollCountTask extends BaseTask {
    private static final String TAG = "GetEnrollCountTask";
    private IGetEnrollCountCallback iGetEnrollCountCallback;

    public GetEnrollCountTask(InputStream inputStream, IGetEnrollCountCallback iGetEnrollCountCallback) {
        super(inputStream);
        this.iGetEnrollCountCallback = iGetEnrollCountCallback;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, new IGetEnrollCountCallback() {
                    @Override
                    public void onReceivedFingerprintNum(int fingerprintNum) {
                    }

                    @Override
                    public void onException(BaseTask task, byte errCode) {
                        setReturnValue(-6);
                        if (iGetEnrollCountCallback != null) {
                            iGetEnrollCountCallback.onException(GetEnrollCountTask.this, errCode);
                        }
                    }

                    @Override
                    public void onSucceed(int count) {
                        setReturnValue(count);
                        if (iGetEnrollCountCallback != null) {
                            iGetEnrollCountCallback.onSucceed(count);
                        }
                    }
                }
        );
    }


}
