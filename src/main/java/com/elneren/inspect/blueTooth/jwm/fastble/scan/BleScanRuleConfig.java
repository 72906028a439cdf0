/*
 * Scan and connect settings, set only through Builder: the scan duration in milliseconds and the
 * autoConnect flag that BleManager passes to connectGatt.
 */
package com.elneren.inspect.blueTooth.jwm.fastble.scan;

/**
 * 扫描规则：扫描时长，扫描到的设备连接时是否自动连接(connectGatt 的 autoConnect)
 */
public class BleScanRuleConfig {

    /**
     * Ten seconds, used when setScanTimeOut is never called.
     */
    public static final long DEFAULT_SCAN_TIME = 10000;

    private boolean autoConnect = false;
    private long scanTimeOut = DEFAULT_SCAN_TIME;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private boolean autoConnect = false;
        private long scanTimeOut = DEFAULT_SCAN_TIME;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /**
         * @param scanTimeOut 扫描时长(毫秒)，不大于0时一直扫描直到取消
         */
        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        /**
         * Each build returns a new config copied from the builder, so later changes to the builder
         * leave configs already built unchanged.
         */
        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
