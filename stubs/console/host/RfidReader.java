// Part of the Dart-side console's stand-in for the phone: the ID/IC card reader on the serial line
// /dev/ttyMT0, powered through the ROM's "custservice" node GPIO2 (off unless the app switched it
// on). A card held to the powered reader (console: card <serial, 8 hex digits>) is sent as one
// frame: 7F, the 4 serial bytes twice, 7F, any 7F or 7E inside escaped as 7E 5E or 7E 5D.
package host;

import android.app.CustServiceManager;

import com.valdeto.serialportlib.rfid.Rfid24Manager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.Map;

class RfidReader implements Device {
    private SerialLine line;

    @Override
    public void setUp(DartSide dart) throws Exception {
        line = new SerialLine("/dev/ttyMT0", fromApp -> { });
        dart.own(line);
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("card", (dart, args) -> {
            if (!args.matches("\\p{XDigit}{8}")) {
                throw new IllegalArgumentException("card <serial: 8 hex digits>");
            }
            Object power = RuntimeEnvironment.getApplication().getSystemService("custservice");
            if (!(power instanceof CustServiceManager)
                    || ((CustServiceManager) power).readSysFileStatusInt(Rfid24Manager.RFIDName) != 1) {
                dart.show("card reader: switched off");
                return;
            }
            byte[] serial = HexFormat.of().parseHex(args);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x7F);
            for (int i = 0; i < 8; i++) {
                int b = serial[i % 4] & 0xFF;
                if (b == 0x7F || b == 0x7E) {
                    frame.write(0x7E);
                    b = b == 0x7F ? 0x5E : 0x5D;
                }
                frame.write(b);
            }
            frame.write(0x7F);
            line.write(frame.toByteArray());
        });
    }
}
