/*
 * Handle to a running module command that reports whether it was closed.
 */
package com.valdeto.serialportlib.fingerprint;

public interface ITask{
    boolean isClose();
}
