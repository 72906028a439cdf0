/*
 * Robolectric tests of the app's USB sync service, which listens on local port 10086 for the PC
 * program. The test opens a socket to it as the PC and exchanges frames. Each frame is a
 * single-quoted header giving cmd, para, size, count and index, followed by size payload bytes.
 * The test checks the frames the app writes and what it passes to Dart: send replies, pushes and
 * an event stream. Bytes from the app gather in got until a whole frame is there. A last test
 * feeds ReadDataFromSocket a scripted stream.
 */
package com.elneren.inspect.usbSocket;

import host.DartSide;
import host.ServiceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The app's USB sync with the PC program; the test's socket on 127.0.0.1:10086 plays the PC. */
@RunWith(RobolectricTestRunner.class)
public class UsbSyncTest {
    private static final String USB = "com.elneren.inspect/usb_channel";
    private static final String SOCKET = "com.elneren.inspect/usb_socket_channel";
    private static final String USERS = "com.elneren.inspect/usb_user_channel";
    /**
     * The first match in the buffer is the current frame's size, because nextFrame cuts finished
     * frames off the front.
     */
    private static final Pattern SIZE = Pattern.compile("'size':(\\d+)");
    private DartSide dart;
    /**
     * This is the PC end of the link, set once the service accepts a connection.
     */
    private Socket pc;
    /**
     * It holds bytes read from the app that have not yet been returned as a frame, possibly the
     * start of the next one.
     */
    private final ByteArrayOutputStream got = new ByteArrayOutputStream();

    @After
    public void shutDown() {
        // dart stays null in the test that never launches the app.
        if (dart != null) {
            dart.shutDown();
        }
    }

