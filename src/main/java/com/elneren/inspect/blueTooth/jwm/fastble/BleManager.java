/*
 * Wraps Android BLE behind one shared instance. scan() sends devices to a BleScanCallback until
 * cancelScan or a timeout, with each MAC reported once. connect() builds a per-device Connection
 * that retries and times out until services are discovered, and write and notify then run on that
 * Connection's BluetoothGatt with one pending operation per characteristic. System callbacks are
 * reposted through mainHandler, and the manager's maps and flags are read and changed there.
 * Callbacks from a scan that has ended, or from a gatt that was replaced or closed, are recognised
 * by object identity and dropped.
 */
package com.elneren.inspect.blueTooth.jwm.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleGattCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleNotifyCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleScanCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleWriteCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.data.BleDevice;
import com.elneren.inspect.blueTooth.jwm.fastble.exception.BleException;
import com.elneren.inspect.blueTooth.jwm.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE 层：扫描、连接、写、通知，基于系统 BluetoothAdapter / BluetoothLeScanner / BluetoothGatt。
 * 系统回调可能来自任意线程，这里统一转到主线程后再回调调用方。
 */
public class BleManager {

    private static final String TAG = "BleManager";
    /**
     * The standard Client Characteristic Configuration descriptor; notify writes an enable value
     * into it so the peripheral starts sending notifications or indications.
     */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    /**
     * Scan results, GATT callbacks, timeouts and retries are all posted here, so they run one at a
     * time on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only as the context argument of connectGatt; it is set by init.
     */
    private Application context;
    private boolean logEnabled;
    /**
     * Extra attempts after a failed first one; the default 0 means a single attempt (worked
     * example at failAttempt).
     */
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    /**
     * Per-attempt limit in milliseconds, counted from connectGatt until services are discovered;
     * each retry starts it again.
     */
    private long connectOverTime = 10000;
    /**
     * Milliseconds that a write or a notify enable waits for its GATT callback before reporting
     * CODE_TIMEOUT.
     */
    private int operateTimeout = 5000;
    /**
     * Read at each scan for the duration and at each connect for autoConnect, so initScanRule only
     * affects later calls.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();

    private BluetoothLeScanner scanner;
    /**
     * Non-null from scan() until cancelScan, which makes it the "is scanning" flag; it also
     * identifies the scan, so results posted by an earlier scan can be told apart.
     */
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    /**
     * One entry per MAC for the current scan; it is cleared when a scan starts, not when one ends.
     */
    private final List<BleDevice> scanResultList = new ArrayList<>();
    /**
     * The same runnable instance is posted for every scan and removed in cancelScan, so a
     * cancelled scan's timer cannot end the next scan.
     */
    private final Runnable scanTimeoutRunnable = this::cancelScan;

