/*
 * Handles the device's reply to a template upload. The base parseCmd runs first, then the frame is
 * parsed with a callback whose outcome becomes the task's return value and is also forwarded to
 * the caller.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.ISendTemplateCallback;

import java.io.InputStream;

public class SendTemplateTask extends BaseTask {
    private static final String TAG = "SendTemplateTask";
    private ISendTemplateCallback iSendTemplateCallback;

    public SendTemplateTask(InputStream inputStream, ISendTemplateCallback iSendTemplateCallback) {
        super(inputStream);
        this.iSendTemplateCallback = iSendTemplateCallback;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        // Success returns the written template number and failure returns the raw exception code;
        // fingerprint-number events are ignored.
        fingerPrintCmdParser.parseCmd(cmd, new ISendTemplateCallback() {
            @Override
            public void onException(BaseTask task, byte exceptionCode) {
                setReturnValue(exceptionCode);
                iSendTemplateCallback.onException(task, exceptionCode);
            }

            @Override
            public void onWriteTemplateSucceed(int templateNo) {
                setReturnValue(templateNo);
                iSendTemplateCallback.onWriteTemplateSucceed(templateNo);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
            }
        });
    }
}
