/*
 * Robolectric tests of the main channel covering the device id, the storage path, logging in
 * pieces, and speech setup, refusal and release. Each test launches a fresh device side and shuts
 * it down afterwards.
 */
package com.elneren.inspect;

import android.os.Environment;
import android.telephony.TelephonyManager;

import host.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GET_MEID, GET_JSON_PATH, LOG and speech on the main channel. */
@RunWith(RobolectricTestRunner.class)
public class MainChannelTest {
    private static final String MAIN = "com.elneren.inspect/main_channel";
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
     * Joins the messages of every tag starting with inspect in log order with no separator, so a
     * text logged in pieces reads back whole.
     */
    private static String appLog() {
        return ShadowLog.getLogs().stream().filter(item -> item.tag.startsWith("inspect"))
                .map(item -> item.msg).collect(Collectors.joining());
    }

    /**
     * Finds the worker thread by the name NonBlockSyntherizer gives its HandlerThread, to tell
     * whether the engine's thread still runs.
     */
    private static boolean engineThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("NonBlockSyntherizer-thread") && thread.isAlive());
    }

    @Test
    public void meidIsTheKeptRandomIdOrTheDevicesImei() throws Exception {
        String first = (String) dart.call(MAIN, "GET_MEID", null).success(1000);
        // Without an IMEI, a 15-character id is made; later calls answer the same id, and it is
        // stored in Android/inspect_imei.txt.
        assertEquals(15, first.length());
        assertEquals(first, dart.call(MAIN, "GET_MEID", null).success(1000));
        File kept = new File(Environment.getExternalStorageDirectory(), "Android/inspect_imei.txt");
        assertEquals(first, new String(Files.readAllBytes(kept.toPath()), "UTF-8"));

        // Once the device reports an IMEI, GET_MEID answers with it instead of the stored id.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setImei("867530912345678");
        assertEquals("867530912345678", dart.call(MAIN, "GET_MEID", null).success(1000));
    }

    @Test
    public void jsonPathAndLog() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                dart.call(MAIN, "GET_JSON_PATH", null).success(1000));
        // LogUtil logs in pieces of 2000 characters: all of a longer text arrives
        StringBuilder text = new StringBuilder();
        // The text reaches at least 4500 characters, so it spans three 2000-character pieces.
        while (text.length() < 4500) {
            text.append("巡检日志 line ").append(text.length()).append(';');
        }
        // Cleared first, so appLog holds only what LOG writes.
        ShadowLog.clear();
        dart.call(MAIN, "LOG", text.toString());
        assertEquals(text.toString(), appLog());
    }

    @Test
    public void speechIsRefusedByTheEngineAndReleased() {
        String answer = (String) dart.call(MAIN, "INIT_TTS", "SN-1").success(5000);
        // Initialisation is answered with the engine's failure text, which names the sn that was
        // passed in.
        assertTrue(answer, answer.startsWith("initTts 初始化失败，错误码：-1，online engine auth failure"));
        assertTrue(answer, answer.contains("sn SN-1 not authorised"));

        // no speech starts: the engine refuses a short text and a long one (spoken in pieces); no answer
        ShadowLog.clear();
        DartSide.Pending speak = dart.call(MAIN, "TTS_SPEAK", "请到达巡检点");
        dart.call(MAIN, "TTS_SPEAK", "第一段，".repeat(20));
        String refused = "【error】speak 失败，错误码：-300【error】batchSpeak 失败，错误码：-300";
        // Waits until both refusals are logged, each as an error line with code -300.
        dart.pumpUntil(() -> appLog().equals(refused), 2000);
        assertEquals(refused, appLog());
        // A refused speak never answers Dart.
        assertFalse(speak.answered());

        assertTrue(engineThreadAlive());
        // RELEASE_TTS leads to NonBlockSyntherizer.release, which posts RELEASE and quits the
        // looper, so the engine thread ends shortly after.
        dart.call(MAIN, "RELEASE_TTS", null);
        dart.pumpUntil(() -> !engineThreadAlive(), 2000);
        assertFalse(engineThreadAlive());
    }
}
