/*
 * Reads one stored fingerprint template. parseCmd routes each frame through the inherited parser,
 * forwards size, data and number events to the caller, and stops the task with 0 when template
 * data arrives or with the exception code on failure. getReturnValue polls the response queue in
 * 50 ms steps and passes every frame, in arrival order, to execute until it reports completion.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.FingerprintManager;
import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ReadSpecifiedNumTemplateTask extends BaseTask {
    private static final String TAG = "GetFingerprintStatusTask";
    private IReadSpecifiedNumTemplateCallback iReadSpecifiedNumTemplateCallback;

    public ReadSpecifiedNumTemplateTask(InputStream inputStream, IReadSpecifiedNumTemplateCallback iReadSpecifiedNumTemplateCallback) {
        super(inputStream);
        this.iReadSpecifiedNumTemplateCallback = iReadSpecifiedNumTemplateCallback;
    }

    @Override
    protected void parseCmd(byte[] cmd) {
        fingerPrintCmdParser.parseCmd(cmd, new IReadSpecifiedNumTemplateCallback() {
            @Override
            public void onPrepareReceiveTemplateData(int dataSize) {
                iReadSpecifiedNumTemplateCallback.onPrepareReceiveTemplateData(dataSize);
            }

            @Override
            public void onReceiveTemplateDataSucceed(byte[] template) {
                // Stop flag and return value are set before the caller is notified, so a callback
                // that inspects the task already sees it finished.
                ReadSpecifiedNumTemplateTask.this.setStop(true);
                setReturnValue(0);
                iReadSpecifiedNumTemplateCallback.onReceiveTemplateDataSucceed(template);
            }

            @Override
            public void onException(BaseTask task, byte exceptionCode) {
                ReadSpecifiedNumTemplateTask.this.setStop(true);
                // The exception byte is sign-extended into the int return value.
                setReturnValue(exceptionCode);
                iReadSpecifiedNumTemplateCallback.onException(task, exceptionCode);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
                iReadSpecifiedNumTemplateCallback.onReceivedFingerprintNum(fingerprintNum);
            }
        });
    }

    @Override
    public int getReturnValue(LinkedBlockingDeque<byte[]> queue) {
        byte[] cmd = null;
        int index = 0;
        try {
            do {
                // Unlike IdentifyTask, frames are taken from the head and the queue is not
                // cleared, so multi-frame template data is processed in order.
                cmd = queue.poll(50L, TimeUnit.MILLISECONDS);
                if (cmd == null) {
                    index++;
                } else {
                    index = 0;
                }
                // More than 20 consecutive empty polls (21 × 50 ms ≈ 1.05 s without data) ends the
                // wait with -2, as does checkTask rejecting this task or isParsed being set.
                if (!(index <= 20 && FingerprintManager.getSingleton().checkTask(this) && !isParsed)) {
                    returnValue = -2;
                    break;
                }
            } while (!execute(cmd));
        } catch (Exception e) {
            returnValue = -3;
        }
        return returnValue;
    }
}
