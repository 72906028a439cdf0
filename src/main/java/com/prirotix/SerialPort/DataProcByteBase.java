/*
 * Base IDataProc receiver that buffers incoming bytes in an ArrayDeque of Byte, initial capacity
 * 1024, scanned by findCmdAndProc.
 */
package com.prirotix.SerialPort;

import java.util.ArrayDeque;

public abstract class DataProcByteBase implements IDataProc {
	protected ArrayDeque<Byte> mQueueByte = new ArrayDeque<Byte>(1024);
	public void onDataReceived(final byte[] incomingBuf){

	}

	public abstract boolean findCmdAndProc(ArrayDeque<Byte> tmpQueueByte);

	public void pollQueue(int TailIdx){

	}

}
