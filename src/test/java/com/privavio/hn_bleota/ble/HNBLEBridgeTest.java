package com.privavio.hn_bleota.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.privavio.hn_bleota.board.RobotBoard;
import com.privavio.hn_bleota.ota.OTAUpdate;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's calls through HNBLEBridge, on Robolectric with the board and Unity stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HNBLEBridgeTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";

    Activity activity;
    BluetoothLEService service;
    RobotBoard board;
    HNBLEBridge bridge = new HNBLEBridge();

    @Before
    public void setUp() throws Exception {
        // every test starts as a new process: no OTAUpdate state and no messages from the last one
        Field instance = OTAUpdate.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();

        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        service = Robolectric.buildService(BluetoothLEService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLEService.class), service.onBind(null));
        board = new RobotBoard("HN-Robot", ADDRESS, 0x0203, 7, 15);
        bridge.Init("HNBLE");
        idle(1000);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void connect() {
        bridge.ConnectToDevice("{\"macAddress\":\"" + ADDRESS + "\"}");
        idle(4000);
    }

    @Test
    public void scanReportsTheBoardToUnity() {
        bridge.StartScan();
        board.advertise();

        assertEquals("HNBLE.GetDevices({\n   \"name\": \"HN-Robot\",\n   \"macAddress\": \"" + ADDRESS
                + "\",\n   \"uuid\": \"\"\n})", UnityPlayer.messages.get(0));
    }

    @Test
    public void connectReportsConnected() {
        connect();

        assertEquals("HNBLE.Connected()", UnityPlayer.messages.get(0));
    }

    @Test
    public void sendDataWritesToTheBoard() {
        connect();

        bridge.SendData(new byte[]{0x55, 0x01});

        assertArrayEquals(new byte[]{0x55, 0x01}, board.lastWritten());
    }

    @Test
    public void notificationReachesUnityAsHex() {
        connect();

        board.notify(RobotBoard.DATA_SERVICE, RobotBoard.DATA, new byte[]{1, 0x1a, (byte) 0xff});

        assertTrue(UnityPlayer.messages.contains("HNBLE.DidRecvData(01 1a ff)"));
    }

    @Test
    public void disconnectReportsDisconnected() {
        connect();

        bridge.DisconnectFromDevice();

        assertEquals("HNBLE.Disconnected()", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void firmwareVersionReachesUnityOnConnectAndWhenAsked() {
        connect();
        assertTrue(UnityPlayer.messages.contains("HNBLE.GetFirmwareVersion(515)"));
        UnityPlayer.messages.clear();

        bridge.AskFirmwareVersion();

        assertEquals("HNBLE.GetFirmwareVersion(515)", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }
}
