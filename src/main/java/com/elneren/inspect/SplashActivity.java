/*
 * Splash screen that reads a stored style index and keeps exactly one of three splash components
 * enabled through PackageManager. It then starts MainActivity, finishes itself and fades out. When
 * it is launched from the launcher into a task that already has activities, it finishes at once so
 * that the existing screen reappears. Components are switched with DONT_KILL_APP, so the running
 * process is not killed.
 */
package com.elneren.inspect;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.elneren.inspect.utils.InspectSpUtil;

public class SplashActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN intent that arrives when this activity is not the task root means the
        // app is already running. Finishing here returns the user to the existing task instead of
        // showing a new splash.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash);

        // Style 1, 2 and 3 select SplashActivity, Splash2Activity and Splash3Activity. Any other
        // value skips the component switch and simply opens MainActivity.
        int styleIndex = InspectSpUtil.getStyleIndex();
        Intent mainIntent = new Intent(this, MainActivity.class);

        PackageManager packageManager = getPackageManager();

        if (styleIndex == 1) {
            // The switch runs only if the target component is not explicitly ENABLED. A component
            // that has never been changed reports DEFAULT, so the first run with style 1 still
            // rewrites all three states.
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != packageManager.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.SplashActivity"))) {
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                // These flags are added only when a switch happened, so MainActivity then opens in
                // a new task document.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
        } else if (styleIndex == 2) {
            // Example: stored style 2 with Splash2Activity not yet ENABLED disables SplashActivity
            // and Splash3Activity, then enables Splash2Activity.
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != packageManager.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.Splash2Activity"))) {
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
        } else if (styleIndex == 3) {
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != packageManager.getComponentEnabledSetting(new ComponentName(getPackageName(), "com.elneren.inspect.Splash3Activity"))) {
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.SplashActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash2Activity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(this, "com.elneren.inspect.Splash3Activity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
        }

        // overridePendingTransition runs after finish, so the fade replaces the default transition
        // for this exit.
        startActivity(mainIntent);

        finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
