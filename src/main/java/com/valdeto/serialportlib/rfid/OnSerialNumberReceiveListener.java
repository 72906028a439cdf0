/*
 * Receives each card serial number decoded from the RFID reader, as a string.
 */
package com.valdeto.serialportlib.rfid;

public interface OnSerialNumberReceiveListener {
    public void onSerialNumberReceive(String serialNumber);
}
