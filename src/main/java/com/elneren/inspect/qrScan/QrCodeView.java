/*
 * Hosts a ZBar camera scanner inside a Flutter platform view and bridges it over one method
 * channel. Construction inflates the layout, opens the camera and starts recognition at once.
 * Flutter then sends START_SCAN, STOP_SCAN, OPEN_FLASH or CLOSE_FLASH to control the scanner, and
 * each decoded code is pushed back on the same channel. dispose detaches the handler and releases
 * the camera.
 */
package com.elneren.inspect.qrScan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.elneren.inspect.R;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

/**
 * 类描述:二维码 PlatformView，用于实现原生平台的二维码扫码控件
 */
public class QrCodeView implements PlatformView,
        QRCodeView.Delegate,
        MethodChannel.MethodCallHandler {
    private Context context;

    private BinaryMessenger binaryMessenger;

    private MethodChannel channel;

    private View view;

    private ZBarView mZBarView;

    //CHANNEL
    private static final String START_SCAN = "START_SCAN";
    private static final String STOP_SCAN = "STOP_SCAN";
    private static final String OPEN_FLASH = "OPEN_FLASH";
    private static final String CLOSE_FLASH = "CLOSE_FLASH";

    public QrCodeView(Context context, BinaryMessenger binaryMessenger, int id) {
        this.context = context;
        this.binaryMessenger = binaryMessenger;
        // The channel name is fixed and does not include the view id, so every instance talks on
        // the same channel.
        channel = new MethodChannel(binaryMessenger, "com.elneren.inspect/qrScan");
        channel.setMethodCallHandler(this);
        createView();
    }

    private void createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the platform view framework attaches the view returned by
        // getView.
        view = inflater.inflate(R.layout.scan_view, null);
        mZBarView = view.findViewById(R.id.zbarview);
        // Routes decode results and camera events to the callbacks below.
        mZBarView.setDelegate(this);
        mZBarView.startCamera();
        mZBarView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    private void startScan() {
        mZBarView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    private void stopScan() {
        mZBarView.stopSpot();//停止识别
        mZBarView.stopCamera();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
        mZBarView.stopCamera();
        mZBarView.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Sends the decoded text to Flutter under the START_SCAN method name, so the Dart side
        // receives results under that name.
        channel.invokeMethod(START_SCAN, result);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names other than the four constants fall through without any action.
        switch (call.method) {
            case START_SCAN:
                startScan();
                break;
            case STOP_SCAN:
                stopScan();
                break;
            case OPEN_FLASH:
                mZBarView.openFlashlight();
                break;
            case CLOSE_FLASH:
                mZBarView.closeFlashlight();
                break;
        }
    }
}
