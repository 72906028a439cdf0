/*
 * Keeps one shared RFID manager that chooses a reader implementation by Android version and
 * forwards each call to it. initRfidSerialPort must run first; until then the delegate is null, so
 * listener registration and closeSerialPort do nothing and openRfid and closeRfid return -1.
 */
package com.valdeto.serialportlib.rfid;

import android.content.Context;
import android.os.Build;

public class RfidManager implements IRfidManager {


    static RfidManager rfidManager;

    /**
     * 将 RfidManager 作为单例
     *
     * @return RfidManager的单例
     */
    public static RfidManager getSingleton() {
        // Checked again under the lock so two threads racing on the first call still create only
        // one instance.
        if (rfidManager == null) {
            synchronized (RfidManager.class) {
                if (rfidManager == null) {
                    rfidManager = new RfidManager();
                }
            }
        }
        return rfidManager;
    }


    IRfidManager mIRfidManager;

    private RfidManager() {

    }

    @Override
    public synchronized void initRfidSerialPort() {
        closeSerialPort(); // 旧串口不关闭会与新串口争读同一串口数据
        // API 24 and above get Rfid24Manager; older devices get Rfid22Manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mIRfidManager = new Rfid24Manager();
        } else {
            mIRfidManager = new Rfid22Manager();
        }
        mIRfidManager.initRfidSerialPort();
    }

    @Override
    public void addOnSerialNumberReceiveListener(OnSerialNumberReceiveListener listener) {
        // Read into a local so a concurrent re-initialisation cannot swap the field between the
        // null check and the call.
        IRfidManager mIRfidManager = this.mIRfidManager;
        if (mIRfidManager != null) {
            mIRfidManager.addOnSerialNumberReceiveListener(listener);
        }
    }

    @Override
    public int closeRfid(Context context) {
        IRfidManager mIRfidManager = this.mIRfidManager;
        if (mIRfidManager != null) {
            return mIRfidManager.closeRfid(context);
        }
        return -1;
    }

    @Override
    public int openRfid(Context context) {
        IRfidManager mIRfidManager = this.mIRfidManager;
        if (mIRfidManager != null) {
            return mIRfidManager.openRfid(context);
        }
        return -1;
    }

    @Override
    public void closeSerialPort() {
        IRfidManager mIRfidManager = this.mIRfidManager;
        if (mIRfidManager != null) {
            mIRfidManager.closeSerialPort();
        }
    }
}
