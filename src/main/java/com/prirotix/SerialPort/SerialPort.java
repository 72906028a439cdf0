/*
 * Wraps a native serial device: the constructors store path, baud rate and flags, and open() calls
 * native_open and native_cfg_port, then wraps the descriptor in streams. A ReadThread reads chunks
 * and passes copies to the IDataProc receiver. close() clears the open flag, interrupts and joins
 * the reader, then closes natively. The input stream polls available() every 10 ms while open, so
 * the reader can notice a close instead of staying blocked in a read.
 */
package com.prirotix.SerialPort;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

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

	static {
		// Runs when the class is first initialized; if the library cannot be loaded, the native
		// methods are unusable and loading fails with UnsatisfiedLinkError.
		System.loadLibrary("serial_port");
	}

	public SerialPort(File device, int baudrate, int flags) {
		mdevice = device;
		mBaudRate = baudrate;
		mflag = flags;
	}

	public SerialPort(String path, int baudrate) {
		this(new File(path), baudrate, 0);
	}

	public int getBaudRate() {
		return mBaudRate;
	}

	public boolean setBaudRate(String baudrate) {
		// A non-numeric string makes parseInt throw NumberFormatException before the int overload
		// is reached.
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
	private synchronized boolean open(int ms) {
		// Opening twice is harmless; open and close are synchronized on this object, so they
		// cannot interleave.
		if (_isOpen) {
			return true;
		}
		mFd = native_open(mdevice.getAbsolutePath(), mBaudRate, mflag);
		// On failure nothing is started and the port stays closed, so open may be retried.
		if (mFd == null) {
			Log.e(TAG, "native_open returns null: " + mdevice);
			return false;
		}
		native_cfg_port(mflag);
		// 读取前先查询可读字节数，关闭串口后读线程即可退出
		mFileInputStream = new FileInputStream(mFd) {
			@Override
			public int read(byte[] b) throws IOException {
				// While the port is open and no bytes are waiting, it sleeps 10 ms and checks
				// again; an interrupt becomes InterruptedIOException, which ReadThread treats as a
				// normal exit.
				while (_isOpen && available() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				// After close the stream reports end of data (-1), which makes ReadThread leave
				// its loop.
				return _isOpen ? super.read(b) : -1;
			}
		};
		mFileOutputStream = new FileOutputStream(mFd);
		// Must be set before the thread starts, otherwise the overridden read would return -1 at
		// once and the reader would exit.
		_isOpen = true;
		mReadThread = new ReadThread();
		mReadThread.start();
		return true;
	}

	public boolean isOpen(){
		return _isOpen;
	}

	/**
	 * close Serial Port
	 */
	public synchronized void close() {
		if (!_isOpen) {
			return;
		}
		// Clearing the flag first ends the polling loop in read, so the interrupt and the join of
		// up to 1000 ms can complete before the native handle is closed.
		_isOpen = false;
		mReadThread.interrupt();
		try {
			mReadThread.join(1000);
		} catch (InterruptedException e) {
			// Restores the caller's interrupt status that join consumed.
			Thread.currentThread().interrupt();
		}
		native_close();
		mReadThread = null;
		// After the fields are cleared, write logs that the port is not open.
		mFileInputStream = null;
		mFileOutputStream = null;
		mFd = null;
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
		// newCmds must be non-null; the whole array is written.
		write(newCmds, newCmds.length);
	}

	public void write(byte[] newCmds, int len) {
		// A local copy keeps a concurrent close, which nulls the field, from causing a
		// NullPointerException between the check and the write; len must not exceed the array
		// length.
		FileOutputStream out = mFileOutputStream;
		if (out == null) {
			Log.e(TAG, "write: port not open");
			return;
		}
		try {
			out.write(newCmds, 0, len);
			out.flush();
		} catch (IOException e) {
			// Write failures are logged, not thrown, so callers cannot tell that a write failed.
			Log.e(TAG, "write Exception...", e);
		}
	}

	/**
	 * Can be set before or after open; the reader checks it for each chunk and drops data while it
	 * is null.
	 */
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
					// Covers a close that ran before the reader's first pass.
					if (mFileInputStream == null){
						Log.i(TAG, "read Thread "+ tid+ " exit! inputStream null!");
						return;
					}
					// A new 1024-byte buffer each pass, trimmed by copyOf, so the receiver gets an
					// array of exactly the bytes read; reading 7 bytes yields a length-7 array.
					byte[] buffer = new byte[1024];
					size = mFileInputStream.read(buffer);
					if (size > 0) {
						if (mSerialPortDataReceiver != null) {
							mSerialPortDataReceiver.onDataReceived(Arrays.copyOf(buffer, size));
						}
						try {
							// A 50 ms pause after each chunk; an interrupt during it clears the
							// interrupt flag, but the next read returns -1 after close and ends
							// the loop.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							Log.i(TAG, "read Thread "+ tid+ " InterruptedException!");
						}
					} else {
						// nothing read: leave the loop
						break;
					}
				} catch (Throwable e) {
					// InterruptedIOException comes from an interrupt during the polling sleep,
					// which is the normal path out during close.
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
