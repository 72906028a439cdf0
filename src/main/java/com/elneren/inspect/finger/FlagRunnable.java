/*
 * Leaves run to subclasses and keeps a volatile flag, so a setFlag(false) from another thread is
 * seen at the running loop's next isFlag check without locking.
 */
package com.elneren.inspect.finger;

/**
 * 带标志位的任务，标志位为false时循环任务不再继续
 */
public abstract class FlagRunnable implements Runnable {

    private volatile boolean flag;

    public FlagRunnable(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
