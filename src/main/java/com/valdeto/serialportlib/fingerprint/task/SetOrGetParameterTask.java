/*
 * Handles the reply to a parameter set or get command and turns the parsed result into the task's
 * return value, with no caller callback involved.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.ISetOrGetSaftyLevelCallback;

import java.io.InputStream;

public class SetOrGetParameterTask extends BaseTask {
    private static final String TAG = "SetOrGetParameterTask";

    public SetOrGetParameterTask(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, new ISetOrGetSaftyLevelCallback() {

            @Override
            public void onException(BaseTask task, byte exceptionCode) {
                // Every exception becomes -10, so the specific code is not passed on; success
                // returns the parsed result instead.
                setReturnValue(-10);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
            }

            @Override
            public void onSucceed(int result) {
                setReturnValue(result);
            }
        });
    }
}