    /**
     * Keyed by device MAC; it holds both attempts in progress and established connections, at most
     * one per device.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    private BleManager() {
    }

    /**
     * 可重复调用
     */
    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /**
     * @param count          连接失败后的重试次数
     * @param intervalMillis 每次重试前等待的时间
     */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        // Negative arguments are clamped to 0, so a negative count gives a single attempt and a
        // negative interval retries at once.
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(intervalMillis, 0);
        return this;
    }

    /**
     * 单次连接（直到发现服务）的超时时间
     */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * 写数据、打开通知的超时时间
     */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter enabledAdapter() {
        // Either no Bluetooth hardware or a disabled adapter gives null, and callers treat null as
        // "bluetooth off".
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    // ---------------------------------------------------------------- 扫描

    public void scan(BleScanCallback callback) {
        // When Bluetooth is off or a scan is already running, the caller gets onScanStarted(false)
        // and no other scan callbacks.
        BluetoothAdapter adapter = enabledAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null || scanCallback != null) {
            log("scan not started: " + (leScanner == null ? "bluetooth off" : "already scanning"));
            callback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        bleScanCallback = callback;
        // The previous scan's results are dropped only here, at the start of a new scan.
        scanResultList.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The callback object passes itself along, so onDeviceFound can tell whether its
                // scan is still the current one.
                mainHandler.post(() -> onDeviceFound(this, result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results go through the single-result path one at a time.
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                mainHandler.post(() -> {
                    // Only cancels if this is still the running scan; a failure from a scan that
                    // was already cancelled is ignored.
                    if (scanCallback == this) {
                        cancelScan();
                    }
                });
            }
        };
        // onScanStarted(true) is reported before startScan is issued.
        callback.onScanStarted(true);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Null filters, so every advertising device is reported, in low-latency mode.
        scanner.startScan(null, settings, scanCallback);
        // A duration of 0 or less leaves the scan running until cancelScan; with the default
        // 10000, cancelScan runs after 10 s.
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeoutRunnable, scanRuleConfig.getScanTimeOut());
        }
    }

    private void onDeviceFound(ScanCallback from, ScanResult result) {
        // Results posted before cancelScan can still arrive afterwards, as can results from an
        // earlier scan; both are dropped here.
        if (from != scanCallback) {
            return;
        }
        // The advertised name is preferred, then the name the system holds for the device; either
        // can be null.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            name = result.getDevice().getName();
        }
        BleDevice bleDevice = new BleDevice(result.getDevice(), name);
        // onLeScan fires for every advertisement, repeats included, while onScanning fires the
        // first time a MAC appears. For example, three adverts from one MAC give three onLeScan
        // calls, one onScanning call and one list entry.
        bleScanCallback.onLeScan(bleDevice);
        for (BleDevice d : scanResultList) {
            if (d.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        log("found " + name + " " + bleDevice.getMac());
        scanResultList.add(bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    /**
     * 结束扫描（未在扫描时无操作），回调 onScanFinished
     */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        // The timer is removed first, so a pending timeout cannot fire after this call.
        mainHandler.removeCallbacks(scanTimeoutRunnable);
        // stopScan is only called while the adapter is enabled; the scan fields are cleared either
        // way.
        if (enabledAdapter() != null) {
            scanner.stopScan(scanCallback);
        }
        // The callback is saved before the fields are cleared. Clearing them marks the scan
        // inactive, so a scan() call from inside onScanFinished is accepted.
        BleScanCallback callback = bleScanCallback;
        scanCallback = null;
        bleScanCallback = null;
        scanner = null;
        // The caller gets a copy, so the next scan's clear does not empty the list it holds.
        callback.onScanFinished(new ArrayList<>(scanResultList));
    }

    // ---------------------------------------------------------------- 连接

    public boolean isConnected(BleDevice bleDevice) {
        // True only after the device's Connection has discovered services; an attempt still in
        // progress gives false.
        return bleDevice != null && connected(bleDevice) != null;
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // onStartConnect is reported even when the attempt then fails at once because Bluetooth is
        // off.
        callback.onStartConnect();
        // An earlier Connection for the same MAC is closed without any callback to its owner,
        // which keeps one Connection per device.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        if (enabledAdapter() == null) {
            callback.onConnectFail(bleDevice, new BleException(BleException.CODE_BLUETOOTH_OFF, "bluetooth off"));
            return;
        }
        // autoConnect is taken from the scan rule as it stands at this call.
        Connection c = new Connection(bleDevice, callback, scanRuleConfig.isAutoConnect());
        connections.put(bleDevice.getMac(), c);
        c.attempt();
    }

    private Connection connected(BleDevice bleDevice) {
        Connection c = connections.get(bleDevice.getMac());
        return c != null && c.connected ? c : null;
    }

    private BluetoothGattCharacteristic findCharacteristic(Connection c, String serviceUuid, String characteristicUuid) {
        // UUID.fromString throws IllegalArgumentException for a malformed string; a missing
        // service or characteristic gives null.
        BluetoothGattService service = c.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * 一次写入一包；同一特征上一包未完成时失败
     */
    @SuppressWarnings("deprecation")
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection c = connected(bleDevice);
        if (c == null) {
            callback.onWriteFailure(new BleException(BleException.CODE_NOT_CONNECTED, "not connected"));
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(c, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(BleException.CODE_NOT_FOUND, "characteristic not found"));
            return;
        }
        // Pending writes are keyed by characteristic UUID, so each characteristic allows one write
        // in flight while other characteristics can proceed.
        UUID key = characteristic.getUuid();
        if (c.writes.containsKey(key)) {
            callback.onWriteFailure(new BleException(BleException.CODE_OPERATE_FAILED, "previous write not finished"));
            return;
        }
        characteristic.setValue(data);
        // A false return means the request was not queued; nothing has been recorded, so the
        // caller can retry at once.
        if (!c.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailure(new BleException(BleException.CODE_OPERATE_FAILED, "writeCharacteristic failed"));
            return;
        }
        // The timeout removes the op before reporting, so a late onCharacteristicWrite finds
        // nothing and is ignored.
        WriteOp op = new WriteOp(data, callback, () -> {
            c.writes.remove(key);
            callback.onWriteFailure(new BleException(BleException.CODE_TIMEOUT, "write timeout"));
        });
        // The op is registered after writeCharacteristic. The completion is posted to the main
        // thread, so when write itself runs on the main thread the op is in place before the
        // completion looks it up.
        c.writes.put(key, op);
        mainHandler.postDelayed(op.timeout, operateTimeout);
    }

    /**
     * 打开特征的通知并写 0x2902 描述符；之后收到的通知交给 callback
     */
    @SuppressWarnings("deprecation")
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection c = connected(bleDevice);
        if (c == null) {
            callback.onNotifyFailure(new BleException(BleException.CODE_NOT_CONNECTED, "not connected"));
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(c, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (descriptor == null) {
            callback.onNotifyFailure(new BleException(BleException.CODE_NOT_FOUND, "characteristic or its 2902 descriptor not found"));
            return;
        }
        UUID key = characteristic.getUuid();
        // Clears any earlier registration or pending enable for this characteristic, and its
        // timer, before enabling again.
        c.endNotify(key);
        // Turns on delivery inside the system; the peripheral side is switched on by the
        // descriptor write below.
        if (!c.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(BleException.CODE_OPERATE_FAILED, "setCharacteristicNotification failed"));
            return;
        }
        // Indication is used only when the characteristic offers indicate but not notify. A
        // characteristic with both gets the notification value; one with only indicate gets the
        // indication value.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The callback and its timeout are registered before writeDescriptor, so onDescriptorWrite
        // and any early notification can find them.
        c.notifies.put(key, callback);
        Runnable timeout = () -> {
            c.endNotify(key);
            callback.onNotifyFailure(new BleException(BleException.CODE_TIMEOUT, "notify timeout"));
        };
        c.pendingNotifies.put(key, timeout);
        // If the descriptor write is refused, both registrations are undone before reporting
        // failure.
        if (!c.gatt.writeDescriptor(descriptor)) {
            c.endNotify(key);
            callback.onNotifyFailure(new BleException(BleException.CODE_OPERATE_FAILED, "writeDescriptor failed"));
            return;
        }
        mainHandler.postDelayed(timeout, operateTimeout);
    }

    /**
     * 主动断开所有连接（已连接的回调 onDisConnected(true, ...)，连接中的直接放弃）
     */
    public void disconnectAllDevice() {
        // The map is emptied before the loop. Connections that a callback adds from onDisConnected
        // are not in the snapshot, so this loop does not close them.
        List<Connection> all = new ArrayList<>(connections.values());
        connections.clear();
        for (Connection c : all) {
            // gatt and connected are read before close(), which nulls gatt and clears connected.
            BluetoothGatt gatt = c.gatt;
            boolean wasConnected = c.connected;
            c.close();
            if (wasConnected) {
                c.callback.onDisConnected(true, c.device, gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * 停止扫描、断开所有连接；之后仍可重新扫描、连接
     */
    public void destroy() {
        // Each step does nothing when there is no scan or connection, so destroy can be called
        // repeatedly.
        cancelScan();
        disconnectAllDevice();
    }

    /**
     * 一次未完成的写
     */
    private static class WriteOp {
        /**
         * The data is kept so it can be handed back in onWriteSuccess; the timeout instance is
         * what endWrite cancels.
         */
        final byte[] data;
        final BleWriteCallback callback;
        final Runnable timeout;

        WriteOp(byte[] data, BleWriteCallback callback, Runnable timeout) {
            this.data = data;
            this.callback = callback;
            this.timeout = timeout;
        }
    }

    /**
     * 一个设备的连接：重试、超时、未完成的写/通知；系统的 GATT 回调转到主线程处理
     */
    private class Connection extends BluetoothGattCallback {

        final BleDevice device;
        final BleGattCallback callback;
        final boolean autoConnect;
        BluetoothGatt gatt;
        boolean connected;
        /**
         * Set once by close; after that, onMain drops every system callback for this Connection.
         */
        boolean closed;
        /**
         * Retries already scheduled, compared against reConnectCount in failAttempt.
         */
        int retries;
        /**
         * At most one pending write per characteristic UUID.
         */
        final Map<UUID, WriteOp> writes = new HashMap<>();
        /**
         * Timers for descriptor writes still waiting for onDescriptorWrite.
         */
        final Map<UUID, Runnable> pendingNotifies = new HashMap<>();
        /**
         * Receivers of notification data; an entry stays after a successful enable until endNotify
         * or close.
         */
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        /**
         * The same instance is posted and removed, so close can cancel a scheduled retry.
         */
        final Runnable attemptRunnable = this::attempt;
        /**
         * One runnable is shared by every attempt; failAttempt removes it before a retry posts it
         * again.
         */
        final Runnable connectTimeout = () -> failAttempt(new BleException(BleException.CODE_TIMEOUT, "connect timeout"));

        Connection(BleDevice device, BleGattCallback callback, boolean autoConnect) {
            this.device = device;
            this.callback = callback;
            this.autoConnect = autoConnect;
        }

        void attempt() {
            log("connect " + device.getMac() + " attempt " + (retries + 1));
            // This Connection is passed as the system callback. The new gatt replaces the field,
            // so callbacks from earlier gatt objects become stale for onMain.
            gatt = device.getDevice().connectGatt(context, autoConnect, this);
            if (gatt == null) {
                failAttempt(new BleException(BleException.CODE_OPERATE_FAILED, "connectGatt failed"));
                return;
            }
            // The timer starts for each attempt, including retries.
            mainHandler.postDelayed(connectTimeout, connectOverTime);
        }

        /**
         * Example with reConnectCount 2 and interval 5000: the first failure sets retries to 1 and
         * retries after 5 s, and the second sets it to 2. On the third failure the Connection
         * closes, leaves the map and reports onConnectFail, making three attempts in all.
         */
        void failAttempt(BleException e) {
            mainHandler.removeCallbacks(connectTimeout);
            // The failed gatt is closed before any retry, so the next connectGatt starts fresh and
            // the old gatt's callbacks are filtered out.
            closeGatt();
            if (retries < reConnectCount) {
                retries++;
                mainHandler.postDelayed(attemptRunnable, reConnectInterval);
                return;
            }
            log("connect fail " + device.getMac() + ": " + e.getMessage());
            close();
            connections.remove(device.getMac());
            callback.onConnectFail(device, e);
        }

        void closeGatt() {
            if (gatt != null) {
                // The field is cleared before disconnect and close, so onMain treats any later
                // callbacks from g as stale.
                BluetoothGatt g = gatt;
                gatt = null;
                g.disconnect();
                g.close();
            }
        }

        void endWrite(UUID key) {
            // A key with no pending write does nothing.
            WriteOp op = writes.remove(key);
            if (op != null) {
                mainHandler.removeCallbacks(op.timeout);
            }
        }

        void endNotify(UUID key) {
            Runnable timeout = pendingNotifies.remove(key);
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            notifies.remove(key);
        }

        void close() {
            // closed is set first, so work already queued through onMain is dropped.
            closed = true;
            connected = false;
            mainHandler.removeCallbacks(attemptRunnable);
            mainHandler.removeCallbacks(connectTimeout);
            // Loops over copies because endWrite and endNotify remove from these maps; pending
            // operations get no callback.
            for (UUID key : new ArrayList<>(writes.keySet())) {
                endWrite(key);
            }
            for (UUID key : new ArrayList<>(notifies.keySet())) {
                endNotify(key);
            }
            closeGatt();
        }

        /**
         * 转到主线程；连接已关闭或 gatt 已换掉（重试）时丢弃
         */
        private void onMain(BluetoothGatt from, Runnable r) {
            mainHandler.post(() -> {
                // Example: attempt 1 timed out and attempt 2 is running. A late disconnect from
                // attempt 1's gatt has from != gatt and is dropped.
                if (!closed && from == gatt) {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(g, () -> {
                log("connection state " + device.getMac() + " status=" + status + " state=" + newState);
                // Discovery is started once; a repeated connected state after success is ignored,
                // and a false from discoverServices counts as a failed attempt.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !g.discoverServices()) {
                        failAttempt(new BleException(BleException.CODE_OPERATE_FAILED, "discoverServices failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // A disconnected state or any non-success status counts as loss. After success
                    // it ends the Connection with onDisConnected(false) and no retry; before
                    // success it is a failed attempt that may be retried.
                    if (connected) {
                        connections.remove(device.getMac());
                        close();
                        callback.onDisConnected(false, device, g, status);
                    } else {
                        failAttempt(new BleException(status, "connection state " + newState + ", status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(g, () -> {
                // Repeated discovery results after success are ignored.
                if (connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failAttempt(new BleException(status, "discover services failed"));
                    return;
                }
                // The connect timer is cleared only here, so the limit covers both connecting and
                // discovery.
                mainHandler.removeCallbacks(connectTimeout);
                connected = true;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The UUID is read on the callback's own thread, before posting.
            UUID key = characteristic.getUuid();
            onMain(g, () -> {
                // No op means the write already timed out or the Connection was closed, so the
                // late result is dropped.
                WriteOp op = writes.get(key);
                if (op == null) {
                    return;
                }
                endWrite(key);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Each write sends a single packet, so progress is reported as 1 of 1.
                    op.callback.onWriteSuccess(1, 1, op.data);
                } else {
                    op.callback.onWriteFailure(new BleException(status, "write failed"));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID key = descriptor.getCharacteristic().getUuid();
            onMain(g, () -> {
                // A result with no pending enable, such as one arriving after its timeout, is
                // dropped.
                Runnable timeout = pendingNotifies.remove(key);
                BleNotifyCallback cb = notifies.get(key);
                if (timeout == null || cb == null) {
                    return;
                }
                mainHandler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onNotifySuccess();
                } else {
                    // On failure the callback is unregistered, so no data is delivered to it.
                    notifies.remove(key);
                    cb.onNotifyFailure(new BleException(status, "enable notification failed"));
                }
            });
        }

        /**
         * Android 13 起系统调用这个（值单独传入，不再调用下面的旧方法）
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The posted copy does not share the array that the system passed in.
            deliver(g, characteristic.getUuid(), value.clone());
        }

        /**
         * Android 12 及以下（值在 characteristic 里，回调返回后可能被改写，先复制）
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            deliver(g, characteristic.getUuid(), value == null ? new byte[0] : value.clone());
        }

        private void deliver(BluetoothGatt g, UUID key, byte[] value) {
            onMain(g, () -> {
                // Callbacks are registered before the descriptor write, so data can reach one
                // before onNotifySuccess; data for an unregistered characteristic is dropped.
                BleNotifyCallback cb = notifies.get(key);
                if (cb != null) {
                    cb.onCharacteristicChanged(value);
                }
            });
        }
    }
}
