/*
 * Robolectric tests that drive the app through its Flutter channels via DartSide and check the
 * Android side effects. They cover torch state and toasts for the flash calls, watermarked
 * pictures saved to the media store, scanner notification, QR text parsing, marker images for map
 * statuses, and the qrcode view's camera and scan pushes. Each test launches a fresh device side
 * and shuts it down afterwards.
 */
package com.elneren.inspect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import host.CameraDevice;
import host.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPictureTest {
    /**
     * These must equal the channel names the app registers for the calls to reach it.
     */
    private static final String MAIN = "com.elneren.inspect/main_channel";
    private static final String QR_SCAN = "com.elneren.inspect/qrScan";
    private final Context app = RuntimeEnvironment.getApplication();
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

    /** A JPEG of a white scene with a red band along its top, stored turned as a camera with that EXIF orientation does. */
    private String jpeg(String name, int width, int height, int orientation) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // Only rotate-90 counts as turned here; any other orientation value draws the band as on
        // an unturned picture.
        boolean turned = orientation == ExifInterface.ORIENTATION_ROTATE_90;
        Canvas canvas = new Canvas(picture);
        // Paints the band on the stored pixels: the top eighth normally, or the left eighth when
        // turned, because a 90° clockwise turn brings the stored left edge to the top. For
        // example, a turned 1600x1200 picture gets a 200x1200 strip.
        canvas.clipRect(0, 0, turned ? width / 8 : width, turned ? height : height / 8);
        canvas.drawColor(Color.RED);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation goes into EXIF only after compressing, because Bitmap.compress writes no
        // orientation tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getAbsolutePath();
    }

    private int albumCount(String path) {
        // Counts media-store rows whose file path equals path, so 1 means the picture is
        // registered exactly once.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            return rows.getCount();
        }
    }

    /**
     * Each channel may differ by less than 60, so colours shifted by JPEG compression and scaling
     * still match; for example, a pixel read as (230, 20, 25) passes as red.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 60 && Math.abs(Color.green(color) - Color.green(expected)) < 60
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 60;
    }

    @Test
    public void openFlashSwitchesTheTorchAndWithoutAFlashShowsTheToast() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // OPEN_FLASH toggles: the first call turns the torch of camera "0" on and answers on, and
        // the second turns it off.
        assertEquals("on", dart.call(MAIN, "OPEN_FLASH", null).success(1000));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals("off", dart.call(MAIN, "OPEN_FLASH", null).success(1000));
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // FLASH_IS_OPEN answers auto and logs the same word under the inspect0 tag.
        assertEquals("auto", dart.call(MAIN, "FLASH_IS_OPEN", null).success(1000));
        assertTrue(ShadowLog.getLogsForTag("inspect0").stream().anyMatch(log -> log.msg.equals("auto")));

        // With the flash feature removed, OPEN_FLASH answers off and shows the no-flash toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        assertEquals("off", dart.call(MAIN, "OPEN_FLASH", null).success(1000));
        assertEquals("你的手机没有闪光灯", ShadowToast.getTextOfLatestToast());
    }

    /** A wide picture comes back scaled within 1080x1920, one taken turned comes back upright; both carry the green text. */
    @Test
    public void waterMarkSavesTheUprightScaledPictureWithGreenTextToTheAlbum() throws Exception {
        String wide = jpeg("wide.jpg", 2400, 1600, ExifInterface.ORIENTATION_NORMAL);
        String turned = jpeg("turned.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        // The expected sizes keep each picture's shape. 2400x1600 is 3:2 and gives 600x400. The
        // turned 1600x1200 is stored 4:3 but is 3:4 upright, so 600x800 shows the turn was
        // applied.
        int[][] sizes = {{600, 400}, {600, 800}};
        String[] pictures = {wide, turned};
        for (int i = 0; i < 2; i++) {
            String path = (String) dart.call(MAIN, "WATER_MARK", "{\"path\":\"" + pictures[i]
                    + "\",\"content\":\"巡检 2026-12-10\"}").success(20000);
            // The answer is the saved picture's path, and it must be in the album exactly once.
            assertEquals(1, albumCount(path));
            Bitmap saved = BitmapFactory.decodeFile(path);
            int width = saved.getWidth();
            int height = saved.getHeight();
            assertArrayEquals(sizes[i], new int[]{width, height});
            // Sampled three quarters across, clear of the text on the left. height/20 lies inside
            // the top-eighth band: for example, row 20 of 400, where the band reaches row 50.
            assertTrue(near(saved.getPixel(width * 3 / 4, height / 20), Color.RED));
            // The middle must be white, so the band ended up at the top and not along a side.
            assertTrue(near(saved.getPixel(width * 3 / 4, height / 2), Color.WHITE));
            int green = 0;
            // Counts green pixels in the top-left area, width/2 across and width/15 down (300x40
            // for a 600-wide picture); more than 50 means the text was drawn there.
            for (int y = 0; y < width / 15; y++) {
                for (int x = 0; x < width / 2; x++) {
                    green += near(saved.getPixel(x, y), Color.GREEN) ? 1 : 0;
                }
            }
            assertTrue("green text pixels: " + green, green > 50);
        }
    }

    @Test
    public void notifyScanAddsThePictureToTheMediaStore() throws Exception {
        String path = jpeg("scan.jpg", 320, 240, ExifInterface.ORIENTATION_NORMAL);
        dart.call(MAIN, "NOTIFY_SCAN", path);

        // The path must reach the media scanner, get a media-store row whose file decodes 320
        // pixels wide, and be broadcast as a scan-file intent carrying its file URI.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(320, BitmapFactory.decodeFile(rows.getString(0)).getWidth());
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                        && Uri.fromFile(new File(path)).equals(intent.getData())));
    }

    @Test
    public void getQrResultAnswersCardAndCheckCodeOrNull() {
        String channel = "com.elneren.inspect/qr_channel";
        // The answer is the first field upper-cased, joined to the second by =, with later fields
        // dropped; text without those fields answers null.
        assertEquals("1A2B3C=7", dart.call(channel, "GET_QR_RESULT", "1a2b3c,7,85,20200101").success(1000));
        assertNull(dart.call(channel, "GET_QR_RESULT", "hello").success(1000));
    }

    /** Each status paints the number's label in its own colour (shape_uncheck / shape_pass / shape_error)
     *  and shows its own pin (ic_poi_uncheck / ic_poi_pass / ic_poi_error) below it. */
    @Test
    public void viewByteRepliesAMarkerPngInTheStyleOfItsStatus() {
        // The label colour for each status, which must appear only in the marker for that status.
        Map<String, Integer> styles = new HashMap<>();
        styles.put("unCheck", 0xFF9E9E9E);
        styles.put("pass", 0xFF4CAF50);
        styles.put("abnormal", 0xFFF44336);
        Set<Integer> pins = new HashSet<>();
        for (Map.Entry<String, Integer> style : styles.entrySet()) {
            Map<String, Object> marker = new HashMap<>();
            marker.put("content", "12");
            marker.put("status", style.getKey());
            // The reply must start with the 8-byte PNG signature.
            byte[] png = (byte[]) dart.send("com.elneren.inspect/view_byte_channel", marker).await(1000);
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, Arrays.copyOf(png, 8));
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 16);
            // Samples the pin at the centre, 8 rows above the bottom (hence a height over 16). It
            // must be opaque and, through the set, differ from every other status's pin.
            int pin = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 8);
            assertTrue(style.getKey(), Color.alpha(pin) == 0xFF && pins.add(pin));
            Map<Integer, Integer> counts = new HashMap<>();
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
                }
            }
            // Exact colour counts work because PNG is lossless. The colour of this status must
            // cover more than 20 pixels, and the other two colours at most 20.
            for (int color : styles.values()) {
                assertEquals(style.getKey(), color == style.getValue(), counts.getOrDefault(color, 0) > 20);
            }
        }
    }

    @Test
    public void qrcodeViewPushesEachCodeSeenAndFollowsScanAndFlashCalls() throws Exception {
        dart.createView("qrcode", 1, null);
        assertTrue(CameraDevice.sees(dart, "HELLO-42"));
        // The decoded text arrives as a START_SCAN push on the qrScan channel, with the text as
        // its argument.
        assertEquals("HELLO-42", dart.awaitPush(QR_SCAN, "START_SCAN", 2000).argument);
        dart.call(QR_SCAN, "START_SCAN", null);
        CameraDevice.sees(dart, "巡检点-7");
        assertEquals("巡检点-7", dart.awaitPush(QR_SCAN, "START_SCAN", 2000).argument);

        // The open camera is kept to show that STOP_SCAN released it and the next START_SCAN
        // opened a different one.
        Camera first = CameraDevice.openCamera(dart);
        dart.call(QR_SCAN, "STOP_SCAN", null);
        assertTrue(shadowOf(first).isReleased());
        dart.call(QR_SCAN, "START_SCAN", null);
        assertNotSame(first, CameraDevice.openCamera(dart));
        CameraDevice.sees(dart, "RESUMED");
        assertEquals("RESUMED", dart.awaitPush(QR_SCAN, "START_SCAN", 2000).argument);

        dart.call(QR_SCAN, "OPEN_FLASH", null);
        // The flash calls set torch mode, then off mode, on whichever camera is open now, here the
        // one opened after the restart.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraDevice.openCamera(dart).getParameters().getFlashMode());
        dart.call(QR_SCAN, "CLOSE_FLASH", null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraDevice.openCamera(dart).getParameters().getFlashMode());
    }
}
