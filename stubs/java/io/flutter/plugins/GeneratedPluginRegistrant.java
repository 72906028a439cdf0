// Stand-in for the file the Flutter tool generates for the Dart packages' own native plugins. None of
// them is this project's, so it registers nothing.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
