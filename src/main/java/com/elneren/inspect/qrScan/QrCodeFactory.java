/*
 * Registers a native QR-scanner view with Flutter under the view type "qrcode": registerWith
 * installs this factory once per plugin registry, and each create call builds a new QrCodeView
 * that shares the factory's messenger.
 */
package com.elneren.inspect.qrScan;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * 类描述:二维码PlatformViewFactory 用于注册到flutter
 */
public class QrCodeFactory extends PlatformViewFactory {

    /**
     * View type string the Flutter side must use to embed this view.
     */
    public final static String viewType = "qrcode";

    private BinaryMessenger binaryMessenger;

    public QrCodeFactory(BinaryMessenger binaryMessenger) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new QrCodeView(context, binaryMessenger, id);
    }

    public static void registerWith(PluginRegistry registry) {
        final String key = QrCodeFactory.class.getCanonicalName();
        // The key is this class's canonical name, so a second call on the same registry returns
        // without registering again.
        if (registry.hasPlugin(key)) return;
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar.platformViewRegistry().registerViewFactory(viewType, new QrCodeFactory(registrar.messenger()));
    }
}
