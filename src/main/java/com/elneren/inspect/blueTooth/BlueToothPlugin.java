/*
 * Bridges a Flutter MethodChannel to the ZDBleSdk BLE sensor SDK. onMethodCall dispatches on the
 * method name to the BlueToothMethod operations. A few of them answer directly through the stored
 * Result. Scan progress, connection failures and sensor readings are pushed back to Dart with
 * channel.invokeMethod under SCAN_LIST, CONNECT_DEVICE and GET_RESULT. registerWith must run
 * first, because it initialises the SDK and sets the static channel that every callback uses.
 * Devices named with "E104" are collected during a scan so that connectDevice can find them by
 * MAC.
 */
package com.elneren.inspect.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elneren.inspect.blueTooth.jwm.fastble.callback.BleScanCallback;
import com.elneren.inspect.blueTooth.jwm.fastble.data.BleDevice;
import com.elneren.inspect.blueTooth.jwm.zd.Result;
import com.elneren.inspect.blueTooth.jwm.zd.ZDBleCallback;
import com.elneren.inspect.blueTooth.jwm.zd.ZDBleSdk;
import com.elneren.inspect.entity.BlueDeviceEntity;
import com.elneren.inspect.utils.LogUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BlueToothPlugin implements MethodChannel.MethodCallHandler, BlueToothMethod {

    /**
     * Holds the Result of the latest call, and each call overwrites it. Only isBlueToothEnable and
     * connectDevice reply through it.
     */
    private MethodChannel.Result methodResult;
    /**
     * Static so that registerWith and the anonymous callbacks share one channel. It is null until
     * registerWith has run.
     */
    private static MethodChannel channel;

    private static final String BLUE_ENABLE = "BLUE_ENABLE";
    private static final String BLUE_SETTING = "BLUE_SETTING";
    private static final String SCAN_LIST = "SCAN_LIST";
    private static final String STOP_SCAN = "STOP_SCAN";
    private static final String CONNECT_DEVICE = "CONNECT_DEVICE";
    private static final String DISCONNECT_DEVICE = "DISCONNECT_DEVICE";
    private static final String GET_SPEED = "GET_SPEED";
    private static final String GET_TEMPERATURE = "GET_TEMPERATURE";
    private static final String GET_ACCELERATION = "GET_ACCELERATION";
    private static final String GET_DISPLACEMENT = "GET_DISPLACEMENT";
    private static final String GET_RESULT = "GET_RESULT";

    private Context mContext;
    /**
     * Holds the matching devices from the current scan. It is cleared when a scan starts and
     * appended in onScanning.
     */
    private List<BleDevice> bleDeviceList = new ArrayList<>();

    /**
     * Field initialisers run before the constructor body, so zdBleCallback is already set when it
     * is handed to the SDK singleton.
     */
    private BlueToothPlugin(Context context){
        this.mContext = context;
        ZDBleSdk.getInstance().setBleKeyCallback(zdBleCallback);
    }

    private ZDBleCallback zdBleCallback = new ZDBleCallback() {
        @Override
        public void onConnect(int status) {
            // 0 means connected; any other status is a failure or disconnect
            if (status == 0) {
                return;
            }
            // A failure shows a toast and sends CONNECT_DEVICE false to Dart. A successful connect
            // sends nothing through the channel.
            toast("传感器连接失败或中断");
            channel.invokeMethod(CONNECT_DEVICE,false);
        }

        @Override
        public void onGetValue(Result res) {
            LogUtil.e("获得数据：" + res.getStatus() + "," +
                    res.getDataType().toString() + "\n");
            // Status 0 sends the value rounded half-up to two decimals. The value goes through its
            // string form, so one printed as 2.675 becomes 2.68 rather than suffering binary
            // rounding. Any other status sends 0 as the reading.
            if (res.getStatus() == 0) {
                BigDecimal bigDecimal = new BigDecimal(res.getValue().toString());
                double doubleValue = bigDecimal.setScale(2,  BigDecimal.ROUND_HALF_UP).doubleValue();
                channel.invokeMethod(GET_RESULT,doubleValue);
            } else {
                channel.invokeMethod(GET_RESULT,0);
            }
        }

    };

    public static void registerWith(PluginRegistry registry){
        PluginRegistry.Registrar registrar = registry.registrarFor(BlueToothPlugin.class.getCanonicalName());
        // Initialises the SDK with the Application of the registrar's activity before the channel
        // and handler are created.
        ZDBleSdk.getInstance().init(registrar.activity().getApplication());
        channel = new MethodChannel(registrar.messenger(), "com.elneren.inspect.blue/channel");
        channel.setMethodCallHandler(new BlueToothPlugin(registrar.context()));
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        methodResult = result;
        switch (methodCall.method){
            case BLUE_ENABLE:
                isBlueToothEnable();
                break;

            case BLUE_SETTING:
                openBlueSetting();
                break;

            case SCAN_LIST:
                scanList();
                break;

            case STOP_SCAN:
                stopScan();
                break;

            case CONNECT_DEVICE:
                // The argument is expected to be the device MAC string.
                connectDevice((String) methodCall.arguments);
                break;

            case DISCONNECT_DEVICE:
                disConnectDevice();
                break;

            case GET_SPEED:
                getSpeed();
                break;

            case GET_TEMPERATURE:
                getTemperature();
                break;

            case GET_ACCELERATION:
                getAcceleration();
                break;

            case GET_DISPLACEMENT:
                getDisplacement();
                break;

            default:

                break;
        }
    }

    @Override
    public void isBlueToothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        methodResult.success(bluetoothAdapter.isEnabled());
    }

    @Override
    public void openBlueSetting() {
        // NEW_TASK is required because mContext comes from registrar.context() and may not be an
        // Activity.
        mContext.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void scanList() {
        // Scans for 10 seconds (10 * 1000 ms). Progress is sent as BlueDeviceEntity JSON under
        // SCAN_LIST with status 1 when the scan starts, 2 for each device found and 3 when it
        // finishes.
        ZDBleSdk.getInstance().startScan(10 * 1000, new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // The list is cleared whatever the success flag says.
                bleDeviceList.clear();
                BlueDeviceEntity scanEntity = new BlueDeviceEntity(1,"正在扫描...");
                channel.invokeMethod(SCAN_LIST, new Gson().toJson(scanEntity));
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Only devices whose name contains "E104" are kept and reported, along with their
                // name and MAC.
                if(result.getName()!=null && result.getName().contains("E104")){
                    BlueDeviceEntity scanEntity = new BlueDeviceEntity(2,result.getName(),result.getMac());
                    bleDeviceList.add(result);
                    channel.invokeMethod(SCAN_LIST, new Gson().toJson(scanEntity));
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                BlueDeviceEntity scanEntity = new BlueDeviceEntity(3,"扫描结束");
                channel.invokeMethod(SCAN_LIST, new Gson().toJson(scanEntity));
            }
        });
    }

    @Override
    public void stopScan() {
        ZDBleSdk.getInstance().stopScan();
    }

    @Override
    public void connectDevice(String remoteUniqueCode) {
        ZDBleSdk.getInstance().stopScan(); // 停止扫描
        int index = -1;
        // The loop does not break, so the last entry whose MAC matches is used.
        for(int i = 0;i < bleDeviceList.size();i++){
            if(bleDeviceList.get(i).getMac().equals(remoteUniqueCode)){
                index = i;
            }
        }
        BleDevice bleDevice = bleDeviceList.get(index);
        ZDBleSdk.getInstance().connect(bleDevice);
        // true only means the connect request was issued. A later failure arrives through
        // onConnect as CONNECT_DEVICE false.
        methodResult.success(true);
    }

    @Override
    public void disConnectDevice() {
        ZDBleSdk.getInstance().disConnect();
    }

    @Override
    public void getSpeed() {
        // This and the other reading requests only ask the SDK for a value. The reading comes back
        // in onGetValue as GET_RESULT.
        ZDBleSdk.getInstance().getSpeed();
    }

    @Override
    public void getTemperature() {
        ZDBleSdk.getInstance().getTemperature();
    }

    @Override
    public void getAcceleration() {
        ZDBleSdk.getInstance().getAcceleration();
    }

    @Override
    public void getDisplacement() {
        ZDBleSdk.getInstance().getDisplacement();
    }

    @Override
    public void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
