/*
 * Drives an RFID reader through a callback-based SerialPort library. initRfidSerialPort opens the
 * port once and sends every received buffer to a single RfidCmdParser, which notifies registered
 * listeners of card numbers. The reader is switched on or off by writing a status to a sysfs path
 * through the "custservice" system service, called by reflection, then reading the status back to
 * confirm.
 */
package com.valdeto.serialportlib.rfid;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.prirotix.SerialPort.IDataProc;
import com.prirotix.SerialPort.SerialPort;
import com.valdeto.serialportlib.utils.LogTool;

import java.lang.reflect.Method;
import java.util.Arrays;

public class Rfid24Manager implements IRfidManager {
    static final String SERIAL_PORT_RFID = "/dev/ttyMT0";
    static final int BAUDRATE_RFID = 38400;
    SerialPort mSerialPort;
    /**
     * Created in initSerialPort, so a listener added before that call is ignored.
     */
    RfidCmdParser rfidCmdParser;

    private IDataProc mDataReceiver = new IDataProc() {
        @Override
        public void onDataReceived(final byte[] buffer) {
            if (buffer != null) {
                LogTool.d("接收到数据：" + Base64.encodeToString(Arrays.copyOf(buffer, buffer.length), Base64.DEFAULT));
                // The buffer length is passed on, and the parser keeps its framing state between
                // calls, so a frame split across buffers is still reassembled.
                rfidCmdParser.parseCmd(buffer, buffer.length);
            }
        }
    };

    public synchronized void initRfidSerialPort() {
        initSerialPort(SERIAL_PORT_RFID, BAUDRATE_RFID);
    }

    private void initSerialPort(String serialPort, int baudrate) {
        // Only the first call opens the port; calling it again while open keeps the existing
        // parser and its listeners.
        if (mSerialPort == null) {
            rfidCmdParser = new RfidCmdParser();
            mSerialPort = new SerialPort(serialPort, baudrate);
            mSerialPort.setDataReceiver(mDataReceiver);
            mSerialPort.open();
        }
    }

    public void addOnSerialNumberReceiveListener(OnSerialNumberReceiveListener onSerialNumberReceiveListener) {
        if (rfidCmdParser != null) {
            rfidCmdParser.addSerialNumberReceiveListener(onSerialNumberReceiveListener);
        }
    }

    /**
     * Returns 1 only when the read-back status is 0, otherwise -1, including when the reflective
     * read fails and yields -1.
     */
    public synchronized int closeRfid(Context context) {
        writeSysFileStatusInt(context, RFIDName, 0);
        int status = readSysFileStatusInt(context, RFIDName);
        if (status == 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns 1 only when the read-back status is 1, otherwise -1.
     */
    public synchronized int openRfid(Context context) {
        writeSysFileStatusInt(context, RFIDName, 1);
        int status = readSysFileStatusInt(context, RFIDName);
        if (status == 1) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * The parser is kept here, but the next initSerialPort creates a new one, so listeners must be
     * added again after reopening.
     */
    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * Any failure, such as a missing service or method, is swallowed, so callers detect it only
     * through the read-back.
     */
    private void writeSysFileStatusInt(Context context, String path, int status) {
        try {
            //获取实例
            Object custService = context.getSystemService("custservice");
            //通过反射获取所选方法
            Method method = Class.forName("android.app.CustServiceManager").getDeclaredMethod("writeSysFileStatusInt", String.class, int.class);
            method.setAccessible(true);
            if (method != null) {
                method.invoke(custService, path, status);
            } else {
                Toast.makeText(context.getApplicationContext(), "expand==null ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the status read, or -1 when any reflective step throws.
     */
    private int readSysFileStatusInt(Context context, String path) {
        int status = -1; // 读取失败时既不是上电(1)也不是下电(0)
        try {
            //获取实例
            Object custService = context.getSystemService("custservice");
            //通过反射获取所选方法
            Method method = Class.forName("android.app.CustServiceManager").getDeclaredMethod("readSysFileStatusInt", String.class);
            method.setAccessible(true);
            if (method != null) {
                // The Object returned by invoke is unboxed to int.
                status = (int) method.invoke(custService, path);
            } else {
                Toast.makeText(context.getApplicationContext(), "expand==null ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
        return status;
    }

    public static final String RFIDName = "/sys/devices/platform/cust_driver/driver/GPIO2_NAME";


}
