/*
 * Robolectric tests of the main channel's NFC and location work. Each test launches the app with
 * saved high settings: NFC on, auto-positioning within 50 m, and position interval and report time
 * both 1. It then drives the app with main-channel calls, simulated NFC touches from PhoneNfc and
 * GPS fixes from GpsReceiver, and reads the pushes that come back. Place lists go in as JSON
 * through CHECKING_PLACE, and matches come back as NEAREST_LOCATION pushes decoded into
 * PlaceEntity. The last test calls the activity's inner matching tasks directly to pin down their
 * rules.
 */
package com.elneren.inspect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.elneren.inspect.entity.LocationEntity;
import com.elneren.inspect.entity.PlaceEntity;
import com.elneren.inspect.utils.NfcInfoUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import host.DartSide;
import host.GpsReceiver;
import host.PhoneNfc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OPEN_NFC, manage mode, place matching by NFC tag and by GPS, location reports. */
@RunWith(RobolectricTestRunner.class)
public class PlaceMatchingTest {
    private static final String MAIN = "com.elneren.inspect/main_channel";
    /**
     * In manage mode, tag ids go out on this channel instead of being matched to places.
     */
    private static final String MANAGE = "com.elneren.inspect/manage_nfc_channel";
    // 泵房 at the GCJ-02 point AMap makes of the GPS fix 30.5,114.3; 配电室 2.5 km north; 仓库 not surveyed
    private static final String PLACES = "[{\"name\":\"配电室\",\"tagId\":\"11223344\",\"latitude\":30.52,\"longitude\":114.3054},"
            + "{\"name\":\"泵房\",\"tagId\":\"0A8B0CFF\",\"latitude\":30.49756,\"longitude\":114.30543},"
            + "{\"name\":\"仓库\",\"tagId\":\"55667788\"}]";
    private DartSide dart;

    @After
    public void shutDown() {
        dart.shutDown();
    }

    /**
     * The settings JSON is stored under flutter.highSetting before launch, so it is already in
     * place when the app starts.
     */
    private MainActivity launch() throws Exception {
        dart = DartSide.device();
        dart.prefs("flutter.highSetting", "{\"nfcEnable\":true,\"autoPositionEnable\":true,\"autoPositionRange\":50,"
                + "\"autoPositionInterval\":1,\"locationAutoReport\":true,\"locationAutoReportTime\":1}");
        return dart.launch();
    }

    private DartSide.Pending call(String method, Object argument) {
        return dart.call(MAIN, method, argument);
    }

    /** Waits for a push of that method on the main channel that is wanted, dropping others. */
    private String await(String method, Predicate<String> wanted, long millis) {
        // A one-element array lets the lambda hand its result out to the enclosing method.
        String[] found = new String[1];
        dart.pumpUntil(() -> {
            // Each pump drains every queued push of that method. Unwanted pushes are taken and
            // discarded, so a later wait can't see them. The loop stops as soon as one passes the
            // predicate.
            for (DartSide.Push push; found[0] == null && (push = dart.take(MAIN, method)) != null; ) {
                found[0] = wanted.test((String) push.argument) ? (String) push.argument : null;
            }
            return found[0] != null;
        }, millis);
        // On timeout the test fails with a message that names the method.
        assertNotNull("no wanted " + method, found[0]);
        return found[0];
    }

    /**
     * Each NEAREST_LOCATION push is decoded once for the predicate, and the wanted one is decoded
     * again for the caller. The wait is up to 15 s, because location matches come from periodic
     * fixes.
     */
    private PlaceEntity awaitPlace(Predicate<PlaceEntity> wanted) {
        return place(await("NEAREST_LOCATION", json -> wanted.test(place(json)), 15000));
    }

    private static PlaceEntity place(String json) {
        return new Gson().fromJson(json, PlaceEntity.class);
    }

    @Test
    public void openNfcAnswersFromTheAdapterAndTheSettingsDialog() throws Exception {
        MainActivity main = launch();
        // OPEN_NFC answers 3 with the adapter on and 1 with no adapter ("none"). With the adapter
        // off it shows a dialog: the negative button answers 2. The positive button opens NFC
        // settings for a result and delays the answer until that result comes back.
        assertEquals(3, call("OPEN_NFC", null).success(1000));
        PhoneNfc.set("none");
        assertEquals(1, call("OPEN_NFC", null).success(1000));

        PhoneNfc.set("off");
        DartSide.Pending cancelled = call("OPEN_NFC", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, cancelled.success(1000));

        DartSide.Pending enabled = call("OPEN_NFC", null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.intent.getAction());
        // The call stays unanswered while the settings screen is open.
        assertFalse(enabled.answered());
        PhoneNfc.set("on");
        // Delivering the settings result, with code 0 and an empty intent, is what makes the app
        // check the adapter again. The adapter is now on, so the answer is 3.
        shadowOf(main).receiveResult(settings.intent, 0, new Intent());
        assertEquals(3, enabled.success(1000));
    }

