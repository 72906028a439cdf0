/*
 * Announces the size of the template data to expect and delivers the received template bytes, plus
 * the inherited callbacks.
 */
package com.valdeto.serialportlib.fingerprint.callback;

public interface IReadSpecifiedNumTemplateCallback extends IReceivedDataCallback {
    /**
     * 接收到了模板数据
     */
    void onReceiveTemplateDataSucceed(byte[] buffer);

    /**
     * 准备接收模板数据
     */
    void onPrepareReceiveTemplateData(int size);
}
