/*
 * Robolectric tests that drive the app's map platform view and two method channels through
 * DartSide, which plays the Flutter side: it sends method calls and waits for the pushes the app
 * sends back. Each test gets a fresh DartSide that is launched before the test and shut down after
 * it. The map test creates the view and places POI markers by call. It reads the view's marker
 * field by reflection to check that markers are replaced and cleared. The plugin test swaps the
 * shadow connectivity state between calls and checks the string the password channel returns.
 */
package com.elneren.inspect;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.elneren.inspect.view.AMapView;

import host.DartSide;

import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map view, NetWorkPlugin and PwdEncryptPlugin. */
@RunWith(RobolectricTestRunner.class)
public class MapAndPluginsTest {
    /**
     * This one channel both takes the POI_LOCATION and CLEAR_MAP_POI calls and carries the
     * POI_LOCATION push that the app sends back.
     */
    private static final String MAP = "com.elneren.inspect/manage_map_channel";
    private DartSide dart;

    @Before
    public void launch() throws Exception {
        dart = DartSide.device();
        dart.launch();
    }

    @After
    public void shutDown() {
        dart.shutDown();
    }

    /**
     * Sends a "lat,lng" string and expects the app to push the point back in the form given as
     * pushed. It then reads the declared field marker of AMapView from the view, so the view
     * passed in must be an AMapView. Returns whatever marker the view holds after the call.
     */
    private Marker place(PlatformView view, String latLng, String pushed) throws Exception {
        dart.call(MAP, "POI_LOCATION", latLng);
        assertEquals(pushed, dart.awaitPush(MAP, "POI_LOCATION", 1000).argument);
        Field marker = AMapView.class.getDeclaredField("marker");
        // setAccessible lets the read work whatever the field's access modifier is.
        marker.setAccessible(true);
        return (Marker) marker.get(view);
    }

    @Test
    public void mapViewPlacesAndClearsThePoiMarker() throws Exception {
        // The creation argument already carries an initial POI before any call is made.
        PlatformView view = dart.createView("com.elneren.inspect/manage_map", 1, Map.of("POI_LOCATION", "30.5,114.3"));
        // The MapView is kept so that, after dispose, the test can compare the AMap it hands out.
        MapView mapView = view.getView().findViewById(R.id.map);

        // The app echoes the point with six decimals: 30.51 becomes 30.510000, and at the next
        // placement 30.5234567 rounds to 30.523457.
        Marker first = place(view, "30.51,114.31", "30.510000,114.310000");
        assertEquals(30.51, first.getPosition().latitude, 1e-9);
        assertEquals(114.31, first.getPosition().longitude, 1e-9);
        // a new POI takes the place of the previous marker
        Marker second = place(view, "30.5234567,114.3", "30.523457,114.300000");
        // Placing the second POI removed the first Marker object itself, not just hid it.
        assertTrue(first.isRemoved());
        assertFalse(second.isRemoved());
        // CLEAR_MAP_POI takes a null argument and removes whatever marker is current.
        dart.call(MAP, "CLEAR_MAP_POI", null);
        assertTrue(second.isRemoved());

        // The AMap is captured before dispose, because afterwards the same MapView returns a
        // different instance.
        AMap map = mapView.getMap();
        view.dispose();
        assertNotSame(map, mapView.getMap());
    }

    @Test
    public void networkAndPasswordPlugins() {
        // IS_CONNECTED answers true only when the active network is connected. A disconnected
        // Wi-Fi network answers false, and so does no active network at all.
        String network = "com.elneren.inspect/network_channel";
        // Robolectric's phone starts on a connected mobile network
        assertEquals(true, dart.call(network, "IS_CONNECTED", null).success(1000));
        // The shadow of the app's own ConnectivityManager lets the active network be swapped
        // between calls.
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // The arguments give type TYPE_WIFI, subtype 0, available true, and both detailed and
        // plain state DISCONNECTED.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(false, dart.call(network, "IS_CONNECTED", null).success(1000));
        // A null active network is answered false rather than making the call fail.
        connectivity.setActiveNetworkInfo(null);
        assertEquals(false, dart.call(network, "IS_CONNECTED", null).success(1000));

        // lower-case hex, two digits a byte (its second byte is 0x0a)
        assertEquals("e10adc3949ba59abbe56e057f20f883e",
                dart.call("com.elneren.inspect/pwd_encrypt_channel", "ENCRYPT", "123456").success(1000));
    }
}
