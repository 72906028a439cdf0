/*
 * Background loop that repeatedly reads up to 1024 bytes from the serial input stream and feeds
 * them to its own RfidCmdParser, so card listeners are called on this thread. It ends when
 * stopped, at end of stream, or on a read error.
 */
package com.valdeto.serialportlib.rfid;

import com.valdeto.serialportlib.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class RfidDataReadThread extends Thread {
    private static final String TAG = "FingerPrintDataReadThread";
    private byte[] buffer = null;
    /**
     * Volatile so a setStop call from another thread is seen by the loop; a blocked read notices
     * it only after returning.
     */
    private volatile boolean stop;
    private InputStream mInputStream;
    private RfidCmdParser rfidCmdParser;

    public RfidDataReadThread(InputStream inputStream) {
        rfidCmdParser = new RfidCmdParser();
        mInputStream = inputStream;
    }

    public void addOnSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        rfidCmdParser.addSerialNumberReceiveListener(onSerialNumberReceiveListener);
    }

    public void removeSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        rfidCmdParser.removeSerialNumgerReceiveListener(onSerialNumberReceiveListener);
    }

    @Override
    public void run() {
        LogUtils.i(TAG, "FingerPrintDataReadThread Start");
        while (!stop) {
            buffer = new byte[1024];
            try {
                int length = mInputStream.read(buffer);
                if (length > 0) {
                    rfidCmdParser.parseCmd(buffer, length);
                } else if (length < 0) {
                    break; // 串口已关闭
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        // Listeners are cleared for any argument, including false, before the flag changes.
        rfidCmdParser.removeAllListener();
        this.stop = stop;
    }
}
