/*
 * Handles the device's answer to a template-write request. After the base parseCmd, the frame is
 * parsed with one callback that sets the return value to 0 when the device is ready for template
 * data and to -6 on any exception.
 */
package com.valdeto.serialportlib.fingerprint.task;

import com.valdeto.serialportlib.fingerprint.callback.IWriteSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.utils.LogUtils;

import java.io.InputStream;

public class WriteTemplateTask extends BaseTask {
    private static final String TAG = "WriteTemplateTask";

    public WriteTemplateTask(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Created once per task and reused for every parsed frame.
     */
    private IWriteSpecifiedNumTemplateCallback callback = new IWriteSpecifiedNumTemplateCallback() {
        @Override
        public void onPrepareWriteTemplate() {
            LogUtils.e(TAG, "======onPrepareWriteTemplate=======");
            setReturnValue(0);
        }

        @Override
        public void onException(BaseTask task, byte exceptionCode) {
            setReturnValue(-6);
        }

        @Override
        public void onReceivedFingerprintNum(int fingerprintNum) {
        }
    };

    @Override
    protected void parseCmd(byte[] cmd) {
        super.parseCmd(cmd);
        fingerPrintCmdParser.parseCmd(cmd, callback);
    }
}
