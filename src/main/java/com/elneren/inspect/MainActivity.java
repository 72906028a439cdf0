/*
 * Bridges a Flutter UI to device features: one method channel dispatches string-named calls to
 * flash, TTS, NFC, location, photo watermarking, media scanning and launcher-alias switching,
 * while a set of plugins register their own channels at creation. The current place list and the
 * last known coordinates are shared state: CHECKING_PLACE loads the places, a non-empty list means
 * an inspection is running, and each location update or NFC tag read packages both into a
 * LocationEntity for a background AsyncTask. Those tasks pick a matching place and report it back
 * through NEAREST_LOCATION as JSON. Several channel replies are stored in fields and answered
 * later from callbacks, so each must be set before the work that answers it starts.
 */
package com.elneren.inspect;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.UriUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elneren.inspect.blueTooth.BlueToothPlugin;
import com.elneren.inspect.dynamicQrCode.DynamicQrCodePlugin;
import com.elneren.inspect.entity.HighSettingEntity;
import com.elneren.inspect.entity.LocationEntity;
import com.elneren.inspect.entity.PlaceEntity;
import com.elneren.inspect.entity.WaterMarkEntity;
import com.elneren.inspect.finger.FingerPlugin;
import com.elneren.inspect.finger.RfIdPlugin;
import com.elneren.inspect.plugin.NetWorkPlugin;
import com.elneren.inspect.plugin.PwdEncryptPlugin;
import com.elneren.inspect.plugin.UsbSocketPlugin;
import com.elneren.inspect.plugin.ViewBytePlugin;
import com.elneren.inspect.qrScan.QrCodeFactory;
import com.elneren.inspect.services.MyLocationService;
import com.elneren.inspect.utils.FlashUtils;
import com.elneren.inspect.utils.InspectSpUtil;
import com.elneren.inspect.utils.LogUtil;
import com.elneren.inspect.utils.NfcInfoUtil;
import com.elneren.inspect.view.MapViewFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements MethodChannel.MethodCallHandler {
    private static final String MANAGE_NFC_CONTENT = "MANAGE_NFC_CONTENT";
    private static final String GET_FACE_COUNT = "GET_FACE_COUNT";
    private static final String START_REGISTER_FACE = "START_REGISTER_FACE";
    private static final String START_VERIFY_FACE = "START_VERIFY_FACE";
    private static final String UPDATE_FACE_USER = "UPDATE_FACE_USER";
    private static final String REQUEST_WHITE_LIST = "REQUEST_WHITE_LIST";
    private final static String EXIT_APP = "EXIT_APP";
    private final static String FLASH_IS_OPEN = "FLASH_IS_OPEN";
    private final static String OPEN_FLASH = "OPEN_FLASH";
    private final static String GET_MEID = "GET_MEID";
    private final static String CHECKING_PLACE = "CHECKING_PLACE";
    private final static String WATER_MARK = "WATER_MARK";
    private final static String OPEN_NFC = "OPEN_NFC";
    private final static String NEAREST_LOCATION = "NEAREST_LOCATION";
    private final static String TTS_SPEAK = "TTS_SPEAK";
    private final static String INIT_TTS = "INIT_TTS";
    private final static String RELEASE_TTS = "RELEASE_TTS";
    private final static String SEND_LOCATION = "SEND_LOCATION";
    private final static String SHOW_NATIVE_MESSAGE = "SHOW_NATIVE_MESSAGE";
    private final static String GET_JSON_PATH = "GET_JSON_PATH";
    private final static String START_LOCATION = "START_LOCATION";
    private final static String UPDATE_SETTING = "UPDATE_SETTING";
    private final static String NOTIFY_SCAN = "NOTIFY_SCAN";
    private final static String START_MANAGE = "START_MANAGE";
    private final static String EXIT_MANAGE = "EXIT_MANAGE";
    private final static String LOG = "LOG";
    private final static String UPDATE_LOCATION = "UPDATE_LOCATION";
    private final static String PLAY_AUDIO_DI = "PLAY_AUDIO_DI";
    private final static String SWITCH_ALIAS = "SWITCH_ALIAS";


    /**
     * Reply for START_REGISTER_FACE, answered in onActivityResult when the registration request
     * code comes back.
     */
    private MethodChannel.Result result;
    /**
     * Stored by GET_MEID and answered in getIMeiSuccess.
     */
    private MethodChannel.Result iMeiResult;
    /**
     * Stored by TTS_SPEAK and answered with an empty string in speechFinish.
     */
    private MethodChannel.Result ttsResult;
    /**
     * Stored by INIT_TTS; the initTtsResult method clears it after one reply, so later status
     * callbacks are dropped instead of replying twice.
     */
    private MethodChannel.Result initTtsResult;
    /**
     * Latest WATER_MARK reply; each WaterMarkTask copies it at construction, so overwriting it
     * here does not retarget a task already started.
     */
    private MethodChannel.Result waterMarkResult;
    /**
     * Stored by OPEN_NFC so that, when NFC is off, the reply can wait for nfcOpenStatus after the
     * user visits settings.
     */
    private MethodChannel.Result nfcOpenResult;
    /**
     * Created on the first OPEN_FLASH and kept, so the torch state toggled by converse persists
     * between calls.
     */
    private FlashUtils utils;
    private NfcMatchingTask nfcMatchingTask;
    private WaterMarkTask waterMarkTask;
    private LocationDistanceTask locationDistanceTask;
    /**
     * Hex id of the last NFC tag read; getLocationEntity copies it into non-GPS entities.
     */
    private String nfcResultHex;


    /**
     * Places of the current inspection; a non-empty list is what makes isInspectRunning true.
     */
    private List<PlaceEntity> placeList = new ArrayList<>();
    /**
     * Holds latitude at index 0 and longitude at index 1 in the listener path, the order
     * LocationDistanceTask reads; it is cleared and refilled on each update.
     */
    private List<Double> latLngNumbers = new ArrayList<>();
    /**
     * Loaded from InspectSpUtil on START_LOCATION and CHECKING_PLACE; null until one of those
     * runs, which the boolean getters below treat as false.
     */
    private HighSettingEntity settingEntity;
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Set by START_MANAGE and EXIT_MANAGE; when true, tag reads go to the manage channel instead
     * of place matching.
     */
    private boolean isManageModel = false;
    /**
     * Remembers that location was started, so onResume restarts the service; stopLocation clears
     * it.
     */
    private boolean starLocation = false;

    /**
     * Takes the two doubles broadcast by MyLocationService, stores them in received order as index
     * 0 and 1, forwards them to Flutter as "a,b", and then tries a distance match.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MyLocationService.LOCATION_ACTION)) {
                double[] latLng = intent.getDoubleArrayExtra("latLng");
                latLngNumbers.clear();
                latLngNumbers.add(latLng[0]);
                latLngNumbers.add(latLng[1]);
                methodChannel.invokeMethod(UPDATE_LOCATION, latLng[0] + "," + latLng[1]);
                runDistanceCountTask();
            }
        }
    };

    /**
     * Stores latitude before longitude, matching the order LocationDistanceTask expects, then
     * reports the pair and tries a distance match the same way as the broadcast receiver.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            LogUtil.e("onLocationChanged:" + location.getLongitude() + "," + location.getLatitude());
            latLngNumbers.clear();
            latLngNumbers.add(location.getLatitude());
            latLngNumbers.add(location.getLongitude());
            LogUtil.e(latLngNumbers.toString());
            methodChannel.invokeMethod(UPDATE_LOCATION, latLngNumbers.get(0) + "," + latLngNumbers.get(1));
            runDistanceCountTask();
        }
    };

    /**
     * Activity创建
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the location receiver and every plugin before installing this handler, so
        // channel calls arriving afterwards find the native side ready.
        super.onCreate(savedInstanceState);
        registerReceivers();
        MapViewFactory.registerWith(this, savedInstanceState);
        QrCodeFactory.registerWith(this);
        DynamicQrCodePlugin.registerWith(this);
        BlueToothPlugin.registerWith(this);
        FingerPlugin.registerWith(this);
        RfIdPlugin.registerWith(this);
        PwdEncryptPlugin.registerWith(this);
        NetWorkPlugin.registerWith(this);
        UsbSocketPlugin.registerWith(this, this);
        ViewBytePlugin.registerWith(this, this);
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * 注册广播接收方
     **/
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyLocationService.LOCATION_ACTION);
        registerReceiver(locationReceiver, intentFilter);
    }


    /**
     * Dispatches by method name; names not listed fall through without any reply, and
     * SWITCH_ALIAS, START_LOCATION, RELEASE_TTS, CHECKING_PLACE, START_MANAGE, EXIT_MANAGE,
     * NOTIFY_SCAN, UPDATE_FACE_USER and LOG never call result here.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case SWITCH_ALIAS:
                setAlias((Integer) call.arguments);
                break;
            case START_LOCATION:
                // Settings are reloaded before starting so updateTimeTaskStatus sees the current
                // auto-report flag.
                settingEntity = InspectSpUtil.getHighSettingEntity();
                startLocation();
                break;
            case INIT_TTS:
                initTtsResult = result;
                initialTts((String) call.arguments);
                break;
            case TTS_SPEAK:
                ttsResult = result;
                ttsSpeak((String) call.arguments);
                break;
            case RELEASE_TTS:
                ttsRelease();
                break;
            case FLASH_IS_OPEN:
                // Camera.open() takes the first back-facing camera; it is released before
                // replying, and the mode string read from the parameters beforehand is returned.
                Camera camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                LogUtil.e(parameters.getFlashMode());
                camera.release();
                result.success(parameters.getFlashMode());
                break;
            case OPEN_FLASH:
                // Without a flash the reply is "off" and the method returns immediately.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    Toast.makeText(this, "你的手机没有闪光灯", Toast.LENGTH_LONG).show();
                    result.success("off");
                    return;
                }
                if (utils == null) {
                    utils = new FlashUtils(this);
                }
                // converse flips the torch; the reply reflects the state after flipping, "on" or
                // "off".
                utils.converse();
                result.success(utils.getStatus() ? "on" : "off");
                break;
            case GET_MEID:
                iMeiResult = result;
                getMeid();
                break;
            case CHECKING_PLACE:
                settingEntity = InspectSpUtil.getHighSettingEntity();
                String jsonString = (String) call.arguments;
                // The anonymous TypeToken subclass keeps the generic element type so Gson builds
                // PlaceEntity objects rather than maps.
                Type listType = new TypeToken<ArrayList<PlaceEntity>>() {
                }.getType();
                placeList = gson.fromJson(jsonString, listType);
                // NFC scanning starts only when the new list is non-empty and NFC is enabled in
                // settings; if the adapter is switched off the settings dialog is shown.
                if (isInspectRunning() && settingEntity.isNfcEnable()) {
                    int nfcStatus = startNfcScan();
                    if (nfcStatus == NFC_CLOSE) {
                        showNfcSettingsDialog();
                    }
                }
                // Location is always stopped, then restarted after 500 ms only while places exist,
                // so an empty list ends location updates and the timed report.
                stopLocation();
                if (isInspectRunning()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLocation();
                        }
                    }, 500);
                }
                break;
            case WATER_MARK:
                waterMarkResult = result;
                WaterMarkEntity waterMarkEntity = gson.fromJson((String) call.arguments, WaterMarkEntity.class);
                // A still-running task is cancelled first; its onCancelled answers the call that
                // launched it.
                if (waterMarkTask != null && waterMarkTask.getStatus() == AsyncTask.Status.RUNNING) {
                    waterMarkTask.cancel(true);
                }
                // The new task must be built after waterMarkResult is set above, because it copies
                // that field when constructed.
                waterMarkTask = new WaterMarkTask();
                waterMarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, waterMarkEntity);
                break;
            case OPEN_NFC:
                nfcOpenResult = result;
                // NFC_NOT_SUPPORT and NFC_OPEN are answered at once; NFC_CLOSE leaves
                // nfcOpenResult pending until nfcOpenStatus reports the outcome.
                int nfcStatus = startNfcScan();
                if (NFC_NOT_SUPPORT == nfcStatus) {
                    result.success(NFC_NOT_SUPPORT);
                } else if (NFC_CLOSE == nfcStatus) {
                    showNfcSettingsDialog();
                } else {
                    result.success(NFC_OPEN);
                }
                break;
            case EXIT_APP:
                // NFC and the location service are stopped before System.exit ends the process,
                // since the activity's own teardown does not run after exit.
                stopNfcScan(true);
                stopService(new Intent(this, MyLocationService.class));
                System.exit(0);
                break;
            case START_MANAGE:
                isManageModel = true;
                break;
            case EXIT_MANAGE:
                isManageModel = false;
                break;
            case NOTIFY_SCAN:
                String path = (String) call.arguments;
                // The file is announced three ways: a MediaScannerConnection scan with a JPEG MIME
                // type, a copy inserted into MediaStore decoded from the file, and an
                // ACTION_MEDIA_SCANNER_SCAN_FILE broadcast for the same path.
                MediaScannerConnection.scanFile(this, new String[]{path},
                        new String[]{"image/jpeg"},
                        (path1, uri) -> {
                            LogUtil.e("onScanCompleted:" + path1);
                        });
                //保存图片后发送广播通知更新数据库
                File file = new File(path);
                MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(file.getAbsolutePath()), file.getName(), null);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                this.sendBroadcast(intent);
                break;
            case START_REGISTER_FACE:
                // The reply is kept for onActivityResult, which answers true on RESULT_OK and
                // false on result code -99.
                this.result = result;
                String userInfo = (String) call.arguments;
                break;
            case UPDATE_FACE_USER:
                String userListJson = (String) call.arguments;
                break;
            case GET_JSON_PATH:
                // Replies with the external storage root directory, not a specific file path.
                result.success(Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            case LOG:
                LogUtil.e((String) call.arguments);
                break;
        }
    }

    /**
     * The timed report runs only while auto-report is enabled and a place list is loaded;
     * otherwise it is stopped, so this can be called after any change to either condition.
     */
    private void updateTimeTaskStatus() {
        if (locationAutoReport() && isInspectRunning()) {
            startTimeTask();
        } else {
            stopTimeTask();
        }
    }

    /**
     * Only one matching task is kept: a running one is cancelled and replaced, and the entity is
     * built now with the current tag id and coordinates.
     */
    private void runNfcMatchingTask(int type) {
        if (nfcMatchingTask != null && nfcMatchingTask.getStatus() == AsyncTask.Status.RUNNING) {
            nfcMatchingTask.cancel(true);
        }
        nfcMatchingTask = new NfcMatchingTask();
        nfcMatchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getLocationEntity(type));
    }

    /**
     * Distance matching needs auto-positioning or GPS test mode; with both off, or settingEntity
     * still null, it returns before touching the task.
     */
    private void runDistanceCountTask() {
        if (!autoPositionEnable() && !gpsTestModel()) {
            return;
        }
        // The previous task is cancelled even when no inspection runs, so its result is not posted
        // after the place list empties.
        if (locationDistanceTask != null && locationDistanceTask.getStatus() == AsyncTask.Status.RUNNING) {
            locationDistanceTask.cancel(true);
        }
        //巡检未开始时，只更新地理位置信息，不进行距离运算
        if (!isInspectRunning()) {
            return;
        }
        locationDistanceTask = new LocationDistanceTask();
        locationDistanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getLocationEntity(GPS));
    }

    /**
     * 构建LocationEntity
     **/
    private LocationEntity getLocationEntity(int currentPatrolType) {
        LocationEntity entity = new LocationEntity();
        entity.setPlaceEntityList(placeList);
        // With no coordinates yet, [0.0, 0.0] is stored in the field itself; sendCurrentLatLng
        // treats a leading 0 as no fix and skips sending.
        if (latLngNumbers == null || latLngNumbers.size() == 0) {
            latLngNumbers = new ArrayList<>();
            latLngNumbers.add(0.0);
            latLngNumbers.add(0.0);
        }
        entity.setPatrolType(currentPatrolType);
        //匹配巡检时，赋值tagId
        if (GPS != currentPatrolType) {
            entity.setTagId(nfcResultHex);
        }
        entity.setCurrentLonLat(latLngNumbers);
        entity.setAutoPositionRange(getAutoPositionRange());
        return entity;
    }

    @Override
    void getIMeiSuccess(String meid) {
        // Answers the reply stored by GET_MEID; a second callback for the same call would make the
        // Flutter reply throw IllegalStateException.
        iMeiResult.success(meid);
    }

    @Override
    void speechFinish() {
        // An empty string signals that speaking finished.
        ttsResult.success("");
    }

    @Override
    void resolveIntent(Intent intent) {
        // Handles only the three NFC discovery actions; other intents are ignored.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The raw tag id bytes are turned into hex by NfcInfoUtil, and the beep request goes
            // to Flutter before any matching.
            nfcResultHex = NfcInfoUtil.toHex(tag.getId());
            methodChannel.invokeMethod(PLAY_AUDIO_DI, null);
            // After 500 ms the hex is routed: in manage mode it goes to a new MethodChannel on
            // MANAGE_NFC_CHANNEL; otherwise it is matched only during an inspection with NFC
            // enabled. The field is read when the runnable runs, so the latest tag read by then is
            // used.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isManageModel()) {
                        MethodChannel manageNfcChannel = new MethodChannel(getFlutterView(), MANAGE_NFC_CHANNEL);
                        manageNfcChannel.invokeMethod(MANAGE_NFC_CONTENT, nfcResultHex);
                    } else {
                        if (!isInspectRunning()) {
                            showMessageDialog("请开始巡检后再读卡");
                            return;
                        }
                        if (isInspectRunning() && nfcEnable()) {
                            runNfcMatchingTask(NFC);
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    int getAutoPositionRange() {
        // Called only via getLocationEntity, whose callers first require autoPositionEnable,
        // gpsTestModel or nfcEnable to be true, and those need settingEntity to be non-null.
        return settingEntity.getAutoPositionRange();
    }

    @Override
    int getAutoPositionInterval() {
        // The stored setting times 1000; for example 10 becomes 10000.
        return settingEntity.getAutoPositionInterval() * 1000;
    }

    @Override
    boolean isInspectRunning() {
        // A non-empty place list is the only sign of a running inspection; a null list from Gson
        // counts as not running.
        return placeList != null && placeList.size() > 0;
    }

    @Override
    boolean locationAutoReport() {
        if (settingEntity == null) {
            return false;
        }
        return settingEntity.isLocationAutoReport();
    }

    @Override
    int getLocationAutoReportTime() {
        // Same scaling as the interval: a setting of 60 gives 60000.
        return settingEntity.getLocationAutoReportTime() * 1000;
    }

    @Override
    boolean autoPositionEnable() {
        if (settingEntity == null) {
            return false;
        }
        return settingEntity.isAutoPositionEnable();
    }

    @Override
    boolean gpsTestModel() {
        if (settingEntity == null) {
            return false;
        }
        return settingEntity.isGpsTestModel();
    }

    @Override
    boolean nfcEnable() {
        if (settingEntity == null) {
            return false;
        }
        return settingEntity.isNfcEnable();
    }

    @Override
    void nfcOpenStatus(boolean openStatus) {
        // The catches absorb a reply already submitted for this call and the case where OPEN_NFC
        // was never received and nfcOpenResult is null.
        try {
            //nfc权限打开为3，默认或者权限关闭为2
            if (openStatus) {
                nfcOpenResult.success(NFC_OPEN);
            } else {
                nfcOpenResult.success(NFC_CLOSE);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // Scanning resumes only when NFC turned on and an inspection is loaded, whether or not the
        // reply above succeeded.
        if (isInspectRunning() && openStatus) {
            startNfcScan();
        }
    }

    @Override
    void sendCurrentLatLng() {
        // Sends nothing before a real fix: the list must hold two values and its first must not be
        // the 0.0 placeholder.
        if (latLngNumbers != null && latLngNumbers.size() >= 2 && latLngNumbers.get(0) != 0) {
            methodChannel.invokeMethod(SEND_LOCATION, latLngNumbers.get(0) + "," + latLngNumbers.get(1));
        }
    }

    @Override
    boolean isManageModel() {
        return isManageModel;
    }

    @Override
    void initTtsResult(String ttsStatus) {
        // Replies once per INIT_TTS; nulling the field makes any later status call do nothing
        // until INIT_TTS stores a new reply.
        if (initTtsResult != null) {
            initTtsResult.success(ttsStatus);
            initTtsResult = null;
        }
    }


    @Override
    void showErrorMsg(String error) {
        // Errors are pushed to Flutter as a call of their own rather than through any pending
        // reply.
        methodChannel.invokeMethod(SHOW_NATIVE_MESSAGE, error);
    }


    /**
     * Finds the place bound to the scanned tag on the shared thread pool, so it can run alongside
     * the other tasks; runNfcMatchingTask keeps only one at a time.
     */
    public class NfcMatchingTask extends AsyncTask<LocationEntity, Integer, PlaceEntity> {

        @Override
        protected void onPreExecute() {
            LogUtil.e("開始時間：" + System.currentTimeMillis());
        }

        @Override
        protected PlaceEntity doInBackground(LocationEntity... params) {
            LocationEntity locationEntity = params[0];
            // Starts from a blank place carrying the scanned id, so an unmatched scan can still
            // report which card was read.
            PlaceEntity nearPlace = new PlaceEntity();
            nearPlace.setScanTagId(locationEntity.getTagId());
            try {
                List<PlaceEntity> placeList = locationEntity.getPlaceEntityList();
                // There is no break, so when several places share the tag id the last one wins; a
                // null scanned id matches nothing.
                for (PlaceEntity placeEntity : placeList) {
                    if (placeEntity.getTagId() != null && placeEntity.getTagId().equals(locationEntity.getTagId())) {
                        nearPlace = placeEntity;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // When a match is found this sets the patrol type on the object held in placeList
            // itself.
            nearPlace.setPatrolType(locationEntity.getPatrolType());
            return nearPlace;
        }

        @Override
        protected void onPostExecute(PlaceEntity placeEntity) {
            LogUtil.e("結束時間：" + System.currentTimeMillis());
            // A matched place always has a tag id, since the loop requires one; a result without
            // one gets the unregistered-card message with the scanned id.
            if (placeEntity.getTagId() != null) {
                methodChannel.invokeMethod(NEAREST_LOCATION, new Gson().toJson(placeEntity));
            } else {//卡号未绑定
                showMessageDialog("卡号" + placeEntity.getScanTagId() + "未注册或不属于本线路");
            }
        }

        @Override
        protected void onCancelled(PlaceEntity placeEntity) {
            super.onCancelled(placeEntity);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Picks an in-range place for the current position and attaches a distance entry for every
     * place in the list.
     */
    public class LocationDistanceTask extends AsyncTask<LocationEntity, Integer, PlaceEntity> {

        @Override
        protected void onPreExecute() {
            LogUtil.e("LocationDistanceTask 開始時間：" + System.currentTimeMillis());
        }

        @Override
        protected PlaceEntity doInBackground(LocationEntity... params) {
            //获取点位信息
            LocationEntity locationEntity = params[0];
            List<Double> latLng = locationEntity.getCurrentLonLat();
            // One entry is appended per place in list order, with -1 for places lacking
            // coordinates.
            List<Float> placeDistance = new ArrayList<>();
            PlaceEntity nearPlace = new PlaceEntity();
            try {
                List<PlaceEntity> placeList = locationEntity.getPlaceEntityList();
                for (PlaceEntity placeEntity : placeList) {
                    //点位经纬度为0
                    if (0 == placeEntity.getLatitude() || 0 == placeEntity.getLongitude()) {
                        placeDistance.add(-1F);
                        continue;
                    }

                    DPoint StartPoint = new DPoint();
                    // Index 1 is read as longitude and index 0 as latitude, the order
                    // mLocationListener stores.
                    StartPoint.setLongitude(latLng.get(1));
                    StartPoint.setLatitude(latLng.get(0));
                    DPoint EndPoint = new DPoint();
                    EndPoint.setLongitude(placeEntity.getLongitude());
                    EndPoint.setLatitude(placeEntity.getLatitude());
                    float distance = CoordinateConverter.calculateLineDistance(StartPoint, EndPoint);
                    placeDistance.add(distance);
                    // A null name marks nearPlace as still unset, so the first in-range place with
                    // a name is kept; with range 50 and distances 80, 30, 20, the second place is
                    // returned.
                    if (distance <= locationEntity.getAutoPositionRange()) {
                        if (null == nearPlace.getName()) {//第一个满足条件的点位
                            nearPlace = placeEntity;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If nothing is in range, the blank place carries the distances and patrol type, and
            // Flutter still receives it.
            nearPlace.setPlaceDistance(placeDistance);
            nearPlace.setPatrolType(locationEntity.getPatrolType());
            return nearPlace;
        }

        @Override
        protected void onPostExecute(PlaceEntity placeEntity) {
            LogUtil.e("LocationDistanceTask 結束時間：" + System.currentTimeMillis() + new Gson().toJson(placeEntity));
            //返回值不为空，通知Flutter更新
            if (placeEntity != null) {
                // Every result is sent, matched or not, so Flutter gets the distance list on each
                // fix.
                methodChannel.invokeMethod(NEAREST_LOCATION, new Gson().toJson(placeEntity));
            }
        }

        @Override
        protected void onCancelled(PlaceEntity placeEntity) {
            super.onCancelled(placeEntity);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    public class WaterMarkTask extends AsyncTask<WaterMarkEntity, Integer, String> {
        // 每个任务应答发起它的那次调用，后来的请求不会顶掉它
        private final MethodChannel.Result waterMarkResult = MainActivity.this.waterMarkResult;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(WaterMarkEntity... params) {
            WaterMarkEntity entity = params[0];
            // The EXIF rotation is read from the file first, then the decoded bitmap is
            // downsampled by ImageUtils toward 1080 by 1920.
            int degree = ImageUtils.getRotateDegree(entity.getPath());
            Bitmap srcBitmap = ImageUtils.compressBySampleSize(ImageUtils.getBitmap(new File(entity.getPath())), 1080, 1920);
            if (degree != 0) {
                // Rotating about the centre by that degree makes the watermark land on the upright
                // image.
                srcBitmap = ImageUtils.rotate(srcBitmap, degree, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);
            }
            // Text size is a twentieth of the width, for example 54 on a 1080-wide image, drawn
            // green from the top-left corner.
            srcBitmap = ImageUtils.addTextWatermark(srcBitmap, entity.getContent(), srcBitmap.getWidth() / 20, Color.GREEN, 0, 0);
            // The image is stored through MediaStore and its returned content Uri is converted to
            // a file, whose absolute path becomes the reply.
            File saveFile = UriUtils.uri2File(Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), srcBitmap, null, null)));
            return saveFile.getAbsolutePath();
        }


        @Override
        protected void onPostExecute(String resultFile) {
            try {
                // A reply already submitted for this call throws IllegalStateException, which is
                // caught and shown as a retry toast.
                waterMarkResult.success(resultFile);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                Toast.makeText(MainActivity.this, "图片处理失败，请再试一次", Toast.LENGTH_LONG).show();
            }
        }


        @Override
        protected void onCancelled(String res) {
            super.onCancelled(res);
            waterMarkResult.success(res); // 被新的请求取消时也应答本次调用
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Face verify: only RESULT_OK is forwarded, as START_VERIFY_FACE with the user info extra.
        if (requestCode == FACE_VERIFY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String faceUserInfo = data.getStringExtra(FACE_USER_INFO);
                methodChannel.invokeMethod(START_VERIFY_FACE, faceUserInfo);
            }
        } else if (requestCode == FACE_REGISTER_REQUEST_CODE) {
            // Registration: RESULT_OK answers true, -99 answers false, other codes leave the reply
            // unanswered; exceptions such as a missing stored reply are caught.
            try {
                if (resultCode == RESULT_OK) {
                    result.success(true);
                } else if (resultCode == -99) {
                    result.success(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the service on every resume while location is meant to be on.
        if (starLocation) {
            startLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed and the service stopped before the base
        // class tears down.
        unregisterReceiver(locationReceiver);
        stopService(new Intent(this, MyLocationService.class));
        super.onDestroy();
    }

    private void startLocation() {
        // The flag is set first so onResume can restart location; the timed report is then matched
        // to the settings.
        starLocation = true;
        startService(new Intent(this, MyLocationService.class));
        updateTimeTaskStatus();
    }

    private void stopLocation() {
        // stopTimeTask is called directly because updateTimeTaskStatus is not run on this path.
        starLocation = false;
        stopTimeTask();
        stopService(new Intent(this, MyLocationService.class));
    }


    /**
     * Leaves exactly one of three launcher components enabled for type 1, 2 or 3; other values
     * change nothing, and nothing changes if the chosen one is already enabled.
     */
    public void setAlias(int type) {
        PackageManager pm = getPackageManager();
        if (type == 1) {
            int flag = pm.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.SplashActivity"));
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != flag) {
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                // The two disables pass DONT_KILL_APP but this enable passes 0, which lets the
                // system stop the app, so it runs last.
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

            }
        } else if (type == 2) {
            int flag = pm.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.Splash2Activity"));
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != flag) {
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                // Same order as type 1: the other two are disabled first and the enable without
                // DONT_KILL_APP comes last.
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

            }
        } else if (type == 3) {
            int flag = pm.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.Splash3Activity"));
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != flag) {
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                // Same order again: enabling the chosen component is the final call because it may
                // stop the app.
                pm.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            }
        }
    }
}
