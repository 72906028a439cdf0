/*
 * Switches the device torch on and off. On Android M and above it uses CameraManager torch mode;
 * on older versions it opens the legacy Camera, sets torch flash mode and starts a preview. A
 * status flag records whether the torch is on, and open and close return at once when the flag
 * already matches. converse chooses between them from that flag, and getStatus reports it.
 */
package com.elneren.inspect.utils;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class FlashUtils {
    /**
     * Legacy camera, opened on the first open and released and nulled in close, so the next open
     * reopens it.
     */
    private Camera camera = null;
    /**
     * Assigned only on Lollipop and above; only the M-and-above branches read it, and those always
     * run on Lollipop or later.
     */
    private CameraManager manager;
    private boolean status = false;

    private Context context;

    public FlashUtils(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        this.context = context;
    }

    public void open() {
        if(this.status){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Targets camera id "0". On any exception the method returns before the flag is
                // set, so status stays false.
                manager.setTorchMode("0", true);
            } catch (Exception e) {
                e.printStackTrace();
                return; // 没打开，状态不变
            }
        } else {
            FeatureInfo[] featureSet = context.getPackageManager().getSystemAvailableFeatures();
            for(FeatureInfo info : featureSet){
                // The camera is opened only when the system lists the flash feature among its
                // available features.
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)) {
                    if (camera == null) {
                        camera = Camera.open();
                    }
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            }

        }
        this.status = true;
    }

    public void close() {
        if(!this.status){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                manager.setTorchMode("0", false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return; // 没关上，状态不变
            }
        } else {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        this.status = false;
    }

    public void converse(){
        if(this.status){
            this.close();
        }else{
            this.open();
        }
    }

    public boolean getStatus(){
        return this.status;
    }
}
