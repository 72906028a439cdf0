/*
 * Line-oriented variant of the byte receiver; subclasses implement onReceiveLine, which takes one
 * line of received data as a String.
 */
package com.prirotix.SerialPort;

import java.util.ArrayDeque;

/**
 * Read / processing of data line 
 *
 */
public abstract class DataProcLine extends DataProcByteBase {
	private static final String TAG ="SerialPort-DPL";
	
	public boolean findCmdAndProc(ArrayDeque<Byte> tmpQueueByte){
		return false;
	}
	
	public abstract boolean onReceiveLine(String newline);
	

}
