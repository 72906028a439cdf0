// Part of the Dart-side console's stand-in for the phone: its GPS receiver. The phone's location is
// on (the GPS provider enabled) and the app may use it (the user granted the location permissions
// the Dart side asks for). After `gps <lat>,<lng>` (WGS-84) the receiver has a fix there and, as
// a GPS chip does, reports it to the system's location manager now and every second until the phone
// moves (the next `gps`). A fix carries what real ones carry (satellites used, altitude, accuracy):
// AMap's SDK takes a fix without them for a mock one and drops it.
package host;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class GpsReceiver implements Device {
    private static Handler clock;
    private static double[] position;

    @Override
    public void setUp(DartSide dart) {
        manager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        clock = new Handler(Looper.getMainLooper());
        dart.own(() -> clock.removeCallbacksAndMessages(null));
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("gps", (dart, args) -> {
            String[] p = args.split(",");
            moveTo(dart, Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()));
        });
    }

    /** The phone is now at lat,lng: the receiver reports a fix there, now and every second. */
    public static void moveTo(DartSide dart, double lat, double lng) {
        position = new double[]{lat, lng};
        dart.show("gps fix " + lat + "," + lng);
        clock.removeCallbacksAndMessages(null);
        report();
        dart.pump(0);
    }

    private static ShadowLocationManager manager() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static void report() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position[0]);
        fix.setLongitude(position[1]);
        // Altitude, accuracy and satellite count are fixed here (30 m, 5 m, 8 satellites), whereas
        // a real receiver reports values that vary from fix to fix.
        fix.setAltitude(30);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        manager().simulateLocation(fix);
        clock.postDelayed(GpsReceiver::report, 1000);
    }
}
