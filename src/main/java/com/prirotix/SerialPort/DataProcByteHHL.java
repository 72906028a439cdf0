/*
 * Byte receiver set up by a minimum command length and two head bytes; subclasses implement
 * onReceiveByte, which takes one command as a byte array.
 */
package com.prirotix.SerialPort;

import java.util.ArrayDeque;

/**
 * Byte data processing for commands starting with a two-byte head.
 */
public abstract class DataProcByteHHL extends DataProcByteBase {
	private static final String TAG = "SerialPort-DPBHHL";
	private int mCmdMinLen = 10;
	/**
	 * (byte) 165 stores -91, bit pattern 0xA5; both head bytes default to it, and the minimum
	 * length defaults to 10.
	 */
	private byte mCmdHead0 = (byte) 165;
	private byte mCmdHead1 = (byte) 165;

	public DataProcByteHHL(int nCmdMinLen, byte nCmdHead0, byte nCmdHead1) {
		;
	}

	public boolean findCmdAndProc(ArrayDeque<Byte> tmpQueueByte) {
		return false;
	}

	public boolean isCheckRight(byte[] tmpBytes) {
		return true;
	}

	public abstract boolean onReceiveByte(byte[] newCmd);
}
