/*
 * Waits for the reply to deleting one fingerprint by number. Each package first passes the base
 * parseCmd, which stops the task after the first package, and then goes to FingerPrintCmdParser
 * with the caller's callback. This class sets no return value itself, so the result comes only
 * through that callback.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IClearSpecifiedFingerprintCallback;

import java.io.InputStream;

public class ClearSpecifiedNumFingerprintTask extends BaseTask{
    private static final String TAG = "ClearSpecifiedNumFingerprintTask";
    private IClearSpecifiedFingerprintCallback iClearSpecifiedFingerprintCallback;

    public ClearSpecifiedNumFingerprintTask(InputStream inputStream, IClearSpecifiedFingerprintCallback iClearSpecifiedFingerprintCallback) {
        super(inputStream);
        this.iClearSpecifiedFingerprintCallback = iClearSpecifiedFingerprintCallback;

    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, iClearSpecifiedFingerprintCallback);
    }

}
