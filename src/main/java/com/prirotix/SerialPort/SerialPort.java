package com.prirotix.SerialPort;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {

	private static final String TAG = "SerialPort";
	private File mdevice = null;
	private int mBaudRate = 9600;
	private int mflag = 0;
	private boolean _isOpen = false;
	private native FileDescriptor native_open(String path, int baudrate, int flags);
	private native int native_cfg_port(int flags);
	private native void native_close();

	private ReadThread mReadThread = null;
	IDataProc mSerialPortDataReceiver = null;

	public static final int O_NONBLOCK = 0x4000; // 此模式下打开文件后如果无法发送则立刻反回而不等待
	private FileDescriptor mFd = null;
	private FileInputStream mFileInputStream = null;
	private FileOutputStream mFileOutputStream = null;

	public SerialPort(File device, int baudrate, int flags) {
		;
	}

	public SerialPort(String path, int baudrate) {
	}

	public int getBaudRate() {
		return mBaudRate;
	}

	public boolean setBaudRate(String baudrate) {
		return this.setBaudRate(Integer.parseInt(baudrate));
	}

	/**
	 *  Open controlAdmin port
	 *
	 * @return
	 */
	public boolean open() {
		return this.open(0);
	}

	/**
	 * open controlAdmin port
	 *
	 * @param ms [Read data Sleep times]
	 * @return
	 */
	private boolean open(int ms) {
		return true;
	}

	public boolean isOpen(){
		return _isOpen;
	}

	/**
	 * close Serial Port
	 */
	public void close() {
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public boolean setBaudRate(int baudrate) {
		return true;
	}

	public void write(byte[] newCmds) {
	}

	public void write(byte[] newCmds, int len) {

	}

	public void setDataReceiver(IDataProc tmpCallback) {
		mSerialPortDataReceiver = tmpCallback;
	}

	private class ReadThread extends Thread {

		private long tid = 0;
		@Override
		public void run() {
			super.run();

			tid = this.getId();

			Log.i(TAG, "read Thread "+ tid+ " created!");

			while (!isInterrupted()) {
				int size;
				try {
					if (mFileInputStream == null){
						Log.i(TAG, "read Thread "+ tid+ " exit! inputStream null!");
						return;
					}
					byte[] buffer = new byte[1024];
					size = mFileInputStream.read(buffer);
					if (size > 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							Log.i(TAG, "read Thread "+ tid+ " InterruptedException!");
						}
					} else {
						// nothing read: leave the loop
						break;
					}
				} catch (Throwable e) {
					if (e instanceof InterruptedIOException) {
						Log.i(TAG, "read Thread "+ tid+ " exit!--InterruptedIOException");
					} else {
						Log.e(TAG, "read Exception...", e);
						Log.i(TAG, "read Thread "+ tid+ " exit!");
					}
					return;
				}
			}
			Log.i(TAG, "read Thread "+ tid+ " exit!");
		}
	}

}
