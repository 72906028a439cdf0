package com.elneren.inspect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import host.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Launch and SWITCH_ALIAS: which launcher entry is the enabled one. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private DartSide dart;

    @After
    public void shutDown() {
        dart.shutDown();
    }

    // entry `index` is the only enabled one as the launcher sees it (manifest defaults + set states:
    // Robolectric marks each activity it starts enabled, so the states alone can't tell)
    private static void assertEnabled(int index) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Index 1 is SplashActivity; other indexes add the number, so 3 gives Splash3Activity.
        assertEquals(List.of("com.elneren.inspect.Splash" + (index == 1 ? "" : index) + "Activity"),
                entries.stream().map(entry -> entry.activityInfo.name).collect(Collectors.toList()));
    }

    @Test
    public void launchEnablesTheStoredStyleAndOpensMain() throws Exception {
        dart = DartSide.device();
        // each launch starts from the entry the previous one enabled; 7 is outside 1-3 and changes nothing
        int[][] styleThenEnabled = {{1, 1}, {2, 2}, {3, 3}, {7, 3}};
        for (int[] step : styleThenEnabled) {
            // Null before the first launch. After that, the previous activity is torn down so each
            // step is a fresh launch.
            if (dart.activityController() != null) {
                dart.activityController().pause().stop().destroy();
            }
            // Read at launch, so it must be set before the activity starts.
            dart.prefs("flutter.styleIndex", String.valueOf(step[0]));
            assertNotNull(dart.launch().getFlutterView());
            assertEnabled(step[1]);
        }
    }

    @Test
    public void switchAliasEnablesThatEntry() throws Exception {
        dart = DartSide.device();
        dart.launch();
        // 0 is not a valid alias and leaves entry 3 enabled; 1 goes back to SplashActivity.
        int[][] aliasThenEnabled = {{3, 3}, {0, 3}, {1, 1}};
        for (int[] step : aliasThenEnabled) {
            // Each step starts from the entry the previous step enabled.
            dart.call("com.elneren.inspect/main_channel", "SWITCH_ALIAS", step[0]);
            assertEnabled(step[1]);
        }
    }
}
