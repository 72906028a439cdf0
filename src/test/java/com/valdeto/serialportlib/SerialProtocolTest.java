/*
 * Robolectric tests of the serial-port library: a fingerprint template read fed packets split
 * across calls, the library's dialog helper across two activities, and the RFID card parser fed
 * escaped and damaged frames. Packets are built by hand, with withChecksum and join as helpers.
 * Each parser is driven only through its entry points, and callback results are gathered into
 * lists.
 */
package com.valdeto.serialportlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;

import com.valdeto.serialportlib.fingerprint.callback.IReadSpecifiedNumTemplateCallback;
import com.valdeto.serialportlib.fingerprint.task.BaseTask;
import com.valdeto.serialportlib.fingerprint.task.ReadSpecifiedNumTemplateTask;
import com.valdeto.serialportlib.rfid.RfidCmdParser;
import com.valdeto.serialportlib.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SerialProtocolTest {

    /** Fills in a fingerprint module packet's checksum: the byte sum's low 16 bits, low byte first. */
    private static byte[] withChecksum(byte[] packet) {
        // Every byte except the last two is summed unsigned. A sum of 0x0123 writes 23 then 01.
        // The array is changed in place and returned.
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[packet.length - 2] = (byte) sum;
        packet[packet.length - 1] = (byte) (sum >> 8);
        return packet;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    @Test
    public void templateReadDropsABadChecksumAndReassemblesTheDataPacket() {
        // Collects callback results in order: the size, then the template, or an error string.
        List<Object> received = new ArrayList<>();
        IReadSpecifiedNumTemplateCallback callback = new IReadSpecifiedNumTemplateCallback() {
            @Override
            public void onPrepareReceiveTemplateData(int size) {
                received.add(size);
            }

            @Override
            public void onReceiveTemplateDataSucceed(byte[] template) {
                received.add(template);
            }

            @Override
            public void onReceivedFingerprintNum(int fingerprintNum) {
            }

            @Override
            public void onException(BaseTask task, byte errCode) {
                received.add("error " + errCode);
            }
        };
        // execute is fed raw bytes directly, so no port is needed.
        ReadSpecifiedNumTemplateTask task = new ReadSpecifiedNumTemplateTask(null, callback);
        // the response to "read template": AA 55, 0A 01, length 4, result 0, size 570 (023A)
        byte[] ready = new byte[24];
        // The packet is 24 bytes: 10 header bytes, zeros up to byte 21, and the checksum in bytes
        // 22 and 23. 3A 02, low byte first, is 570.
        System.arraycopy(new byte[] {(byte) 0xAA, 0x55, 0x0A, 0x01, 4, 0, 0, 0, 0x3A, 0x02}, 0, ready, 0, 10);
        withChecksum(ready);
        byte[] corrupt = ready.clone();
        // Changing byte 22 breaks the checksum. The packet is dropped silently, without
        // onException.
        corrupt[22]++;
        // the data packet: A5 5A, 0A 01, length 574 (023E), result 0, number 16, the template, checksum
        byte[] template = new byte[570];
        new Random(4).nextBytes(template);
        // 582 is 10 header bytes, 570 template bytes and 2 checksum bytes. The length of 574 adds
        // the result and number fields to the template.
        byte[] data = new byte[582];
        System.arraycopy(new byte[] {(byte) 0xA5, 0x5A, 0x0A, 0x01, 0x3E, 0x02, 0, 0, 16, 0}, 0, data, 0, 10);
        System.arraycopy(template, 0, data, 10, 570);
        withChecksum(data);

        task.execute(corrupt);
        assertEquals(List.of(), received);
        // The ready packet and the first 300 data bytes come in one call, and the rest in two
        // more. The task must keep the data packet until all 582 bytes are in.
        task.execute(join(ready, Arrays.copyOfRange(data, 0, 300)));
        task.execute(Arrays.copyOfRange(data, 300, 500));
        task.execute(Arrays.copyOfRange(data, 500, 582));
        // There are exactly two results: the size, then the template alone, without header or
        // checksum.
        assertEquals(2, received.size());
        assertEquals(570, received.get(0));
        assertArrayEquals(template, (byte[]) received.get(1));
    }

    /** The library's dialogs: one shown on a later screen belongs to it and has only its own buttons. */
    @Test
    public void aDialogIsBuiltForTheScreenThatShowsIt() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        LogUtils.showDialog(first.get(), "清理指纹", "确定清理全部指纹？", "确定", "取消");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The first activity is destroyed after its dialog, so the next dialog must be built on
        // the second activity.
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        LogUtils.showDialog(second, "提示", "串口已打开", "确定");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog wraps the context it was given, and its base context must be the second
        // activity.
        assertSame(second, ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Given only one button label, the positive button is GONE.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void cardFramesAreUnescapedAndAFrameWithUnequalSerialsIsDropped() {
        RfidCmdParser parser = new RfidCmdParser();
        List<String> serials = new ArrayList<>();
        // Each accepted serial reaches the listener as an upper-case hex string of the unescaped
        // bytes.
        parser.addSerialNumberReceiveListener(serials::add);
        // serial 7F 7E 01 02 twice, escaped (7E 5E, 7E 5D), split over two reads inside an escape
        byte[] first = {0x7F, 0x7E, 0x5E, 0x7E, 0x5D, 0x01, 0x02, 0x7E};
        byte[] second = {0x5E, 0x7E, 0x5D, 0x01, 0x02, 0x7F};
        // The first read ends on a lone 7E, so the parser must keep its escape state across calls.
        parser.parseCmd(first, first.length);
        parser.parseCmd(second, second.length);
        // 12345678 then 12345679: a damaged frame; the next one is read
        byte[] more = {0x7F, 0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x79, 0x7F,
                0x7F, 0x0A, 0x0B, 0x0C, 0x0D, 0x0A, 0x0B, 0x0C, 0x0D, 0x7F};
        // Two frames come in one read. 12345678 and 12345679 differ in the last byte, so only
        // 0A0B0C0D is reported.
        parser.parseCmd(more, more.length);
        assertEquals(List.of("7F7E0102", "0A0B0C0D"), serials);
    }
}
