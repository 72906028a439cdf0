/*
 * Waits for the reply to clearing all fingerprints. Each package goes through the base parseCmd,
 * which stops the task after the first one, and then to FingerPrintCmdParser with the caller's
 * callback. This class sets no return value itself.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IClearAllFingerprintCallback;

import java.io.InputStream;

public class ClearAllFingerprintTask extends BaseTask {
    private static final String TAG = "ClearAllFingerprintTask";
    private IClearAllFingerprintCallback iClearAllFingerprintCallback;

    public ClearAllFingerprintTask(InputStream inputStream, IClearAllFingerprintCallback iClearAllFingerprintCallback) {
        super(inputStream);
        this.iClearAllFingerprintCallback = iClearAllFingerprintCallback;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, iClearAllFingerprintCallback);
    }

}
