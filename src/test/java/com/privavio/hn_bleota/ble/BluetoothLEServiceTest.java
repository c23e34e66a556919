/*
 * Checks how BluetoothLEService tracks connections to boards built on Robolectric's Bluetooth
 * shadows. A board counts as connected only after its posted connection runs. A connect with no
 * answer is closed at ten seconds. A repeat connect to the same address replaces that address's
 * gatt and leaves other addresses alone.
 */
package com.privavio.hn_bleota.ble;

import static com.privavio.hn_bleota.ble.HNBLEBridgeTest.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.privavio.hn_bleota.board.RobotBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final String OTHER = "00:11:22:33:AA:CC";

    /**
     * JUnit builds a new test object for each test, so each test gets a fresh service.
     */
    BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();

    @Test
    public void connectedBoardIsFoundByAddressUntilItDisconnects() {
        service.onBind(null);
        // The board must exist before connect so that its interceptor catches connectGatt.
        RobotBoard board = new RobotBoard("HN-Robot", ADDRESS, 1, 1, 50);
        Peripheral peripheral = service.connect(ADDRESS);
        // The board's connection is still waiting on the main looper at this point.
        assertFalse(service.isConnectedToAddress(ADDRESS));

        idle(1000);
        assertTrue(service.isConnectedToAddress(ADDRESS));
        assertSame(board.gatt(), service.findGattWithAddress(ADDRESS));

        peripheral.disconnect();
        assertFalse(service.isConnectedToAddress(ADDRESS));
    }

    @Test
    public void connectWithNoAnswerIsClosedAfterTenSeconds() {
        service.onBind(null);
        BluetoothGatt gatt = service.connect(ADDRESS).getBluetoothGatt();

        // The timeout is exactly ten seconds: the gatt is open at 9999 ms and closed one
        // millisecond later.
        idle(9999);
        assertFalse(shadowOf(gatt).isClosed());
        idle(1);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void twoBoardsConnectedInARowBothStayConnected() {
        service.onBind(null);
        new RobotBoard("HN-Robot", ADDRESS, 1, 1, 50);
        new RobotBoard("HN-Robot", OTHER, 1, 1, 50);
        BluetoothGatt first = service.connect(ADDRESS).getBluetoothGatt();
        service.connect(OTHER);

        // 11000 ms passes the ten-second timeout, so the first gatt staying open shows that
        // connecting OTHER neither closed nor timed out the first connection.
        idle(11000);
        assertFalse(shadowOf(first).isClosed());
        assertTrue(service.isConnectedToAddress(ADDRESS));
        assertTrue(service.isConnectedToAddress(OTHER));
    }

    @Test
    public void connectingAgainClosesThePreviousGatt() {
        service.onBind(null);
        BluetoothGatt pending = service.connect(ADDRESS).getBluetoothGatt();
        // A second connect to the same address closes the gatt that is still waiting, even with no
        // board present.
        service.connect(ADDRESS);
        assertTrue(shadowOf(pending).isClosed());

        RobotBoard board = new RobotBoard("HN-Robot", ADDRESS, 1, 1, 50);
        service.connect(ADDRESS);
        idle(1000);
        BluetoothGatt connected = board.gatt();
        // Reconnecting a connected board closes its old gatt, and the address lookup then returns
        // the board's new gatt.
        service.connect(ADDRESS);
        idle(1000);
        assertTrue(shadowOf(connected).isClosed());
        assertSame(board.gatt(), service.findGattWithAddress(ADDRESS));
    }
}
