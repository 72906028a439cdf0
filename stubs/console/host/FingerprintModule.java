// Part of the Dart-side console's stand-in for the phone: the fingerprint module on the serial line
// /dev/ttyMT1, powered through the ROM's "custservice" (android.app.CustServiceManager, registered
// here as the application context's system service, as the vendor ROM provides it). It answers only
// while its power node reads 1. It speaks the module's protocol: 24-byte commands (55 AA, command,
// length, parameter, checksum) answered by 24-byte responses (AA 55, command, length, result 0 or 1,
// data or error code, checksum: the low 16 bits of the byte sum), and data packets (5A A5 in,
// A5 5A out) carrying 570-byte templates. It keeps the enrolled templates by number (the app's
// number + 1); a finger is its template. Identify captures the finger on the sensor, and
// waits while there is none or the one there was captured already (it asks to lift it: F4);
// enroll presses the finger on the sensor, or a new one if none lies there, three times at once
// (an enrolled finger is refused: 19h).
// Console: finger <number> lays the finger the app enrolled under that number (a number with none:
// a finger not enrolled) on the sensor, finger none lifts it.
package host;

import android.app.CustServiceManager;
import android.content.Context;

import com.valdeto.serialportlib.fingerprint.Fingerprint24Manager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

class FingerprintModule implements Device {
    private static final int TEMPLATE = 570;
    private static final int IDENTIFY = 0x0102, ENROLL = 0x0103, CLEAR = 0x0105, CLEAR_ALL = 0x0106,
            EMPTY_ID = 0x0107, STATUS = 0x0108, READ = 0x010A, WRITE = 0x010B;
    private final Map<Integer, byte[]> templates = new TreeMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Random random = new Random();
    private CustServiceManager power;
    private SerialLine line;
    private DartSide dart;
    private byte[] finger;
    private boolean captured;
    private boolean identifying;

    @Override
    public void setUp(DartSide dart) throws Exception {
        this.dart = dart;
        power = new CustServiceManager();
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        ((ShadowContextImpl) Shadow.extract(base)).setSystemService("custservice", power);
        line = new SerialLine("/dev/ttyMT1", this::receive);
        dart.own(line);
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("finger", (dart, args) -> lay(args.equals("none") ? null : Integer.parseInt(args) + 1));
    }

    private synchronized void lay(Integer number) {
        finger = number == null ? null : templates.containsKey(number) ? templates.get(number) : newFinger();
        captured = false;
        if (identifying && finger != null) {
            identifying = false;
            capture();
        }
    }

    private synchronized void receive(byte[] bytes) {
        if (power.readSysFileStatusInt(Fingerprint24Manager.FINGERPRINTName) != 1) {
            return;
        }
        received.write(bytes, 0, bytes.length);
        byte[] data = received.toByteArray();
        int at = 0;
        while (data.length - at >= 6) {
            boolean command = data[at] == 0x55 && data[at + 1] == (byte) 0xAA;
            boolean template = data[at] == 0x5A && data[at + 1] == (byte) 0xA5;
            int size = command ? 24 : template ? 8 + u16(data, at + 4) : 1;
            if (data.length - at < size) {
                break;
            }
            byte[] packet = Arrays.copyOfRange(data, at, at += size);
            if (command && sum(packet, 22) == u16(packet, 22)) {
                command(u16(packet, 2), u16(packet, 6));
            } else if (template) {
                template(packet);
            }
        }
        received.reset();
        received.write(data, at, data.length - at);
    }

    private void command(int code, int number) {
        identifying = false;
        switch (code) {
            case EMPTY_ID:
                int empty = 1;
                while (templates.containsKey(empty)) {
                    empty++;
                }
                respond(code, 0, empty);
                break;
            case STATUS:
                respond(code, 0, templates.containsKey(number) ? 1 : 0);
                break;
            case ENROLL:
                enroll(number);
                break;
            case IDENTIFY:
                if (templates.isEmpty()) {
                    respond(code, 1, 0x15);
                } else if (finger == null || captured) {
                    if (finger != null) {
                        respond(code, 0, 0xFFF4);
                    }
                    identifying = true;
                    dart.show("fingerprint module: waits for a finger on the sensor"
                            + (finger != null ? " (the one there was read: lift it, lay one again)" : ""));
                } else {
                    capture();
                }
                break;
            case READ:
                if (templates.containsKey(number)) {
                    respond(code, 0, TEMPLATE);
                    send(dataPacket(code, 0, number, templates.get(number)));
                } else {
                    respond(code, 1, 0x13);
                }
                break;
            case WRITE:
                respond(code, 0, TEMPLATE);
                break;
            case CLEAR:
                boolean removed = templates.remove(number) != null;
                respond(code, removed ? 0 : 1, removed ? number : 0x13);
                break;
            case CLEAR_ALL:
                int count = templates.size();
                templates.clear();
                respond(code, 0, count);
                break;
        }
    }

    private void enroll(int number) {
        if (templates.containsKey(number)) {
            respond(ENROLL, 1, 0x14);
            return;
        }
        byte[] pressed = finger != null ? finger : newFinger();
        for (int press = 1; press <= 3; press++) {
            respond(ENROLL, 0, 0xFFF0 + press);
            if (match(pressed) != null) {
                respond(ENROLL, 1, 0x19);
                return;
            }
            respond(ENROLL, 0, 0xFFF4);
        }
        templates.put(number, pressed);
        respond(ENROLL, 0, number, 0);
    }

    private void capture() {
        captured = true;
        Integer number = match(finger);
        respond(IDENTIFY, number != null ? 0 : 1, number != null ? number : 0x12);
    }

    private Integer match(byte[] template) {
        for (Map.Entry<Integer, byte[]> entry : templates.entrySet()) {
            if (Arrays.equals(entry.getValue(), template)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A template the app writes: 5A A5, command, length, number, the template, checksum. */
    private void template(byte[] packet) {
        int number = u16(packet, 6);
        boolean whole = packet.length == 10 + TEMPLATE
                && sum(packet, packet.length - 2) == u16(packet, packet.length - 2);
        if (whole) {
            templates.put(number, Arrays.copyOfRange(packet, 8, 8 + TEMPLATE));
        }
        send(dataPacket(WRITE, whole ? 0 : 1, whole ? number : 0x30, new byte[0]));
    }

    private byte[] newFinger() {
        byte[] template = new byte[TEMPLATE];
        random.nextBytes(template);
        return template;
    }

    private void respond(int code, int result, int... values) {
        byte[] packet = new byte[24];
        packet[0] = (byte) 0xAA;
        packet[1] = 0x55;
        put(packet, 2, code);
        put(packet, 4, 2 + 2 * values.length);
        put(packet, 6, result);
        for (int i = 0; i < values.length; i++) {
            put(packet, 8 + 2 * i, values[i]);
        }
        send(packet);
    }

    private static byte[] dataPacket(int code, int result, int value, byte[] template) {
        byte[] packet = new byte[12 + template.length];
        packet[0] = (byte) 0xA5;
        packet[1] = 0x5A;
        put(packet, 2, code);
        put(packet, 4, packet.length - 8);
        put(packet, 6, result);
        put(packet, 8, value);
        System.arraycopy(template, 0, packet, 10, template.length);
        return packet;
    }

    private void send(byte[] packet) {
        put(packet, packet.length - 2, sum(packet, packet.length - 2));
        line.write(packet);
    }

    private static int sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8;
    }

    private static void put(byte[] bytes, int at, int value) {
        bytes[at] = (byte) value;
        bytes[at + 1] = (byte) (value >> 8);
    }
}
