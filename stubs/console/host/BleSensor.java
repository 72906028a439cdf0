// Part of the Dart-side console's stand-in for the phone: its Bluetooth radio, on unless `ble off`
// (`ble on`), and the BLE vibration sensors within its reach. `ble-device <name> <mac>` is a sensor whose
// E104-BT module advertises its name and its service every 100 ms, seen by every scan the phone runs,
// until a link is up. When the app connects, the module's side of the link comes up with its
// serial-transparent service FFE0: notify characteristic FFE1 (with its 0x2902 descriptor) and write
// characteristic FFE2 (the app's requests; the sensor takes whatever it is asked). `ble-notify <hex bytes>`
// is a frame the sensor sends once the app has enabled notifications; `ble-drop` drops the link.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class BleSensor implements Device {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, ScanResult> advertising = new LinkedHashMap<>();
    private static DartSide dart;
    private static Handler radio;
    private static BluetoothGatt link;
    private static BluetoothGattCharacteristic notifier;

    private static final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (link != null && shadowOf(link).isClosed()) {
                dart.show("ble link closed by the phone");
                link = null;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            for (ScanResult result : scanner == null ? new ScanResult[0] : advertising.values().toArray(new ScanResult[0])) {
                if (!up() || !link.getDevice().equals(result.getDevice())) {
                    for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            radio.postDelayed(this, 100);
        }
    };

    @Override
    public void setUp(DartSide dart) {
        BleSensor.dart = dart;
        advertising.clear();
        link = null;
        notifier = null;
        radio = new Handler(Looper.getMainLooper());
        dart.own(() -> radio.removeCallbacksAndMessages(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("ble", (dart, args) -> {
            if (!args.matches("on|off")) {
                throw new IllegalArgumentException("ble on|off");
            }
            power(args.equals("on"));
        });
        table.put("ble-device", (dart, args) -> {
            int space = args.lastIndexOf(' ');
            if (space < 0) {
                throw new IllegalArgumentException("ble-device <name> <mac>");
            }
            advertise(args.substring(0, space).trim(), args.substring(space + 1).trim());
        });
        table.put("ble-notify", (dart, args) -> notify(args));
        table.put("ble-drop", (dart, args) -> drop());
    }

    /** The phone's Bluetooth is switched on or off (off drops the link). */
    public static void power(boolean on) {
        if (!on && up()) {
            drop();
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        dart.show("ble " + (on ? "on" : "off"));
    }

    /** A sensor with that name and mac comes within reach and advertises. */
    public static void advertise(String name, String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(BleSensor::accept);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[9 + text.length]; // flags, 16-bit service uuids (FFE0), complete local name
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF, (byte) (text.length + 1), 9}, 0, packet, 0, 9);
        System.arraycopy(text, 0, packet, 9, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(packet), -60, SystemClock.elapsedRealtimeNanos());
        advertising.put(mac, result);
        radio.removeCallbacks(advertise);
        radio.post(advertise);
        dart.show("ble " + name + " " + mac + " advertising");
    }

    /** The app connects: the module's side of the link comes up with its service. */
    private static void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt side = shadowOf(gatt);
        side.addDiscoverableService(service);
        side.allowCharacteristicNotification(notify);
        link = gatt;
        notifier = notify;
        radio.post(() -> {
            if (link == gatt && !side.isClosed()) {
                side.notifyConnection(gatt.getDevice().getAddress());
                dart.show("ble link up " + gatt.getDevice().getAddress());
            }
        });
    }

    private static boolean up() {
        return link != null && shadowOf(link).isConnected();
    }

    /** The link is up and the app has enabled notifications on FFE1. */
    public static boolean listening() {
        return up() && Arrays.equals(notifier.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The sensor sends a frame (hex bytes, spaces allowed) as a notification of FFE1. */
    public static void notify(String hex) {
        byte[] frame = HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
        if (!listening()) {
            dart.show("ble not sent: " + (up() ? "notifications not enabled" : "no link"));
            return;
        }
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, notifier, frame);
        dart.show("ble notified " + hex.trim());
        dart.pump(0);
    }

    /** The link drops (the sensor goes out of reach or is switched off). */
    public static void drop() {
        if (!up()) {
            dart.show("ble no link");
            return;
        }
        shadowOf(link).notifyDisconnection(link.getDevice().getAddress());
        link = null;
        dart.show("ble link dropped");
        dart.pump(0);
    }
}
