/*
 * Holds standard Bluetooth SIG UUIDs: the client characteristic configuration descriptor, the
 * battery service and its level characteristic.
 */
package com.privavio.hn_bleota.ble;

import java.util.UUID;

public class BluetoothDescriptorUUID {

    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

}
