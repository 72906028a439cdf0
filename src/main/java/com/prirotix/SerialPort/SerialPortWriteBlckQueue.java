/*
 * Holds a SerialPort and a BlockingQueue; its constructor takes a per-item gap in milliseconds and
 * the port.
 */
package com.prirotix.SerialPort;

public class SerialPortWriteBlckQueue {

	private SerialPort mSp = null;
	private BlockingQueue mSendQueue;

	public SerialPortWriteBlckQueue(int eachItemDoneGapMS, SerialPort sp) {
	}

	public void Write(byte[] newCmd){
	}

	public void deInit(){
	}

}
