/*
 * Answers the Flutter network channel. registerWith binds a single handler instance to that
 * channel. IS_CONNECTED replies with whether the device has a connected active network, and any
 * other method name gets notImplemented.
 */
package com.elneren.inspect.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class NetWorkPlugin implements MethodChannel.MethodCallHandler {
    private static final String IS_CONNECTED = "IS_CONNECTED";
    private Context mContext;

    /**
     * Private, so instances come only from registerWith, which passes in the registrar's context.
     */
    private NetWorkPlugin(Context context) {
        this.mContext = context;
    }

    public static void registerWith(PluginRegistry registry) {
        PluginRegistry.Registrar registrar = registry.registrarFor(NetWorkPlugin.class.getCanonicalName());
        MethodChannel channel = new MethodChannel(registrar.messenger(), "com.elneren.inspect/network_channel");
        channel.setMethodCallHandler(new NetWorkPlugin(registrar.context()));
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case IS_CONNECTED:
                result.success(isConnected());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network; that case answers false
        // rather than failing.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
