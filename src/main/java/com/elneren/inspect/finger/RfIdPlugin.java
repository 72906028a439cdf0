/*
 * Exposes RFID and ID card reading over a Flutter method channel. READ_ID opens the serial port,
 * adds a listener and starts reading. Each serial number the listener receives is pushed back to
 * Dart as a READ_ID call on the main thread. DISPOSE stops reading and closes the port. Neither
 * case replies on the Result, and unknown method names get no reply at all.
 */
package com.elneren.inspect.finger;

import android.content.Context;

import com.valdeto.serialportlib.rfid.OnSerialNumberReceiveListener;
import com.valdeto.serialportlib.rfid.RfidManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class RfIdPlugin implements MethodChannel.MethodCallHandler {
    private static final String READ_ID = "READ_ID";
    private static final String DISPOSE = "DISPOSE";
    private static MethodChannel channel;
    private Context mContext;

    private RfIdPlugin(Context context) {
        mContext = context;
    }

    /**
     * Builds the channel on the registrar's messenger, stores it in the static field the listener
     * uses, and installs one plugin instance as its handler.
     */
    public static void registerWith(PluginRegistry registry) {
        final PluginRegistry.Registrar registrar = registry.registrarFor(RfIdPlugin.class.getCanonicalName());
        channel = new MethodChannel(registrar.messenger(), "com.elneren.inspect.rfId/channel");
        channel.setMethodCallHandler(new RfIdPlugin(registrar.context()));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case READ_ID: //读取ID或IC卡
                readID();
                break;
            case DISPOSE:
                dispose();
                break;
        }
    }

    /*
          读取ID卡回调
         */
    private OnSerialNumberReceiveListener onSerialNumberReceiveListener = new OnSerialNumberReceiveListener() {
        @Override
        public void onSerialNumberReceive(String serialNumber) {
            ThreadTool.executeTaskWithMainThread(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod(READ_ID, serialNumber);
                }
            });
        }
    };

    /**
     * Order matters: the port is initialised before the listener is added and reading is opened.
     */
    public void readID() {
        RfidManager.getSingleton().initRfidSerialPort(); //初始化JT-30串口操作
        RfidManager.getSingleton().addOnSerialNumberReceiveListener(onSerialNumberReceiveListener); //添加读取ID|IC回调
        RfidManager.getSingleton().openRfid(mContext); //开启ID或IC读取
    }

    /**
     * Closes reading before the port; the listener stays registered with RfidManager.
     */
    private void dispose() {
        RfidManager.getSingleton().closeRfid(mContext); //关闭ID或IC读取
        RfidManager.getSingleton().closeSerialPort();
    }
}
