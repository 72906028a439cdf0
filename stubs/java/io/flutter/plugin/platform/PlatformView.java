// Stand-in for the Flutter engine: a native view embedded in the Dart UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
