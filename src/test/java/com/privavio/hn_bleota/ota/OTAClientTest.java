/*
 * Drives OTAClient without the bridge: a board is connected through BluetoothLEService, and a
 * PeripheralCallback forwards write confirmations and DFU control-point notifications to the
 * client. setUp loads a 45-byte image, 12 header bytes plus 33 more, and starts the DFU, so each
 * test begins after the start frame has been written. The tests then check that frame and the
 * writes and callback events that the control-point responses cause.
 */
package com.privavio.hn_bleota.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.privavio.hn_bleota.ble.BluetoothLEService;
import com.privavio.hn_bleota.ble.Peripheral;
import com.privavio.hn_bleota.ble.PeripheralCallback;
import com.privavio.hn_bleota.board.RobotBoard;
import com.realsil.android.blehub.dfu.DfuService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * OTAClient driven as a Java caller would: a PeripheralCallback forwards the board's write
 * confirmations and control-point notifications to the client.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAClientTest {

    /**
     * Twelve bytes in the layout that BinInputStream reads.
     */
    static final byte[] HEADER = {0, 0, 0x34, 0x12, 0x03, 0x02, 0x55, 0x66, 0x0c, 0, 1, 0};

    /**
     * Built as a field so that the board exists before setUp connects to its address.
     */
    RobotBoard board = new RobotBoard("HN-Robot", "00:11:22:33:AA:BB", 1, 1, 50);
    OTAClient client;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        service.onBind(null);
        Peripheral peripheral = service.connect("00:11:22:33:AA:BB");
        // Lets the board's posted connection run before the client uses the peripheral.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        client = new OTAClient(peripheral);
        peripheral.setCallback(new PeripheralCallback() {
            @Override
            public void onCharacteristicWrite(Peripheral p, BluetoothGattCharacteristic c, int status) {
                client.onCharacteristicWrite(p, c, status);
            }

            @Override
            public void onCharacteristicChanged(Peripheral p, BluetoothGattCharacteristic c) {
                client.otaProcessControlPointResponse(c.getValue());
            }
        });
        client.setCallback(new OTAClient.Callback() {
            public void onReadFWVersion(short patchVer) {
            }

            public void onGetFileVersion(short firmwareVersion, int fileSize) {
            }

            public void onOTAFinishedWithStatus(int state) {
                events.add("finished " + state);
            }

            public void onSendAUnit(int sended, int total) {
                events.add(sended + "/" + total);
            }
        });

        File image = File.createTempFile("image", ".bin");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(HEADER);
            out.write(new byte[33]);
        }
        client.otaLoadFMImageFromFile(image);
        // The first write after starting is the start frame checked below.
        client.otaStartDFU();
    }

    void respond(int... bytes) {
        // Each int is cast to a byte, so values such as 0x10 can be written without casts.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        board.notify(RobotBoard.DFU_SERVICE, RobotBoard.DFU_CONTROL_POINT, value);
    }

    @Test
    public void startFrameIsTheEncryptedImageHeader() {
        byte[] encrypted = new byte[16];
        // Arrays.copyOf pads the header with four zero bytes to one 16-byte AES block.
        DfuService.aes_encrypt(Arrays.copyOf(HEADER, 16), encrypted);
        // The expected frame is the byte 1 followed by the 16 encrypted bytes.
        byte[] expected = new byte[17];
        expected[0] = 1;
        System.arraycopy(encrypted, 0, expected, 1, 16);

        assertArrayEquals(expected, board.lastWritten());
    }

    @Test
    public void responsesPushTheImageThenActivateOrReset() {
        // The response 0x10 0x01 0x01 pushes the 45-byte image in 20-byte units, so the events are
        // 20, 40 and 45 of 45, followed by the write {3, 0x34, 0x12}.
        respond(0x10, 0x01, 0x01);
        assertEquals(Arrays.asList("20/45", "40/45", "45/45"), events);
        assertArrayEquals(new byte[]{3, 0x34, 0x12}, board.lastWritten());

        // The final status byte is passed to the callback and selects the reply: 1 writes {4}.
        respond(0x10, 0x03, 0x01);
        assertEquals("finished 1", events.get(3));
        assertArrayEquals(new byte[]{4}, board.lastWritten());

        // Status 6 writes {5}.
        respond(0x10, 0x03, 0x06);
        assertEquals("finished 6", events.get(4));
        assertArrayEquals(new byte[]{5}, board.lastWritten());

        // With the callback cleared the client still answers and does not throw: the last
        // response, status 1, leaves {4} as the last write.
        client.setCallback(null);
        respond(0x10, 0x03, 0x06);
        respond(0x10, 0x03, 0x01);
        assertArrayEquals(new byte[]{4}, board.lastWritten());
    }
}
