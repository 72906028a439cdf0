// Part of the Dart-side console's stand-in for the phone: its NFC controller and the system's tag
// dispatch. The phone has NFC (PackageManager.FEATURE_NFC and an NfcAdapter), switched on, unless the
// console says `nfc off` (present, switched off) or `nfc none` (no NFC at all). A tag touching the phone
// is read only while NFC is on: the system sends ACTION_TAG_DISCOVERED with the Tag and its id to the
// running MainActivity (singleTop, as foreground dispatch or its manifest filter brings it: onNewIntent).
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.HexFormat;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PhoneNfc implements Device {

    @Override
    public void setUp(DartSide dart) {
        set("on");
    }

    @Override
    public void commands(Map<String, Command> table) {
        table.put("nfc", (dart, args) -> {
            set(args);
            dart.show("nfc " + args);
        });
        table.put("tag", (dart, args) -> touch(dart, args));
    }

    /** NFC present and on, present and off, or absent. */
    public static void set(String state) {
        if (!state.matches("on|off|none")) {
            throw new IllegalArgumentException("nfc on|off|none");
        }
        Context app = RuntimeEnvironment.getApplication();
        boolean present = !state.equals("none");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        ShadowNfcAdapter.setNfcHardwareExists(present);
        if (present) {
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(state.equals("on"));
        }
    }

    /** A tag with that id (hex) touches the phone while the app runs. */
    public static void touch(DartSide dart, String hex) {
        if (!hex.matches("([0-9a-fA-F]{2})+")) {
            throw new IllegalArgumentException("tag <id in hex, two digits a byte>");
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        if (adapter == null || !adapter.isEnabled()) {
            dart.show("tag not read: NFC is " + (adapter == null ? "absent" : "off"));
            return;
        }
        byte[] id = HexFormat.of().parseHex(hex);
        // This tag carries no technologies and no NDEF message, so its getTechList() is empty,
        // unlike a tag that a real phone reads.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
        Activity activity = dart.activity();
        // what foreground dispatch's PendingIntent (or the manifest's TAG_DISCOVERED filter) names
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        dart.show("tag " + hex + " read");
        dart.activityController().newIntent(intent);
        dart.pump(0);
    }
}
