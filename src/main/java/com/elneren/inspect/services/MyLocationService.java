/*
 * Runs the AMap location client as a started service and rebroadcasts each fix as a
 * LOCATION_ACTION broadcast. onCreate sets high-accuracy mode and takes the interval from the
 * saved high settings. It then starts locating and immediately broadcasts the last known position
 * if one exists. The listener broadcasts every later update, and onDestroy stops and frees the
 * client.
 */
package com.elneren.inspect.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.elneren.inspect.entity.HighSettingEntity;
import com.elneren.inspect.utils.InspectSpUtil;
import com.elneren.inspect.utils.LogUtil;

public class MyLocationService extends Service {

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Receivers must filter on this action; the "latLng" extra holds a double array of latitude
     * then longitude.
     */
    public final static String LOCATION_ACTION = "com.elneren.inspect.location.action";
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            LogUtil.e("MyLocationService onLocationChanged:" + aMapLocation.getLongitude() + "," + aMapLocation.getLatitude());
            sendLatLng(aMapLocation);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    public MyLocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The interval is read in seconds and multiplied by 1000 when set, so a setting of 5 gives
        // a 5000 ms update interval.
        HighSettingEntity highSettingEntity = InspectSpUtil.getHighSettingEntity();
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 定位间隔取自高级设置（秒），转换为毫秒
        mLocationOption.setInterval(highSettingEntity.getAutoPositionInterval() * 1000);
        mLocationClient.setLocationOption(mLocationOption);

        if (null != mLocationClient) {
            mLocationClient.setLocationOption(mLocationOption);
            //设置场景模式后最好调用一次stop，再调用start以保证场景模式生效
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
        }

        // 先广播一次最近已知的位置
        AMapLocation location = mLocationClient.getLastKnownLocation();
        // Null when no earlier fix is cached; the first broadcast then waits for the listener.
        if (location != null) {
            LogUtil.e("getLastKnownLocation:" + location.getLongitude() + "," + location.getLatitude());
            sendLatLng(location);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Nulling the field after release keeps a later pass from touching a destroyed client.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy(); // 释放定位客户端及其监听
            mLocationClient = null;
        }
        super.onDestroy();
    }

    private void sendLatLng(AMapLocation location) {
        Intent intent = new Intent();
        intent.setAction(LOCATION_ACTION);
        // Latitude comes first in the array, even though the log lines print longitude first.
        intent.putExtra("latLng", new double[]{location.getLatitude(), location.getLongitude()});
        sendBroadcast(intent);
    }
}
