/*
 * Declares an object queue built on a LinkedBlockingDeque, with fields for a QueueDone callback, a
 * consumer thread, a running flag, a per-item gap in milliseconds and a remaining count.
 * QueueDone.doQueueItem takes one Object item, and setQueueDone replaces the stored callback.
 */
package com.prirotix.SerialPort;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockingQueue {
	private static final String TAG = "SerialPort-BLOCK-QUEUE";

	public interface QueueDone {
		void doQueueItem(Object tmpObj);
	}

	private LinkedBlockingDeque<Object> mQueue = new LinkedBlockingDeque<Object>();

	private QueueDone mQueueDone = null;
	private boolean mIsRunning = true;
	private Thread mThreadConsumer = null;
	private int mEachItemDoneGapMS = 0;

	private int mTotalLeft=0;

	public BlockingQueue() {
	}

	public BlockingQueue(int maxSize) {
	}

	public BlockingQueue(int maxSize, QueueDone doSth) {

	}

	public void setQueueDone(QueueDone doSth) {
		this.mQueueDone = doSth;
	}

	private void startQueueItemDoneThread() {

	}

	public void deInit() {
	}

	public void put(Object tmpObj) throws InterruptedException {
	}

	class Consumer implements Runnable {
		@Override
		public void run() {

		}
	}
}
