/*
 * Robolectric tests of the Bluetooth channel against an E104 vibration sensor simulated by
 * BleSensor. Each test scans and connects, then asks for a reading and answers it with a hex
 * notification frame, checking the number the app pushes back as GET_RESULT. SCAN_LIST pushes
 * carry a JSON BlueDeviceEntity whose type marks the scan phase: 1 when it starts, 2 for a found
 * device, 3 when it ends. After each test the BleManager instance is destroyed before DartSide
 * shuts down.
 */
package com.elneren.inspect.blueTooth;

import android.provider.Settings;

import com.elneren.inspect.blueTooth.jwm.fastble.BleManager;
import com.elneren.inspect.entity.BlueDeviceEntity;
import com.google.gson.Gson;

import host.BleSensor;
import host.DartSide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibrationSensorTest {
    private static final String BLUE = "com.elneren.inspect.blue/channel";
    private static final String MAC = "E1:04:00:00:00:01";
    private DartSide dart;

    @After
    public void shutDown() {
        // BleManager is reached through getInstance, so it is destroyed here before the app goes.
        BleManager.getInstance().destroy();
        dart.shutDown();
    }

    /**
     * Waits for the next SCAN_LIST push and decodes its JSON into a BlueDeviceEntity.
     */
    private BlueDeviceEntity scanPush(long timeoutMillis) {
        return new Gson().fromJson((String) dart.awaitPush(BLUE, "SCAN_LIST", timeoutMillis).argument, BlueDeviceEntity.class);
    }

    /** Launches the app with an E104 sensor and a band in reach, scans and connects to the sensor. */
    private void connect() throws Exception {
        dart = DartSide.device();
        dart.launch();
        dart.pump(0); // the looper's clock catches up with the launch before the 10 s scan starts
        BleSensor.advertise("Mi Band 4", "C8:0F:10:00:00:01");
        BleSensor.advertise("E104-BT5011A", MAC);
        dart.call(BLUE, "SCAN_LIST", null);
        // The first push opens the scan with type 1. The next one, type 2, carries the sensor.
        assertEquals(1, scanPush(1000).getType());
        BlueDeviceEntity found = scanPush(2000);
        assertEquals(2, found.getType());
        assertEquals("E104-BT5011A", found.getName());
        assertEquals(MAC, found.getMac());
        assertNull(dart.take(BLUE, "SCAN_LIST")); // the band advertised first and was not pushed
        // CONNECT_DEVICE takes the MAC and answers true.
        assertEquals(true, dart.call(BLUE, "CONNECT_DEVICE", MAC).success(1000));
        assertEquals(3, scanPush(0).getType()); // connecting ends the scan
        // Frames sent before the app listens to the sensor would be lost, so the test waits for
        // that first.
        dart.pumpUntil(BleSensor::listening, 3000);
        assertTrue(BleSensor.listening());
    }

    /**
     * Asks for a value, then sends the sensor's reply frame. The value comes as a GET_RESULT push,
     * not as the call's answer, so the Pending is ignored.
     */
    private Object read(String method, String frame) {
        dart.call(BLUE, method, null);
        BleSensor.notify(frame);
        return dart.awaitPush(BLUE, "GET_RESULT", 1000).argument;
    }

    @Test
    public void sensorIsScannedConnectedReadAndDropped() throws Exception {
        connect();
        assertEquals(true, dart.call(BLUE, "BLUE_ENABLE", null).success(1000));
        dart.call(BLUE, "BLUE_SETTING", null);
        // BLUE_SETTING opens the system Bluetooth settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // In the speed frame, bytes 5 and 6 are 03 and 05, giving 3 + 5 / 10 = 3.5.
        assertEquals(3.5, read("GET_SPEED", "01 00 21 00 00 03 05"));

        // a new 10 s scan while a request goes unanswered for 5 s
        long start = System.currentTimeMillis();
        dart.call(BLUE, "SCAN_LIST", null);
        dart.call(BLUE, "GET_TEMPERATURE", null);
        assertEquals(1, scanPush(0).getType());
        // A request left without a frame is answered 0 after about 5 s. The rescan ends with type
        // 3 after about 10 s.
        assertEquals(0, dart.awaitPush(BLUE, "GET_RESULT", 7000).argument);
        // The 4500 and 9500 ms bounds leave slack below the 5 s and 10 s times.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertEquals(3, scanPush(7000).getType());
        assertTrue(System.currentTimeMillis() - start >= 9500);

        // A dropped link comes to Dart as a CONNECT_DEVICE push of false.
        BleSensor.drop();
        assertEquals(false, dart.awaitPush(BLUE, "CONNECT_DEVICE", 1000).argument);
    }

    @Test
    public void framesAreReadByTheirTypeByte() throws Exception {
        connect();
        assertEquals(2.3, read("GET_ACCELERATION", "01 00 11 00 00 02 03"));          // byte 5 + byte 6 / 10
        assertEquals(400.0, read("GET_DISPLACEMENT", "FF 01 00 31 00 00 01 90"));     // FF skipped; 5 * 256 + 6, unsigned
        assertEquals(258.3, read("GET_TEMPERATURE", "01 00 61 00 00 00 00 01 02 03")); // 7 * 256 + 8 + 9 / 10

        // short frames, frames not starting with 01, and heartbeats give no value
        dart.call(BLUE, "GET_TEMPERATURE", null);
        // The temperature frame is one byte short, the speed frame is one byte short, FF 01 00 is
        // too short, one frame starts 02, and the repeated 01 00 55 frames are ignored.
        for (String frame : new String[] {"01 00 61 00 00 00 00 FF 12", "01 00 21 00 00 03", "FF 01 00",
                "02 00 61 00 00 00 00 FF 12 05", "01 00 55", "01 00 55"}) {
            BleSensor.notify(frame);
        }
        // The request stays open through the ignored frames and is answered by the first valid
        // one.
        assertNull(dart.take(BLUE, "GET_RESULT"));
        BleSensor.notify("01 00 61 00 00 00 00 FF 12 05"); // FF high byte: -(8 + 9 / 10)
        // 0x12 is 18 and 0x05 adds 0.5, so the value is -18.5.
        assertEquals(-18.5, dart.awaitPush(BLUE, "GET_RESULT", 1000).argument);
    }
}
