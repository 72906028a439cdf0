// Stand-in for BGA-QRCode-Android's QRCodeView (cn.bingoogolapple:bga-qrcode-core, not served): a camera
// preview on android.hardware.Camera. While spotting is on, each preview frame goes to the subclass's
// decoder; as in the library, a code read turns spotting off and reaches the Delegate on the main thread,
// and startSpot turns it on again.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        /**
         * Nothing in this stub ever calls this, whereas the library reports the brightness it
         * measures in the preview frames.
         */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mScanBox;
    private SurfaceHolder mSurface;
    protected Camera mCamera;
    private Delegate mDelegate;
    private volatile boolean mSpotAble;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        // 扫描框
        GradientDrawable box = new GradientDrawable();
        box.setStroke(4, Color.WHITE);
        mScanBox = new View(context);
        mScanBox.setBackground(box);
        mScanBox.setVisibility(GONE);
        int side = (int) (200 * getResources().getDisplayMetrics().density);
        // A plain white square stands in for the library's scan box view, which draws corners and
        // a moving scan line.
        addView(mScanBox, new LayoutParams(side, side, Gravity.CENTER));
    }

    /** 解码一帧 NV21 预览数据，读不出返回 null */
    protected abstract String processData(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /** 打开后置摄像头开始预览，但并未开始识别 */
    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open() : null;
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        setPreviewDisplay(mSurface);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    public void startSpot() {
        mSpotAble = true;
        startCamera();
    }

    public void startSpotAndShowRect() {
        startSpot();
        mScanBox.setVisibility(VISIBLE);
    }

    public void stopSpot() {
        mSpotAble = false;
    }

    /** 关闭摄像头预览，并且隐藏扫描框 */
    public void stopCamera() {
        stopSpot();
        mScanBox.setVisibility(GONE);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** 销毁扫描控件：关闭摄像头，不再回调 Delegate */
    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mSpotAble) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Decoding runs right on the camera's preview callback, whereas the library hands each
        // frame to a background task.
        final String result = processData(data, size.width, size.height);
        if (result == null || result.isEmpty()) {
            return;
        }
        mHandler.post(() -> {
            if (mSpotAble) {
                mSpotAble = false;
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(result);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder;
        setPreviewDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
        setPreviewDisplay(null);
    }
}
