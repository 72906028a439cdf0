/*
 * Adds nothing; only the inherited fingerprint number and exception callbacks are used.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IReceicedEmptyIdCallback extends IReceivedDataCallback {
}
