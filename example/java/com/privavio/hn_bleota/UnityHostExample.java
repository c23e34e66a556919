/*
 * Drives the Unity host end to end on Robolectric. It binds the real BluetoothLEService to an
 * activity, puts a board in range, then calls HNBLEBridge in the order Unity's C# would: scan,
 * connect, data, firmware version, two firmware updates, a toast and a disconnect. Posted work
 * runs only when idle advances the paused main looper, so each step that waits on Bluetooth or the
 * DFU proxy is followed by an idle call. The address used for the connect is taken from the last
 * message Unity received.
 */
package com.privavio.hn_bleota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.privavio.hn_bleota.ble.BluetoothLEService;
import com.privavio.hn_bleota.ble.HNBLEBridge;
import com.privavio.hn_bleota.board.RobotBoard;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part: an activity, the Android host's binding of BluetoothLEService, a board in
 * range, then the calls Unity's C# makes. Each message Unity gets is printed as a line.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws IOException {
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        Intent intent = new Intent(activity, BluetoothLEService.class);
        // With this registration, bindService for that component hands back the binder of the
        // service built above, so the bridge works with this instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLEService.class), service.onBind(intent));
        // The arguments are name, address, app version, patch version and battery level.
        RobotBoard board = new RobotBoard("HN-Robot", "00:11:22:33:AA:BB", 0x0203, 0x0007, 80);

        HNBLEBridge bridge = new HNBLEBridge();
        bridge.Init("HNBLE");
        // One second lets the bind and RealsilDfu's posted ready callback run; the tests show that
        // UpdateFirmware called before that starts nothing.
        idle(1);

        bridge.StartScan();
        // The board answers only scan callbacks that are already registered, so it must advertise
        // after StartScan.
        board.advertise();
        String line = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // Takes the text between the first '(' and the final ')' of the last message, which is the
        // JSON of the device just reported, and connects to that device.
        bridge.ConnectToDevice(line.substring(line.indexOf('(') + 1, line.length() - 1));
        idle(4);

        bridge.SendData(new byte[]{0x55, 0x01});
        board.notify(RobotBoard.DATA_SERVICE, RobotBoard.DATA, new byte[]{1, 0x1a, (byte) 0xff});
        bridge.AskFirmwareVersion();

        File image = File.createTempFile("image", ".bin");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{0, 0, 0x34, 0x12, 0x03, 0x02, 0, 0, 0x10, 0, 0, 0});
            out.write(new byte[64]);
        }
        // RealsilDfu reads the 76-byte file in 20-byte packets and reports 26, 52, 78 and 100
        // percent, then success.
        bridge.UpdateFirmware(image.getPath());
        // RealsilDfu.start returns false for a file it cannot read, so this update reports nothing
        // to Unity.
        bridge.UpdateFirmware(new File(image.getParent(), "missing.bin").getPath());
        idle(1);

        bridge.showToast("firmware updated");
        bridge.DisconnectFromDevice();
        idle(1);
    }

    /**
     * Advances the main looper's clock by whole seconds and runs each task that falls due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
