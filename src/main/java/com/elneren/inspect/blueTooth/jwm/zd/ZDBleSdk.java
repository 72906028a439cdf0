/*
 * A singleton that talks to a vibration sensor over BLE through the BleManager wrapper. It scans
 * and connects, enables notifications on the ffe1 characteristic 100 ms after a connect succeeds,
 * and sends requests to the ffe2 characteristic. Incoming packets go through doData, and
 * multi-packet waveforms go on through doWave; parsed Results and status codes reach the caller
 * through ZDBleCallback. Call init first, and set the callback before connect. Requests need a
 * connected device, or they report -2 at once. The parsing state (isFirstBag, mDataType,
 * waveBuffer, received_wave_length) and the timeout runnable are shared by the request methods and
 * the packet handlers.
 */
package com.elneren.inspect.blueTooth.jwm.zd;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import com.elneren.inspect.blueTooth.jwm.fastble.BleManager;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleGattCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleNotifyCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleScanCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleWriteCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.data.BleDevice;
import com.elneren.inspect.blueTooth.jwm.fastble.exception.BleException;
import com.elneren.inspect.blueTooth.jwm.fastble.scan.BleScanRuleConfig;

import java.util.Arrays;

/**
 * 振动传感器通信SDK
 * SDK使用顺序：
 * 1,  init()
 * 2,  startScan()
 * 3,  setBleKeyCallback()  设置蓝牙回调
 * 4,	connect()    // onConnect
 * 5,  get...()
 * 6 , stopScan() 、 disConnect()  结束时释放资源
 */
public class ZDBleSdk {
    /**
     * Created eagerly when the class loads, so the Handler fields below are built on whichever
     * thread first touches ZDBleSdk.
     */
    private static final ZDBleSdk ourInstance = new ZDBleSdk();

    static final String UUID_SERVER = "0000ffe0-0000-1000-8000-00805f9b34fb";//服务uuid
    static final String UUID_NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb"; //通知uuid
    /**
     * Milliseconds the four single-value getters wait before the timeout runnable reports -2.
     */
    static final int TIME_OUT = 5000;// 超时5秒

    static final String UUID_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";//写uuid

    /**
     * Set only in onConnectSuccess. While it is null, writeData reports -2 instead of writing.
     */
    private BleDevice mBleDevice;
    private SampleRate sampleRate;
    private byte[] waveBuffer;

    private ZDBleCallback zdBleCallback;

    /**
     * True means the next notification is parsed as a header packet in doData. False sends it to
     * doWave as a waveform continuation.
     */
    private boolean isFirstBag = true;
    /**
     * The first 0x55 heartbeat after connect reports onConnect(0); later heartbeats each trigger
     * an empty write.
     */
    private boolean isFirstHartBeat = true;
    /**
     * Labels timeout and failure results, and is the type handed to WaveDataHelper when a waveform
     * completes.
     */
    private DataType mDataType = DataType.Othters;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so that thread needs
     * a Looper.
     */
    private Handler m_monitor_timeout_handler = new Handler();
    /**
     * Sends value -2 tagged with the current mDataType when no final packet cancels it within
     * TIME_OUT.
     */
    private Runnable m_monitor_timeout_runnable = new Runnable() { // 5s 动态数据超时
        @Override
        public void run() {
            if (zdBleCallback != null) { // 通知超时
                zdBleCallback.onGetValue(new Result<>(mDataType, -2));
            }
        }
    };


    public static ZDBleSdk getInstance() {
        return ourInstance;
    }

    private ZDBleSdk() {
    }

    /**
     * Allows one reconnect retry 5000 ms apart, a 20000 ms connect timeout and a 5000 ms operation
     * timeout.
     */
    public void init(Application app) {
        BleManager.getInstance().init(app);
        BleManager.getInstance()
                .enableLog(true)// 开启log
                .setReConnectCount(1, 5000)   //设置连接失败重试次数和间隔时间
                .setConnectOverTime(20000)//设置连接超时时间
                .setOperateTimeout(5000); //设置执行超时时间
    }


