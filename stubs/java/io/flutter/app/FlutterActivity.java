// Stand-in for the Flutter engine's v1 FlutterActivity: an Activity that holds the FlutterView and is
// the registry of the plugins; a plugin key may be registered only once, as in the engine.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.FlutterView;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterView flutterView;
    private final Set<String> pluginKeys = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is made but never set as the content view, unlike the engine's v1
        // FlutterActivity, whose delegate does that in onCreate.
        flutterView = new FlutterView(this);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public boolean hasPlugin(String pluginKey) {
        return pluginKeys.contains(pluginKey);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (!pluginKeys.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterView;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return flutterView;
            }
        };
    }
}
