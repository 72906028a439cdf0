/*
 * Drives an RFID reader through a serial device opened with android_serialport_api.
 * initRfidSerialPort opens the port once and starts an RfidDataReadThread that parses incoming
 * bytes; later calls only re-enable the reader by writing to a device node. openRfid and closeRfid
 * toggle that node. closeSerialPort stops the reader thread, disables the node, and closes the
 * streams and the port. Listeners live in the reader thread, so they can be added only while the
 * port is open, and they are dropped whenever that thread is stopped.
 */
package com.valdeto.serialportlib.rfid;

import android.content.Context;

import android_serialport_api.SerialPort;

import com.valdeto.serialportlib.Constants;
import com.valdeto.serialportlib.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Rfid22Manager implements IRfidManager {
    private static final String TAG = "FingerprintManager";
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private RfidDataReadThread mRfidDataReadThread;

    /**
     * Synchronized with the open, close and teardown methods so that port setup and teardown do
     * not interleave.
     */
    public synchronized void initRfidSerialPort() {
        initSerialPort(Constants.SERIAL_PORT_RFID, Constants.BAUDRATE_RFID);
    }

    private void initSerialPort(String device, int baudRate) {
        // Only the first call after construction or after closeSerialPort opens the port; later
        // calls just enable the reader node.
        if (mSerialPort == null) {
            try {
                mSerialPort = new SerialPort(new File(device), baudRate, 0);
                if (mSerialPort != null) {
                    LogUtils.e(TAG, "Create Serial Port -> \nUART :" + device + "\nBaudrate: " + baudRate);
                    mInputStream = mSerialPort.getInputStream();
                    mOutputStream = mSerialPort.getOutputStream();
                    // Stops any leftover reader thread before a new one takes over the stream;
                    // setStop also clears that thread's listeners, so they must be registered
                    // again.
                    if (mRfidDataReadThread != null) {
                        mRfidDataReadThread.setStop(true);
                    }
                    mRfidDataReadThread = new RfidDataReadThread(mInputStream);
                    mRfidDataReadThread.start();
                    LogUtils.e(TAG, "串口已打开");
                    Thread.sleep(100L);
                } else {
                    LogUtils.e(TAG, "串口打开失败");
                }
            } catch (SecurityException e) {
                // Failures are only printed; if the SerialPort constructor throws, mSerialPort
                // stays null, so the next init call tries again.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            writeValueToNode(Constants.NODE_RFID, Constants.ENNALBE_IO);
        }
    }

    /**
     * Returns 0 once the value has been written and the writer closed, or -1 on any IOException;
     * closeRfid and openRfid pass this result back unchanged.
     */
    private int writeValueToNode(String path, String value) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(value);
            writer.close();
            LogUtils.e(TAG, "writeValueToNode:" + path + ">:" + value);
            return 0;
        } catch (IOException ioe) {
            LogUtils.e(TAG, "writeValueToNode Exception!");
            LogUtils.e(TAG, ioe.getMessage());
            ioe.printStackTrace();
            return -1;
        }
    }

    /**
     * The result is 0 or -1 from writeValueToNode, unlike Rfid24Manager, which returns 1 on
     * success.
     */
    public synchronized int closeRfid(Context context) {
        int ret = writeValueToNode(Constants.NODE_RFID, Constants.DISABLE_IO);
        return ret;
    }

    public synchronized int openRfid(Context context) {
        int ret = writeValueToNode(Constants.NODE_RFID, Constants.ENNALBE_IO);
        return ret;
    }

    /**
     * The stop flag is set before the stream is closed, so the reader loop exits when its blocked
     * read returns instead of reading again.
     */
    public synchronized void closeSerialPort() {
        if (mRfidDataReadThread != null) {
            mRfidDataReadThread.setStop(true);
            mRfidDataReadThread = null;
        }
        writeValueToNode(Constants.NODE_RFID, Constants.DISABLE_IO);
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the port is not open yet, because the listener list belongs to the reader
     * thread.
     */
    public void addOnSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        if (mRfidDataReadThread != null) {
            mRfidDataReadThread.addOnSerialNumberReceiveListener(onSerialNumberReceiveListener);
        }
    }

    public void removeOnSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        if (mRfidDataReadThread != null) {
            mRfidDataReadThread.removeSerialNumberReceiveListener(onSerialNumberReceiveListener);
        }
    }

    /**
     * These accessors return null before init and after closeSerialPort.
     */
    public SerialPort getmSerialPort() {
        return mSerialPort;
    }

    public InputStream getmInputStream() {
        return mInputStream;
    }

    public OutputStream getmOutputStream() {
        return mOutputStream;
    }
}
