package com.elneren.inspect.utils.camera;

import android.hardware.Camera;

/**
 * Orientation values are relative to the sensor's default direction. Mirroring affects only the
 * on-screen preview, never the onPreview bytes.
 */
public interface CameraListener {
    /**
     * 相机打开时触发
     * @param camera 相机对象
     * @param cameraId 相机ID
     * @param displayOrientation 相对于摄像头默认方向的预览旋转角度
     * @param isMirror 是否镜像显示，只支持预览显示的镜像，回调数据不是镜像的数据
     */
     void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    /**
     * 预览数据回调
     * @param data 预览数据
     * @param camera 相机对象
     */
     void onPreview(byte[] data, Camera camera);

    /**
     * 相机关闭时触发
     */
     void onCameraClosed();

    /**
     * 相机发生错误时触发
     * @param e 相机相关异常
     */
     void onCameraError(Exception e);

    /**
     * 相机配置发生变化时触发
     * @param cameraID 相机ID
     * @param displayOrientation 相对于摄像头默认方向的预览旋转角度
     */
     void onCameraConfigurationChanged(int cameraID, int displayOrientation);
}
