/*
 * Drives the app's fingerprint and card-reader channels under Robolectric through a DartSide
 * launched fresh before each test and shut down after it, and plays the sensor and the reader
 * through the phone's console commands. A print listener raises moduleWaits whenever the
 * fingerprint module reports that it waits. query() resets that flag and blocks until it rises
 * again. The fingerprint test enrols a finger, stores a copy of its template, then identifies,
 * deletes and clears; the card test reads two presented cards.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdeto.serialportlib.utils.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {
    private static final String FINGER = "com.elneren.inspect.finger/channel";
    private static final String RFID = "com.elneren.inspect.rfId/channel";
    private DartSide dart;
    /**
     * Raised by the print listener and read by pumpUntil in query(); volatile so the write is seen
     * whichever thread prints.
     */
    private volatile boolean moduleWaits;

    @Before
    public void launch() throws Exception {
        dart = DartSide.device();
        // With |= the flag stays true after a matching line until query() clears it.
        dart.print(line -> moduleWaits |= line.startsWith("fingerprint module: waits"));
        dart.launch();
    }

    @After
    public void shutDown() {
        dart.shutDown();
    }

    /** A console command of the phone's devices. */
    private void console(String line) throws Exception {
        // The table is rebuilt from every device on each call. The first word picks the command
        // and the rest is its argument, so a line with no space or an unknown word throws.
        Map<String, Device.Command> table = new HashMap<>();
        dart.phone().forEach(device -> device.commands(table));
        String[] words = line.split(" ", 2);
        table.get(words[0]).run(dart, words[1]);
    }

    private JsonObject answer(String method, Object argument) {
        // The reply is cast to String and parsed as a JSON object.
        return JsonParser.parseString((String) dart.call(FINGER, method, argument).success(5000)).getAsJsonObject();
    }

    /** The finger on the sensor is identified; the app goes on identifying, and the module waits. */
    private JsonObject query() {
        // Cleared before the call, so only a "waits" line printed after this query counts.
        moduleWaits = false;
        JsonObject answer = answer("QUERY_FINGER", null);
        dart.pumpUntil(() -> moduleWaits, 5000);
        assertTrue(moduleWaits);
        return answer;
    }

    @Test
    public void fingerprintsAreEnrolledIdentifiedWrittenAndDeleted() throws Exception {
        assertEquals(true, dart.call(FINGER, "IS_JT30", null).success(1000));
        // With nothing enrolled yet, a query answers 205.
        assertEquals(205, answer("QUERY_FINGER", null).get("code").getAsInt());

        dart.call(FINGER, "REGISTER_FINGER", null);
        List<Integer> steps = new ArrayList<>();
        JsonObject step;
        // Collects exactly six pushes; the last one, code 1000, carries the new slot number and
        // template.
        do {
            step = JsonParser.parseString((String) dart.awaitPush(FINGER, "REGISTER_FINGER", 5000).argument)
                    .getAsJsonObject();
            steps.add(step.get("code").getAsInt());
        } while (steps.size() < 6);
        assertEquals(List.of(1001, 201, 1002, 201, 1003, 1000), steps);
        int number = step.get("fingerPrintNum").getAsInt();

        JsonObject copy = new JsonObject();
        // The same template is stored under number + 1, so two slots match it. Finger number + 1
        // is first identified as number, and once number is deleted, as number + 1.
        copy.addProperty("fingerPrintNum", number + 1);
        copy.addProperty("fpCode", step.get("fpCode").getAsString());
        assertEquals(301, answer("INSERT_FINGER", copy.toString()).get("code").getAsInt());
        assertFalse("the template went to the device log", logged(DataUtils.hexStringToBytes(step.get("fpCode").getAsString())));
        console("finger " + (number + 1));
        JsonObject found = query();
        assertEquals(204, found.get("code").getAsInt());
        assertEquals(number, found.get("fingerPrintNum").getAsInt());
        console("finger 99"); // a finger not enrolled
        assertEquals(202, query().get("code").getAsInt());
        assertEquals(107, answer("DELETE_FINGER", number).get("code").getAsInt());
        console("finger " + (number + 1));
        assertEquals(number + 1, query().get("fingerPrintNum").getAsInt());
        assertEquals(107, answer("CLEAR_ALL_FINGER", null).get("code").getAsInt());
        dart.call(FINGER, "DISPOSE", null);
    }

    /** Whether the device log holds 18 bytes of the template running, in hex or in Base64. */
    private static boolean logged(byte[] template) {
        List<String> logs = new ArrayList<>();
        // Newlines are removed so a template wrapped across lines still matches.
        ShadowLog.getLogs().forEach(item -> logs.add(item.msg.replace("\n", "")));
        // Every 18-byte window is tried: a 20-byte template checks the windows at 0, 1 and 2.
        for (int i = 0; i + 18 <= template.length; i++) {
            byte[] run = Arrays.copyOfRange(template, i, i + 18);
            String hex = DataUtils.byte2hex(run).toString();
            String base64 = Base64.getEncoder().encodeToString(run);
            if (logs.stream().anyMatch(log -> log.contains(hex) || log.contains(base64))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cardReaderPushesEachCardPresented() throws Exception {
        dart.call(FINGER, "IS_JT30", null); // opens the reader's line too; READ_ID opens it again
        dart.call(RFID, "READ_ID", null);
        console("card 12345678");
        // Each presented card yields one push carrying its id as text.
        assertEquals("12345678", dart.awaitPush(RFID, "READ_ID", 3000).argument);
        console("card 7F7E0A0B");
        assertEquals("7F7E0A0B", dart.awaitPush(RFID, "READ_ID", 3000).argument);
        dart.call(RFID, "DISPOSE", null);
    }
}
