/*
 * Waits for a reply that carries a fingerprint number and makes that number the task's result. The
 * base parseCmd stops the task after the first package. The wrapper then stores the received
 * number as the return value and forwards it to the caller's callback, which may be null. A module
 * error sets the return value to -6 and forwards the error with this task as its source.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IReceicedEmptyIdCallback;

import java.io.InputStream;
import java.util.concurrent.Callable;

public class GetEmptyIdTask extends BaseTask implements Callable<Integer> {
    private static final String TAG = "GetEmptyIdTask";
    private IReceicedEmptyIdCallback iReceicedEmptyIdCallback;

    public GetEmptyIdTask(InputStream inputStream, IReceicedEmptyIdCallback iReceicedEmptyIdCallback) {
        super(inputStream);
        this.iReceicedEmptyIdCallback = iReceicedEmptyIdCallback;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, new IReceicedEmptyIdCallback() {
            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
                setReturnValue(fingerprintNum);
                setStop(true);
                // The caller's callback is optional; the number still reaches getReturnValue
                // without it.
                if (iReceicedEmptyIdCallback!=null){
                    iReceicedEmptyIdCallback.onReceivedFingerprintNum(fingerprintNum);
                }
            }

            @Override
            public void onException(BaseTask task, byte errCode) {
                setReturnValue(-6);
                if (iReceicedEmptyIdCallback!=null){
                    iReceicedEmptyIdCallback.onException(GetEmptyIdTask.this,errCode);
                }
            }
        });
    }

}
