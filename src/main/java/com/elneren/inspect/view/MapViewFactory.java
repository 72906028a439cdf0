/*
 * Registers a Flutter platform view factory under the view type com.elneren.inspect/manage_map
 * that builds a new AMapView for each embedded map. Creation arguments are decoded with
 * StandardMessageCodec and passed on as a parameter map, while the messenger and saved state given
 * at registration are shared by every view the factory creates.
 */
package com.elneren.inspect.view;

import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class MapViewFactory extends PlatformViewFactory {
    private static String viewType="com.elneren.inspect/manage_map";
    private BinaryMessenger binaryMessenger;
    private Bundle savedInstanceState;

    public MapViewFactory(BinaryMessenger binaryMessenger,Bundle savedInstanceState){
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger=binaryMessenger;
        this.savedInstanceState=savedInstanceState;
    }
    @Override
    public PlatformView create(Context context, int id, Object args) {
        // The decoded arguments must be a map holding POI_LOCATION, which AMapView reads once the
        // map has loaded.
        Map<String, Object> params = (Map<String, Object>) args;
        return new AMapView(context,binaryMessenger,id,params,savedInstanceState);
    }

    public static void registerWith(PluginRegistry registry, Bundle savedInstanceState) {
        final String key = MapViewFactory.class.getCanonicalName();
        // Keyed on this class's name, so repeated calls on one registry register nothing more and
        // a later savedInstanceState is ignored.
        if (registry.hasPlugin(key)) {
            return;
        }
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar
                .platformViewRegistry()
                .registerViewFactory(
                        viewType, new MapViewFactory(registrar.messenger(),savedInstanceState));
    }
}
