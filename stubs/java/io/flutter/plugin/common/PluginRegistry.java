// Stand-in for the Flutter engine: the v1 plugin registry and each plugin's registrar.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    /**
     * This has fewer methods than Flutter's Registrar.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
