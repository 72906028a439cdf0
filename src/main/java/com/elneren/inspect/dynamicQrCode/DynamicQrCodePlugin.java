/*
 * Bridges a Flutter method channel to a native decoder. registerWith builds the channel, installs
 * a handler that keeps the registrar's context, and initialises the ZDBleSdk singleton with the
 * activity's application. On GET_QR_RESULT, onMethodCall passes the string argument to decode and
 * replies with what it returns. decode hands a data file under the app's external files directory
 * to the Jni routine. The channel is static, so each registration replaces the previous one.
 */
package com.elneren.inspect.dynamicQrCode;

import android.content.Context;

import com.elneren.inspect.blueTooth.jwm.zd.ZDBleSdk;
import com.elneren.inspect.utils.LogUtil;
import com.calrenia.qrcode.Jni;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class DynamicQrCodePlugin implements MethodChannel.MethodCallHandler {
    private static final String GET_QR_RESULT = "GET_QR_RESULT";
    private static MethodChannel qrMethodChannel;
    private Context mContext;

    private DynamicQrCodePlugin(Context context) {
        this.mContext = context;
    }

    public static void registerWith(PluginRegistry registry) {
        PluginRegistry.Registrar registrar = registry.registrarFor(DynamicQrCodePlugin.class.getCanonicalName());
        qrMethodChannel = new MethodChannel(registrar.messenger(), "com.elneren.inspect/qr_channel");
        qrMethodChannel.setMethodCallHandler(new DynamicQrCodePlugin(registrar.context()));
        ZDBleSdk.getInstance().init(registrar.activity().getApplication());
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case GET_QR_RESULT :
                // The argument must be a String, and the reply is passed through unchanged, null
                // included.
                result.success(decode((String) methodCall.arguments));
                break;
            default:
                break;
        }
    }

    public String decode(String qrString) {
        LogUtil.e("開始解碼1:" + qrString);
        String result = null;
        int ret;
        // 卡号、校验码、电池电量、出厂时间
        int[] codeInfo = new int[4];

        try {
            //1 调用函数
            //文件名
            String gProDatName = mContext.getExternalFilesDir(null).getAbsolutePath() + "/00000013_JHG.dat";
            LogUtil.e("開始解碼2:" + gProDatName);
            Jni jni = new Jni();
            // The native call fills codeInfo in place and reports success by returning 0; any
            // other value leaves result null.
            ret = jni.ZOOYAPI_GetCodeII(gProDatName, qrString, codeInfo);

            //2 解析结果
            if (ret == 0) {
                //解析正确
                StringBuilder strResult = new StringBuilder();
                strResult.append("result:");
                strResult.append("scan success");
                strResult.append("卡号：");
                strResult.append(Integer.toHexString(codeInfo[0]));
                strResult.append(" ");
                strResult.append("校验码：");
                strResult.append(Integer.toString(codeInfo[1]));
                strResult.append(" ");
                strResult.append("电池电量：");
                strResult.append(Integer.toString(codeInfo[2]));
                strResult.append(" ");
                strResult.append("出厂时间：");
                strResult.append(Integer.toString(codeInfo[3]));
                LogUtil.e(strResult.toString());
                LogUtil.e("開始解碼3:" + Integer.toHexString(codeInfo[0]));
                // Only the first two slots reach the reply. For example, codeInfo {0x1a2b, 7, ...}
                // gives "1A2B=7", and a negative card number prints as eight hex digits, so -1
                // gives "FFFFFFFF=7".
                result = Integer.toHexString(codeInfo[0]).toUpperCase() + "=" + Integer.toString(codeInfo[1]);
            }

        } catch (Exception e) {
            // An exception anywhere in the block is only logged, so the caller gets the same null
            // as for a non-zero native result.
            LogUtil.e(e.getLocalizedMessage());
        }
        return result;
    }
}
