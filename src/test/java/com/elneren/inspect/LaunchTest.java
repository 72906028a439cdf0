package com.elneren.inspect;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;

import host.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private DartSide dart;

    @After
    public void shutDown() {
        dart.shutDown();
    }

    private static int state(String activity) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        return pm.getComponentEnabledSetting(new ComponentName("com.elneren.inspect", "com.elneren.inspect." + activity));
    }

    @Test
    public void launchEnablesTheStoredStyleAndOpensMain() throws Exception {
        dart = DartSide.device();
        dart.prefs("flutter.styleIndex", "2");
        MainActivity main = dart.launch();

        assertNotNull(main.getFlutterView());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Splash2Activity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Splash3Activity"));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                dart.call("com.elneren.inspect/main_channel", "GET_JSON_PATH", null).success(1000));
    }
}
