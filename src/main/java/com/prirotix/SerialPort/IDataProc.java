package com.prirotix.SerialPort;

/**
 *  @Desc    SerialPort Receive DataDeal Interface
 *
 */
public interface IDataProc {

	/**
	 * Serial receive callback
	 *
	 * @param newCmd
	 */
	public void onDataReceived(final byte[] newCmd);

}
