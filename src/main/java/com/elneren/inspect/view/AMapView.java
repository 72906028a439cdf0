/*
 * Embeds an AMap map in Flutter as a platform view and keeps one point-of-interest marker in step
 * with Dart over a method channel. The constructor inflates the layout, wires map click, map
 * loaded and location change listeners, and turns on the location layer. Every marker placement,
 * whether from a tap, the initial POI_LOCATION creation parameter or a Dart call, goes through
 * addMarker, which reports the point back to Dart. Location fixes are pushed as CURRENT_LOCATION,
 * and dispose detaches the handler before destroying the map.
 */
package com.elneren.inspect.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.elneren.inspect.R;
import com.elneren.inspect.utils.NumberUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class AMapView implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String channel = "com.elneren.inspect/manage_map_channel";
    private static final String POI_LOCATION = "POI_LOCATION";
    private static final String CURRENT_LOCATION = "CURRENT_LOCATION";
    private static final String CLEAR_MAP_POI = "CLEAR_MAP_POI";

    private Bundle savedInstanceState;
    private Context context;
    private BinaryMessenger binaryMessenger;
    private final MapView mMapView;
    private final View view;
    private final AMap aMap;
    private MethodChannel methodChannel;
    private boolean isInit = true;
    private Marker marker;



    public AMapView(Context context, BinaryMessenger binaryMessenger,int id, Map<String, Object> params,Bundle savedInstanceState) {
        this.context=context.getApplicationContext();
        this.savedInstanceState=savedInstanceState;
        this.binaryMessenger=binaryMessenger;

        // The channel name is fixed, so all instances share one channel; each new view's handler
        // replaces the previous one's, and events from every live view reach the same Dart
        // listener.
        methodChannel = new MethodChannel(binaryMessenger, channel);
        methodChannel.setMethodCallHandler(this);

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view= layoutInflater.inflate(R.layout.layout_map,null);

        // 获取地图控件引用
        mMapView = view.findViewById(R.id.map);
        // 创建地图
        mMapView.onCreate(savedInstanceState);

        aMap=mMapView.getMap();
        // A tap moves the single marker and reports the point to Dart through addMarker, but
        // leaves the camera where it is.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //在此处回调flutter层
                addMarker(latLng);

            }
        });
        MyLocationStyle myLocationStyle; // 初始化定位蓝点样式类myLocationStyle
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);//连续定位、蓝点不会移动到地图中心点，地图依照设备方向旋转，并且蓝点会跟随设备移动。
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
        // Updates are requested every 2000 ms, so CURRENT_LOCATION is sent about every two
        // seconds.
        myLocationStyle.interval(2000);

        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_local)));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(true);
        // Initial zoom only; once the map has loaded, viewAll may reframe the camera around the
        // POI.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(19));

        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // The creation parameters must hold POI_LOCATION as a "latitude,longitude" string,
                // e.g. "30.5,114.3" gives latitude 30.5 and longitude 114.3; a missing key, a
                // value without a comma or a non-number makes this listener throw.
                String poi_location = ((String) params.get(POI_LOCATION));
                LatLng latLng=new LatLng(Double.parseDouble(poi_location.split(",")[0]),Double.parseDouble(poi_location.split(",")[1]));
                addMarker(latLng);
                viewAll(latLng);

            }
        });
        aMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                if(isInit){
                    isInit=false;
                }
                // Sent as "latitude,longitude", the same order POI_LOCATION uses in both
                // directions.
                methodChannel.invokeMethod(CURRENT_LOCATION,NumberUtil.formatLatLon(location.getLatitude())+","+NumberUtil.formatLatLon(location.getLongitude()));
            }
        });

        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false



    }

    /**
     * Removing the old marker first keeps at most one on the map. Dart is notified before the
     * marker is drawn, so it hears of taps, the initial point and its own POI_LOCATION calls
     * alike. The info snippet lists longitude above latitude, the reverse of the channel string.
     */
    private void addMarker(LatLng latLng){
        if(marker!=null) {
            marker.remove();
        }
        methodChannel.invokeMethod(POI_LOCATION,NumberUtil.formatLatLon(latLng.latitude)+","+NumberUtil.formatLatLon(latLng.longitude));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("坐标").snippet(NumberUtil.formatLatLon(latLng.longitude)+"\n"+NumberUtil.formatLatLon(latLng.latitude));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_poi)));
        marker=aMap.addMarker(markerOptions);
    }

    /**
     * latLng包含了poi点经纬度
     * @param latLng
     */
    private void viewAll(LatLng latLng){
        // A fix with latitude or longitude exactly 0 counts as no fix. With a fix, the camera fits
        // both the POI and the device position; without one it only centres on the POI at the
        // current zoom.
        Location location = aMap.getMyLocation();

        if(location!=null&&location.getLatitude()!=0&&location.getLongitude()!=0){
            LatLng locationLng=new LatLng(location.getLatitude(),location.getLongitude());
            //地图中定位位置与取点位置在同一个屏幕
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(latLng);
            builder.include(locationLng);
            // 300 is the padding in pixels kept around the bounds.
            aMap.animateCamera(CameraUpdateFactory.
                    newLatLngBounds(builder.build(),300));
        }else
            aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
        // The handler is cleared first so Dart calls arriving during teardown no longer reach a
        // destroyed map.
        methodChannel.setMethodCallHandler(null);
        mMapView.onDestroy();
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method){
            // Removes the marker without telling Dart and, if a fix exists, recentres on it with
            // changeLatLng, which keeps the zoom; unlike viewAll, a fix at 0,0 still moves the
            // camera.
            case CLEAR_MAP_POI:
                {
                    if(marker!=null){
                        marker.remove();
                    }
                    Location location = aMap.getMyLocation();
                    // 尚未定位成功时不移动地图
                    if(location!=null){
                        LatLng latLng=new LatLng(location.getLatitude(),location.getLongitude());

                        CameraUpdate mCameraUpdate= CameraUpdateFactory.changeLatLng(latLng);
                        aMap.animateCamera(mCameraUpdate);
                    }
                }



                break;
            case POI_LOCATION:
                // Arguments must be a "latitude,longitude" string, parsed as for the creation
                // parameter; addMarker sends the point straight back to Dart.
                String poi_location = ((String) (methodCall.arguments));
                LatLng latLng=new LatLng(Double.parseDouble(poi_location.split(",")[0]),Double.parseDouble(poi_location.split(",")[1]));
                addMarker(latLng);
                viewAll(latLng);
                break;
            default:
                // Returning here gives unknown methods exactly one reply; handled ones fall
                // through to success(null).
                result.notImplemented();
                return;
        }
        result.success(null);
    }
}