    @Test
    public void manageModeSendsTagIdsToTheManageChannel() throws Exception {
        launch();
        call("START_MANAGE", null);
        // The lower-case tag id comes out upper-cased on the manage channel, after a PLAY_AUDIO_DI
        // push on the main channel.
        PhoneNfc.touch(dart, "04a1b2c3");
        dart.awaitPush(MAIN, "PLAY_AUDIO_DI", 1000);
        assertEquals("04A1B2C3", dart.awaitPush(MANAGE, "MANAGE_NFC_CONTENT", 2000).argument);

        call("EXIT_MANAGE", null);
        // After EXIT_MANAGE, with no inspection started, a touch only gets a message on the main
        // channel.
        PhoneNfc.touch(dart, "04a1b2c3");
        assertEquals("请开始巡检后再读卡", dart.awaitPush(MAIN, "SHOW_NATIVE_MESSAGE", 2000).argument);
        assertNull(dart.take(MANAGE, "MANAGE_NFC_CONTENT"));
    }

    @Test
    public void checkingPlaceMatchesTagsToPlaces() throws Exception {
        launch();
        call("CHECKING_PLACE", PLACES);
        // The lower-case 0a8b0cff matches the stored 0A8B0CFF of 泵房.
        PhoneNfc.touch(dart, "0a8b0cff");
        dart.awaitPush(MAIN, "PLAY_AUDIO_DI", 1000);
        PlaceEntity found = awaitPlace(at -> at.getPatrolType() != 4); // not the location's matching
        assertEquals("泵房", found.getName());
        // Patrol type 2 marks a match by tag. Type 4 pushes come from location matching, which
        // runs at the same time.
        assertEquals(2, found.getPatrolType());

        // The same bytes in reverse order match no place. The message names the id in upper case.
        PhoneNfc.touch(dart, "ff0c8b0a");
        assertEquals("卡号FF0C8B0A未注册或不属于本线路", dart.awaitPush(MAIN, "SHOW_NATIVE_MESSAGE", 2000).argument);
    }

    @Test
    public void gpsFixesUpdateMatchAndReportTheLocation() throws Exception {
        launch();
        // The fix is set before START_LOCATION, so the first update already carries it. The fix
        // 30.5,114.3 is reported after conversion as a latitude starting 30.4975, which is where
        // 泵房 is stored.
        GpsReceiver.moveTo(dart, 30.5, 114.3);
        call("START_LOCATION", null);
        await("UPDATE_LOCATION", at -> at.startsWith("30.4975"), 15000);

        call("CHECKING_PLACE", PLACES);
        PlaceEntity near = awaitPlace(at -> "泵房".equals(at.getName()));
        // Type 4 means the place was matched by location, not by tag.
        assertEquals(4, near.getPatrolType());
        List<Float> distances = near.getPlaceDistance();
        // Distances follow the order of PLACES: over 2 km to 配电室, under 1 m to 泵房, and -1 for 仓库,
        // which has no coordinates.
        assertTrue(distances.get(0) > 2000 && distances.get(1) < 1 && distances.get(2) == -1);

        // 1.1 km north of 泵房, 1.4 km south of 配电室: no place within 50 m
        GpsReceiver.moveTo(dart, 30.51, 114.3);
        // The predicate picks the push computed from the new fix by its distance to 泵房, between
        // 1000 and 1200 m. Pushes still coming from the earlier fix are dropped. A null name means
        // no place matched.
        PlaceEntity none = awaitPlace(at -> at.getPlaceDistance().get(1) > 1000 && at.getPlaceDistance().get(1) < 1200);
        assertNull(none.getName());
        assertEquals(-1f, none.getPlaceDistance().get(2), 0);

        // Old pushes are cleared so that the report checked is one made after the move. Its
        // latitude of 30.5075 is the converted 30.51 fix.
        dart.clearPushes();
        assertTrue(await("SEND_LOCATION", at -> true, 10000).startsWith("30.5075"));
        // Reports repeat, so a second one comes within 3 s.
        await("SEND_LOCATION", at -> true, 3000);

        // An empty place list stops the reports. After a 200 ms pump lets pending ones out and
        // they are cleared, 1.5 s passes with none.
        call("CHECKING_PLACE", "[]");
        dart.pump(200);
        dart.clearPushes();
        dart.pump(1500);
        assertNull(dart.take(MAIN, "SEND_LOCATION"));
    }

    @Test
    public void matchingRules() throws Exception {
        // The matching tasks are inner classes, so they are built on the launched activity.
        MainActivity main = launch();
        List<PlaceEntity> places = new Gson().fromJson(PLACES, new TypeToken<List<PlaceEntity>>() { }.getType());
        LocationEntity at = new LocationEntity();
        at.setPlaceEntityList(places);
        // A range of 3000 m puts both 配电室, about 2.5 km away, and 泵房, at 0 m, within range.
        at.setAutoPositionRange(3000);
        at.setPatrolType(4);
        // The list holds 泵房's latitude, then its longitude.
        at.setCurrentLonLat(Arrays.asList(30.49756, 114.30543));
        // the first place within range wins, not the nearest
        assertEquals("配电室", main.new LocationDistanceTask().doInBackground(at).getName());

        // tag ids compared in NfcInfoUtil's form: upper-case hex, two digits a byte, in the id's order
        at.setTagId(NfcInfoUtil.toHex(new byte[]{0x0A, (byte) 0x8B, 0x0C, (byte) 0xFF}));
        // doInBackground runs directly on the test thread. The id built by toHex must equal the
        // stored 0A8B0CFF for 泵房 to be found.
        assertEquals("泵房", main.new NfcMatchingTask().doInBackground(at).getName());
    }
}