    /**
     * @param timeOut  搜索超时 规则
     * @param callback 返回蓝牙扫描回调
     */
    public void startScan(int timeOut, BleScanCallback callback) {
        // The rule is installed globally on BleManager before every scan. The timeout comes from
        // the caller, and autoConnect stays off.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)       // 设置是否自动连接
                .setScanTimeOut(timeOut) // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(callback);
    }

    public void stopScan() {
        BleManager.getInstance().cancelScan();
    }

    public boolean isConnected(BleDevice b){
        return BleManager.getInstance().isConnected(b);
    }
    /**
     * @param bleDevice 连接设备
     *                  onConnect()
     */
    public void connect(BleDevice bleDevice) {
        // Reset so the first heartbeat of this connection reports onConnect(0) again.
        isFirstHartBeat = true;

        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // onConnect codes used here: -1 on connect failure, 0 when connected, -3 on
                // disconnect.
                if (zdBleCallback != null) {
                    zdBleCallback.onConnect(-1);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored so later writeData calls have a target.
                mBleDevice = bleDevice;
                // Reports onConnect(0) and then subscribes after 100 ms. The first heartbeat also
                // reports 0, so callers can see 0 twice.
                new Handler().postDelayed(new Runnable() { // 延时100ms后开启通知
                    public void run() {
                        if (zdBleCallback != null) {
                            zdBleCallback.onConnect(0);
                        }
                        Notify(bleDevice);
                    }
                }, 100);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Called on every disconnect, active or not, before reporting -3.
                BleManager.getInstance().destroy();
                if(zdBleCallback != null){
                    zdBleCallback.onConnect(-3);
                }
            }
        });

    }


    public void setBleKeyCallback(ZDBleCallback zdBleCallback) {
        this.zdBleCallback = zdBleCallback;
    }


    /**
     * Cancels any pending timeout first, so no -2 arrives after disconnecting.
     */
    public void disConnect() {
        m_monitor_timeout_handler.removeCallbacks(m_monitor_timeout_runnable);
        BleManager.getInstance().disconnectAllDevice();
    }


    /**
     * 获取加速度
     * callback :  Result - Acceleration
     */
    public void getAcceleration() {
        // Header parsing is re-armed, the timeout is posted, and an empty payload is written; the
        // reply is matched in doData by its type byte.
        isFirstBag = true;
        mDataType = DataType.Acceleration;
        m_monitor_timeout_handler.postDelayed(m_monitor_timeout_runnable, TIME_OUT);
        writeData(new byte[]{});
    }

    /**
     * 获取 速度
     * callback :  Result - Speed
     */
    public void getSpeed() {
        isFirstBag = true;
        mDataType = DataType.Speed;
        m_monitor_timeout_handler.postDelayed(m_monitor_timeout_runnable, TIME_OUT);
        writeData(new byte[]{});
    }


    /**
     * 获取 位移
     * callback :  Result - Displacement
     */
    public void getDisplacement() {
        isFirstBag = true;
        mDataType = DataType.Displacement;
        m_monitor_timeout_handler.postDelayed(m_monitor_timeout_runnable, TIME_OUT);
        writeData(new byte[]{});
    }

    /**
     * 获取 温度
     * callback :  Result - Temperature
     */
    public void getTemperature() {
        isFirstBag = true;
        mDataType = DataType.Temperature;
        m_monitor_timeout_handler.postDelayed(m_monitor_timeout_runnable, TIME_OUT);
        writeData(new byte[]{});
    }

    /**
     * @param dataType   波形数据类型
     * @param sampleRate 波形采样率
     */
    public void getWave(DataType dataType, SampleRate sampleRate) {
        // Waveform requests do not post the timeout runnable, so only a complete waveform or a
        // failed write produces a callback.
        this.sampleRate = sampleRate;
        this.mDataType = dataType;
        isFirstBag = true;
        // Restart accumulation so doWave appends from offset zero.
        received_wave_length = 0;
        // Seven-byte frame: 0x01, 0x80, type, 0, 1, rate, checksum slot.
        byte[] tmp = new byte[]{1, (byte) 0x80, (byte) (dataType.getValue() & 0xFF), 0, 1, (byte) sampleRate.getValue(), 0};
        int sum = 0;
        // Sums the signed bytes while slot 6 is still 0, then keeps the low 8 bits. Example with
        // type value 2 and rate 3: 1-128+2+0+1+3 = -121, and -121 & 0xFF = 0x87.
        for (int i = 0; i < 7; i++) sum += tmp[i];
        tmp[6] = (byte) (sum & 0xFF);
        writeData(tmp);
    }

    /**
     * 获取 加速度波形
     * callback :  Result - AccWave
     */
    public void getAccWave(SampleRate sampleRate) {
        getWave(DataType.AccWave, sampleRate);
    }

    /**
     * 获取 速度波形
     * callback :  Result - SpeedWave
     */
    public void getSpeedWave(SampleRate sampleRate) {
        getWave(DataType.SpeedWave, sampleRate);
    }

    /**
     * 获取 位移波形
     * callback :  Result - DispWave
     */
    public void getDisplacementWave(SampleRate sampleRate) {
        getWave(DataType.DispWave, sampleRate);
    }


    /**
     * Write results are ignored. Without a device, the timeout is cancelled and -2 is reported
     * immediately.
     */
    private void writeData(byte[] data) {
        if (mBleDevice != null) {
            BleManager.getInstance().write(
                    mBleDevice,
                    UUID_SERVER,
                    UUID_WRITE,
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                        }
                    });
        } else {
            m_monitor_timeout_handler.removeCallbacks(m_monitor_timeout_runnable); // 已报告失败，不再等超时
            if (zdBleCallback != null) {
                zdBleCallback.onGetValue(new Result<>(mDataType, -2));
            }
        }
    }


    /**
     * Each notification on ffe1 is passed straight to doData.
     */
    private void Notify(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                UUID_SERVER,
                UUID_NOTIFY,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        doData(data); // 处理数据
                    }
                });
    }

    /**
     * Number of valid bytes held at the start of waveBuffer.
     */
    private int received_wave_length = 0;

    /**
     * Appends a continuation packet and grows the buffer to the exact size needed. It finishes
     * once bytes 3 and 4, read little-endian as the total length, are covered. Example: 0x20 and
     * 0x01 give 32+256 = 288 bytes.
     */
    private void doWave(byte[] data) {
        if (waveBuffer == null) {
            return;
        }
        if (received_wave_length + data.length > waveBuffer.length) { // 缓冲区不足时扩容
            waveBuffer = Arrays.copyOf(waveBuffer, received_wave_length + data.length);
        }
        System.arraycopy(data, 0, waveBuffer, received_wave_length, data.length);
        received_wave_length += data.length;

        if (received_wave_length >= 5 && (waveBuffer[3] & 0xFF) + (waveBuffer[4] & 0xFF) * 256 <= received_wave_length) {
            Result result = new Result<>(mDataType, WaveDataHelper.parseData(mDataType, sampleRate, waveBuffer), 0);
            isFirstBag = true; // 波形已收全，之后的包重新按首包解析
            m_monitor_timeout_handler.removeCallbacks(m_monitor_timeout_runnable);
            if (zdBleCallback != null) {
                zdBleCallback.onGetValue(result);
            }
        }
    }

    /**
     * Parses a header packet. An optional leading 0xFF shifts every index by one (bias), byte bias
     * must be 0x01, and byte bias+2 selects the packet type.
     */
    private void doData(byte[] data) {
        int tmp;
        if (data.length < 1) {
            return;
        }
        if (!isFirstBag) {
            doWave(data);
            return;
        }
        String str = "";
        for (byte bData : data) {
            str += String.format("", bData & 0xFF);
        }

        int bias = 0;
        bias += (data[0] & 0xFF) == 0xFF ? 1 : 0;

        // Needs at least the marker, one byte and the type byte after any prefix.
        if (data.length < bias + 3) { // 坏数据
            return;
        }
        if (data[bias] != 0x01) { // 坏数据
            return;
        }
        tmp = data[bias + 2] & 0xFF;
        // Heartbeats are handled before type parsing and never touch the timeout.
        if (tmp == 0x55) {// 心跳数据
            if (isFirstHartBeat) {
                if (zdBleCallback != null) {
                    zdBleCallback.onConnect(0);
                }
            }

            if (!isFirstHartBeat) {
                writeData(new byte[]{});
            }
            isFirstHartBeat = false;
            return;
        }

        // Always true here, because continuation packets returned above.
        if (isFirstBag) {
            Result result = new Result();
            switch (tmp) {
                case 0x11: // 加速度
                    if (data.length < bias + 7) {
                        return;
                    }
                    result.setDataType(DataType.Acceleration);
                    // Signed whole byte plus signed tenths byte. Example: bytes 3 and 5 give 3.5.
                    result.setValue(data[bias + 5] + data[bias + 6] * 0.1);
                    break;
                case 0x21: // 速度
                    if (data.length < bias + 7) {
                        return;
                    }
                    result.setDataType(DataType.Speed);
                    result.setValue(data[bias + 5] + data[bias + 6] * 0.1);
                    break;
                case 0x31: // 位移
                    if (data.length < bias + 7) {
                        return;
                    }
                    result.setDataType(DataType.Displacement);
                    // Unsigned big-endian 16-bit value. Example: 0x01, 0x2C give 300.
                    result.setValue((data[bias + 5] & 0xFF) * 256 + (data[bias + 6] & 0xFF));
                    break;
                case 0x61: // 温度，首字节为0xFF时为负值
                    if (data.length < bias + 10) {
                        return;
                    }
                    byte high = data[bias + 7];
                    result.setDataType(DataType.Temperature);
                    // A 0xFF high byte marks a negative value, e.g. 0xFF, 0x05, 0x03 gives -5.3.
                    // Otherwise the high byte counts 256s, e.g. 0x00, 0x19, 0x04 gives 25.4.
                    if ((data[bias + 7] & 0xFF) == 0xFF) {
                        result.setValue((data[bias + 8] & 0xFF) + (data[bias + 9] & 0xFF) * 0.1);
                        result.setValue(result.getValue() * -1);
                    } else {
                        result.setValue((data[bias + 7] & 0xFF) * 256 + (data[bias + 8] & 0xFF) + (data[bias + 9] & 0xFF) * 0.1);
                    }

                    Log.d("mydebug", String.format("", high & 0xFF, data[bias + 8] & 0xFF, data[bias + 7], data[bias + 8]));
                    Log.d("mydebug", "value=" + String.format("", result.getValue()));
                    break;
            }
            // The header is copied without its prefix, so doWave reads the length at bytes 3 and 4
            // of the frame itself. When a prefix was present, the buffer keeps one spare byte.
            if (tmp != 0x11) { // 除加速度外，首包同时作为波形数据缓存
                waveBuffer = new byte[data.length];
                System.arraycopy(data, bias, waveBuffer, 0, data.length - bias);
                received_wave_length = data.length - bias;
            }
            result.setHexString(str);
            // Type bytes ending in 1 mean a single-packet reply, which is delivered now. Any other
            // type waits for continuation packets in doWave; a type matching no case above still
            // reaches this point with no value set.
            if ((data[bias + 2] & 0x0F) == 0x01) {
                m_monitor_timeout_handler.removeCallbacks(m_monitor_timeout_runnable);
                if (zdBleCallback != null) {
                    zdBleCallback.onGetValue(result);
                }
            } else {
                isFirstBag = false;
            }
        }
    }
}