    @Test
    public void syncsWithThePc() throws Exception {
        dart = DartSide.device();
        dart.launch();
        // The PC can only connect after startService. serviceEnable answers true once Ready has
        // been exchanged.
        dart.call(USB, "startService", null);
        pcConnects();
        assertEquals(true, dart.call(USB, "serviceEnable", null).success(1000));

        // Dart methods map to PC commands with the first letter raised, and Dart's size becomes
        // count. The header size counts UTF-8 bytes: 18 ASCII bytes plus 6 for 正常 make 24.
        DartSide.Pending reply = dart.send(SOCKET, Map.of("method", "savePatrolRecord",
                "content", "{\"id\":7,\"note\":\"正常\"}", "size", 2, "index", 1));
        assertEquals("{'cmd':'SavePatrolRecord','para':'','size':24,'count':2,'index':1}{\"id\":7,\"note\":\"正常\"}", text());
        toApp("SavePatrolRecord_Result", "1");
        // The PC's result payload becomes the answer to the send.
        assertEquals("1", reply.await(3000));
        reply = dart.send(SOCKET, Map.of("method", "saveTempRecord", "content", "{}", "size", 1, "index", 1));
        assertEquals("{'cmd':'SaveTempRecord','para':'','size':2,'count':1,'index':1}{}", text());
        toApp("SaveTempRecord_Result", "88");
        assertEquals("88", reply.await(3000));

        // 15 ASCII bytes plus 6 for 王五 make 21. The result reaches Dart as an
        // onSendUserInfoSuccess push.
        dart.send(SOCKET, Map.of("method", "sendUserInfo", "content", "{\"userName\":\"王五\"}"));
        assertEquals("{'cmd':'UserInfo','para':'','size':21,'count':1,'index':1}{\"userName\":\"王五\"}", text());
        toApp("UserInfo_Result", "ok");
        dart.awaitPush(USB, "onSendUserInfoSuccess", 3000);

        // Users from SyncUsers arrive on an event stream, so it is listened to before the request.
        dart.listen(USERS);
        reply = dart.send(SOCKET, Map.of("method", "syncUsers", "userName", "admin"));
        assertEquals("{'cmd':'SyncUsers','para':'','size':20,'count':1,'index':1}{\"userName\":\"admin\"}", text());
        // Time is taken just before the PC's reply, so the gap before SyncUsers_Next can be
        // measured.
        long sent = System.nanoTime();
        toApp("SyncUsers_Result", "张三");
        // Each SyncUsers_Result is forwarded as an event. The app asks for more with
        // SyncUsers_Next carrying "ok", only after a pause of over 0.45 s. SyncUsers_Complete
        // answers the first send with an empty string.
        assertEquals("张三", dart.awaitPush(USERS, "event", 3000).argument);
        assertEquals("{'cmd':'SyncUsers_Next','para':'','size':2,'count':1,'index':1}ok", text());
        assertTrue("Next came at once", System.nanoTime() - sent > 450_000_000L);
        toApp("SyncUsers_Complete", "");
        assertEquals("", reply.await(3000));

        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        byte[] bytes = new byte[20000];
        // The last 15000 bytes are 0xE9, so the payload is compared as raw bytes rather than as
        // text.
        Arrays.fill(bytes, 5000, 20000, (byte) 0xE9);
        Files.write(image.toPath(), bytes);
        reply = dart.send(SOCKET, Map.of("method", "SaveImage", "routeId", 3, "token", "tk9", "path", image.getPath()));
        // para carries the file's extension, the routeId and the token. size is the file length.
        byte[] head = "{'cmd':'SaveImage','para':'.jpg,3,tk9','size':20000,'count':1,'index':1}".getBytes(UTF_8);
        byte[] frame = frame();
        assertArrayEquals(head, Arrays.copyOf(frame, head.length));
        assertArrayEquals(bytes, Arrays.copyOfRange(frame, head.length, frame.length));
        // The image upload is answered with SaveFile_Result.
        toApp("SaveFile_Result", "saved");
        assertEquals("saved", reply.await(3000));
        File video = new File(image.getParent(), "v.mp4");
        Files.write(video.toPath(), "mp4".getBytes(UTF_8));
        // The same method with an .mp4 path goes out as SaveVideo.
        dart.send(SOCKET, Map.of("method", "SaveImage", "routeId", 4, "token", "tk9", "path", video.getPath()));
        assertEquals("{'cmd':'SaveVideo','para':'.mp4,4,tk9','size':3,'count':1,'index':1}mp4", text());
        // a record sent while a large picture is still going out comes after it, neither cut into the other
        byte[] large = new byte[3_000_000];
        // A seeded 3,000,000-byte file takes many writes, so the record sent right after it can
        // catch it mid-transfer.
        new Random(9).nextBytes(large);
        Files.write(image.toPath(), large);
        dart.send(SOCKET, Map.of("method", "SaveImage", "routeId", 5, "token", "tk9", "path", image.getPath()));
        dart.send(SOCKET, Map.of("method", "saveEndRecord", "content", "{\"id\":7}", "size", 1, "index", 1));
        frame = frame();
        // Only the tail is compared with the file. frame() already cut the frame at its header's
        // size, so the record must follow as its own frame.
        assertArrayEquals(large, Arrays.copyOfRange(frame, frame.length - large.length, frame.length));
        assertEquals("{'cmd':'SaveEndRecord','para':'','size':8,'count':1,'index':1}{\"id\":7}", text());

        dart.send(SOCKET, Map.of("method", "SyncComplete"));
        // SyncComplete always carries 结束, 6 bytes. Error carries its content, with 磁盘已满 taking 12
        // bytes.
        assertEquals("{'cmd':'SyncComplete','para':'','size':6,'count':1,'index':1}结束", text());
        dart.send(SOCKET, Map.of("method", "Error", "content", "磁盘已满"));
        assertEquals("{'cmd':'Error','para':'','size':12,'count':1,'index':1}磁盘已满", text());
        toApp("Hello", "?");
        // An unknown cmd from the PC is answered with an Error frame naming it. 无效的指令： is 18 bytes
        // and Hello is 5, making 23.
        assertEquals("{'cmd':'Error','para':'','size':23,'count':1,'index':1}无效的指令：Hello", text());

        // Stopping removes the service and closes its listener, so a new connect to 10086 is
        // refused.
        dart.call(USB, "stopService", null);
        assertNull(ServiceHost.find(ProxyService.class));
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), 10086).close());
    }

    /** The PC hangs up, mid-frame or between frames: the app closes its end and takes the PC's next connection. */
    @Test
    public void thePcHangsUpAndConnectsAgain() throws Exception {
        dart = DartSide.device();
        dart.launch();
        dart.call(USB, "startService", null);
        pcConnects();
        // The header promises 10 bytes, but only 3 follow before the PC stops sending.
        pc.getOutputStream().write(head("SyncUsers_Result", 10));
        pc.getOutputStream().write("abc".getBytes(UTF_8));
        assertClosedByTheApp();

        // The second round hangs up between frames, right after Ready.
        pcConnects();
        assertClosedByTheApp();
        dart.call(USB, "stopService", null);
    }

    /** The PC connects to the service and says it is ready. */
    private void pcConnects() throws IOException {
        // Tries to connect on each pump for up to 5 s, until the service accepts.
        dart.pumpUntil(this::connected, 5000);
        assertNotNull("the service doesn't listen on 10086", pc);
        dart.own(pc);
        // Ready is the PC's first frame, and the app answers it with an onReady push.
        toApp("Ready", "");
        dart.awaitPush(USB, "onReady", 3000);
    }

    /** The PC stops sending: the app's end of the link closes, with no more frames on the way. */
    private void assertClosedByTheApp() throws IOException {
        // Half-closing lets the app see end of stream while the test can still read. A read of -1
        // within 3 s means the app closed its end with nothing more to send.
        pc.shutdownOutput();
        pc.setSoTimeout(3000);
        assertEquals(-1, pc.getInputStream().read());
        pc.close();
    }

    @Test
    public void readsAWholeFrameHoweverTheBytesArrive() throws Exception {
        // The constructor's arguments are null, since only ReadDataFromSocket is used here.
        ThreadReadWriterIOSocket io = new ThreadReadWriterIOSocket(null, null, null);
        byte[] name = "张三".getBytes(UTF_8);
        // 张三 is 6 bytes. Splitting after byte 4 cuts the second character, so the payload must be
        // decoded only once all of it is in.
        ThreadReadWriterIOSocket.ResultData data = io.ReadDataFromSocket(reads(head("SyncUsers_Result", 6),
                Arrays.copyOf(name, 4), Arrays.copyOfRange(name, 4, 6)));
        assertEquals("SyncUsers_Result", data.cmd);
        assertEquals("张三", data.data);

        String image = "A".repeat(20000) + "李四";
        byte[] payload = image.getBytes(UTF_8);
        byte[] head = head("SyncUsers_Result", payload.length);
        byte[] all = Arrays.copyOf(head, head.length + payload.length);
        System.arraycopy(payload, 0, all, head.length, payload.length);
        // The frame is split at 8192, at 16000 and two bytes before the end, which cuts the bytes
        // of 四. Reading past the last part throws, so the reader must stop after size bytes.
        data = io.ReadDataFromSocket(reads(Arrays.copyOf(all, 8192), Arrays.copyOfRange(all, 8192, 16000),
                Arrays.copyOfRange(all, 16000, all.length - 2), Arrays.copyOfRange(all, all.length - 2, all.length)));
        assertEquals(image, data.data);
    }

    /** A frame's header as the PC writes it. */
    private static byte[] head(String cmd, int size) {
        return ("{'cmd':'" + cmd + "','para':'','size':" + size + ",'count':1,'index':1}").getBytes(UTF_8);
    }

    /** A stream whose reads return these parts, one a read; then it fails instead of blocking. */
    private static InputStream reads(byte[]... parts) {
        // Each read copies a whole part without checking len, so every part must fit the caller's
        // buffer. The single-byte read throws, so only the array form may be used.
        Iterator<byte[]> next = List.of(parts).iterator();
        return new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!next.hasNext()) {
                    throw new IOException("no more data");
                }
                byte[] part = next.next();
                System.arraycopy(part, 0, b, off, part.length);
                return part.length;
            }
        };
    }

    /**
     * Makes one connect attempt. A refused connection means the service is not listening yet.
     */
    private boolean connected() {
        try {
            pc = new Socket(InetAddress.getLoopbackAddress(), 10086);
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    /**
     * The header size is the payload's UTF-8 byte count, not its character count.
     */
    private void toApp(String cmd, String payload) throws IOException {
        byte[] body = payload.getBytes(UTF_8);
        pc.getOutputStream().write(("{'cmd':'" + cmd + "','para':'','size':" + body.length
                + ",'count':1,'index':1}").getBytes(UTF_8));
        pc.getOutputStream().write(body);
    }

    private String text() {
        return new String(frame(), UTF_8);
    }

    /** The next whole frame the app sent to the PC: header and payload. */
    private byte[] frame() {
        byte[][] found = new byte[1][];
        dart.pumpUntil(() -> (found[0] = nextFrame()) != null, 5000);
        assertNotNull("no frame from the app; so far: " + got, found[0]);
        return found[0];
    }

    private byte[] nextFrame() {
        try {
            InputStream in = pc.getInputStream();
            // Reading only what is available keeps the pumping thread from blocking. An empty
            // buffer reads 0 bytes.
            byte[] buf = new byte[in.available()];
            got.write(buf, 0, in.read(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] b = got.toByteArray();
        String text = new String(b, UTF_8);
        // The header ends at the first '}', and end is 0 when no '}' has arrived yet. Char
        // positions equal byte positions here only because the header is ASCII and comes first.
        int end = text.indexOf('}') + 1;
        Matcher size = SIZE.matcher(text);
        // For example, with end 60 and size 6, a buffer under 66 bytes returns null and waits for
        // more.
        if (end == 0 || !size.find() || b.length < end + Integer.parseInt(size.group(1))) {
            return null;
        }
        int length = end + Integer.parseInt(size.group(1));
        got.reset();
        // Bytes after the frame stay in got for the next call.
        got.write(b, length, b.length - length);
        return Arrays.copyOf(b, length);
    }
}
