/*
 * Common contract for RFID readers: set up the serial port, switch the reader on or off, close the
 * port and register card-number listeners.
 */
package com.valdeto.serialportlib.rfid;

import android.content.Context;

public interface IRfidManager {
    public void initRfidSerialPort();
    public int closeRfid(Context context);
    public int openRfid(Context context);
    public void closeSerialPort();
    public void addOnSerialNumberReceiveListener(OnSerialNumberReceiveListener listener);
}
