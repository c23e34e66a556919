/*
 * Tests each Unity-facing call of HNBLEBridge against the real BluetoothLEService on Robolectric,
 * with a RobotBoard in range and UnityPlayer collecting the messages sent to Unity. setUp resets
 * the OTAUpdate singleton and the shared message list, binds the service and calls Init, so every
 * test starts with the bridge ready and no board connected. Timing comes only from idle, which
 * moves the paused main looper forward. The tests cover connection failure, scanning, data in both
 * directions, firmware version and the update check, the battery dialog, firmware updates through
 * RealsilDfu, the toast, and URI resolution.
 */
package com.privavio.hn_bleota.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.privavio.hn_bleota.board.RobotBoard;
import com.privavio.hn_bleota.ota.OTAUpdate;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Unity's calls through HNBLEBridge, on Robolectric with the board and Unity stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HNBLEBridgeTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";

    Activity activity;
    RobotBoard board;
    BluetoothLEService service;
    HNBLEBridge bridge = new HNBLEBridge();
    /**
     * UnityPlayer.messages is a static list shared across tests, which is why setUp clears it.
     */
    List<String> messages = UnityPlayer.messages;

    @Before
    public void setUp() throws Exception {
        // every test starts as a new process: no OTAUpdate state and no messages from the last one
        Field instance = OTAUpdate.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        messages.clear();

        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        service = Robolectric.buildService(BluetoothLEService.class).create().get();
        // bindService for this component then delivers this service's binder to the bridge.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLEService.class), service.onBind(null));
        // App version 0x0203 is 515, which the firmware version tests expect, and a battery level
        // of 15 gives the "Battery: 15%" title.
        board = new RobotBoard("HN-Robot", ADDRESS, 0x0203, 7, 15);
        bridge.Init("Game");
        // Lets the bind and the DFU proxy's posted ready callback run before a test starts.
        idle(1000);
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs the tasks due in that
     * time; BluetoothLEServiceTest imports this method too.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void connect() {
        bridge.ConnectToDevice("{\"macAddress\":\"" + ADDRESS + "\"}");
        // 4000 ms covers the board's posted connection and the service discovery, reads and writes
        // that follow it in these tests.
        idle(4000);
    }

    @Test
    public void connectThatFailsReportsConnectionFailed() {
        String nobody = "00:11:22:33:AA:CC";
        // No board has this address, so the connect is answered only by the ten-second timeout.
        bridge.ConnectToDevice("{\"macAddress\":\"" + nobody + "\"}");
        idle(10000);
        assertEquals(Arrays.asList("Game.ConnectionFailed()"), messages);

        // Status 133 or 257 with STATE_DISCONNECTED is delivered straight to the gatt callback
        // without idling, so ConnectionFailed must be reported synchronously.
        for (int status : new int[]{133, 257}) {
            messages.clear();
            bridge.ConnectToDevice("{\"macAddress\":\"" + nobody + "\"}");
            // The pending peripheral is found by address to reach the gatt that this connect
            // created.
            BluetoothGatt gatt = service.findPeripheralWithAddress(nobody).getBluetoothGatt();
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            assertEquals(Arrays.asList("Game.ConnectionFailed()"), messages);
        }
    }

    String last() {
        return messages.get(messages.size() - 1);
    }

    @Test
    public void scanReportsNamedDevicesForFiveSeconds() {
        // A device with a null name is expected to be left out of the GetDevices report.
        RobotBoard nameless = new RobotBoard(null, "00:11:22:33:AA:CC", 1, 1, 50);
        bridge.StartScan();
        nameless.advertise();
        board.advertise();

        // The expected message has exactly one device, with three-space indentation and an empty
        // uuid.
        assertEquals(Arrays.asList("Game.GetDevices({\n   \"name\": \"HN-Robot\",\n   \"macAddress\": \""
                + ADDRESS + "\",\n   \"uuid\": \"\"\n})"), messages);
        idle(5000);
        // After five seconds the scan must be stopped, which leaves no registered LE scan
        // callbacks.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsConnectedEnablesNotificationAndAsksForMtu() {
        connect();

        // Connected() is expected twice and as the first two messages.
        assertEquals(Arrays.asList("Game.Connected()", "Game.Connected()"), messages.subList(0, 2));
        BluetoothGattDescriptor config = board.characteristic(RobotBoard.DATA_SERVICE, RobotBoard.DATA)
                .getDescriptor(RobotBoard.CLIENT_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        // The notification-enable descriptor value must be the last write after connecting, so no
        // other write follows it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, board.lastWritten());
        // The first log under the tag BleService must be the MTU change to 200.
        assertEquals("onMtuChanged success MTU = 200", ShadowLog.getLogsForTag("BleService").get(0).msg);
    }

    @Test
    public void sendDataWritesToTheBoard() {
        connect();

        bridge.SendData(new byte[]{0x55, 0x01});

        assertArrayEquals(new byte[]{0x55, 0x01}, board.lastWritten());

        // A second helper initialised after the connection shares the board's gatt; setting a busy
        // result makes its write fail, and SendData must then return false.
        BleHelper helper = new BleHelper();
        helper.InitializeBluetooth(activity, null);
        idle(1000);
        shadowOf(board.gatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(helper.SendData(new byte[]{0x55}));
    }

    @Test
    public void notificationReachesUnityAsHex() {
        connect();

        board.notify(RobotBoard.DATA_SERVICE, RobotBoard.DATA, new byte[]{1, 0x1a, (byte) 0xff});

        // The bytes 01, 1a and ff reach Unity separated by spaces.
        assertEquals("Game.DidRecvData(01 1a ff)", last());
    }

    @Test
    public void disconnectReportsDisconnectedAndNothingIsSentAfter() {
        connect();

        bridge.DisconnectFromDevice();
        assertEquals("Game.Disconnected()", last());

        BleHelper helper = new BleHelper();
        helper.InitializeBluetooth(activity, null);
        idle(1000);
        byte[] written = board.lastWritten();
        // After disconnecting, SendData must fail; assertSame checks that no new array was
        // written, not just equal bytes.
        assertFalse(helper.SendData(new byte[]{0x55}));
        assertSame(written, board.lastWritten());
    }

    @Test
    public void firmwareVersionReachesUnityOnConnectAndWhenAsked() {
        connect();
        // 515 is the board's app version 0x0203.
        assertTrue(messages.contains("Game.GetFirmwareVersion(515)"));
        messages.clear();

        bridge.AskFirmwareVersion();

        assertEquals(Arrays.asList("Game.GetFirmwareVersion(515)"), messages);
    }

    /**
     * Registers a listener on the current OTAUpdate singleton that records only the results of the
     * update check; call it before connect, since the check runs as part of connecting.
     */
    List<Boolean> checkResults() {
        final List<Boolean> results = new ArrayList<>();
        OTAUpdate.getInstance().setOTAUpdateListener(new OTAUpdate.OTAUpdateListener() {
            public void onCheckOTAUpdateFinished(boolean hasNewVersion) {
                results.add(hasNewVersion);
            }

            public void onReadyStartOTA() {
            }

            public void onCancelStartOTA() {
            }
        });
        return results;
    }

    @Test
    public void boardWithoutOtaInterfaceHasNoUpdate() {
        // removeService applies only to the board's next connection, so it must come before
        // connect.
        board.removeService(RobotBoard.OTA_INTERFACE);
        List<Boolean> results = checkResults();

        connect();

        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void versionCheckEndsAfterTheBatteryReadOrWithoutIt() {
        List<Boolean> results = checkResults();
        connect();
        assertEquals(Arrays.asList(false), results);

        bridge.DisconnectFromDevice();
        // Removing the battery service before reconnecting must still end the check with one more
        // false.
        board.removeService(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE);
        connect();
        assertEquals(Arrays.asList(false, false), results);
    }

    @Test
    public void lowBatteryDialogShowsTheLevelReadFromTheBoard() {
        connect();

        OTAUpdate.getInstance().showLowBatteryDialog();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Battery: 15%", shadowOf(dialog).getTitle().toString());
    }

    /**
     * Writes a temporary file of size zero bytes that is deleted when the JVM exits.
     */
    static File image(int size) throws IOException {
        File image = File.createTempFile("image", ".bin");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[size]);
        }
        return image;
    }

    @Test
    public void updateFirmwareReportsProgressThenSuccessOrFailure() throws IOException {
        connect();
        messages.clear();

        // RealsilDfu.start returns false for a file it cannot read, so no message is expected.
        bridge.UpdateFirmware(new File(image(1).getParent(), "missing.bin").getPath());
        idle(1000);
        assertEquals(Arrays.asList(), messages);

        // A 50-byte image in 20-byte packets reaches 20, 40 and 50 bytes, which are 40, 80 and 100
        // percent, then success.
        bridge.UpdateFirmware(image(50).getPath());
        idle(1000);
        assertEquals(Arrays.asList("Game.OTADidSend(40)", "Game.OTADidSend(80)", "Game.OTADidSend(100)",
                "Game.OTASuccess()"), messages);
        messages.clear();

        // Eleven bytes is shorter than the 12-byte header, so RealsilDfu reports an error, which
        // Unity sees as OTAFailed followed by OTADidSend(0).
        bridge.UpdateFirmware(image(11).getPath());
        idle(1000);
        assertEquals(Arrays.asList("Game.OTAFailed()", "Game.OTADidSend(0)"), messages);
    }

    @Test
    public void updateFirmwareBeforeTheDfuProxyIsReadyStartsNothing() throws IOException {
        connect();
        messages.clear();
        HNBLEBridge early = new HNBLEBridge();
        // Init posts the proxy's ready callback, and UpdateFirmware runs before idling delivers
        // it, so the update is expected to send nothing even after the idle.
        early.Init("Game");

        early.UpdateFirmware(image(50).getPath());
        idle(1000);

        assertEquals(Arrays.asList(), messages);
    }

    @Test
    public void showToastShowsTheTextAndTellsHnble() {
        // The toast's text is checked, and a fixed FromAndroid message must go to HNBLE even
        // though Init named Game.
        bridge.showToast("firmware updated");

        assertEquals("firmware updated", ShadowToast.getTextOfLatestToast());
        assertEquals("HNBLE.FromAndroid(hello unity i'm android)", last());
    }

    /**
     * Answers every query with one row holding /sdcard/ota/ plus the URI's last segment, ignoring
     * the selection and sort order. MatrixCursor.addRow with one value throws
     * IllegalArgumentException unless the projection has exactly one column.
     */
    public static class ImageProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/ota/" + uri.getLastPathSegment()});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void getPathResolvesFileAndContentUris() {
        Robolectric.setupContentProvider(ImageProvider.class, "images");

        assertEquals("/sdcard/ota/a.bin", HNBLEBridge.getPath(activity, Uri.parse("file:///sdcard/ota/a.bin")));
        assertEquals("/sdcard/ota/b.bin", HNBLEBridge.getPath(activity, Uri.parse("content://images/b.bin")));
        // A scheme other than file or content is expected to give null.
        assertNull(HNBLEBridge.getPath(activity, Uri.parse("http://host/c.bin")));
    }
}
