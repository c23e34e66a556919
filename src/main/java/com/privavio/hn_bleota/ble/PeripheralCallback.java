/*
 * Every method has an empty body, so a listener overrides only the events it needs, and Peripheral
 * uses an empty anonymous subclass as its default. Each method receives the Peripheral that the
 * event concerns.
 */
package com.privavio.hn_bleota.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class PeripheralCallback {

    public void onConnected(Peripheral p) {

    }

    public void onConnecting(Peripheral p) {

    }

    public void onDisconnected(Peripheral p) {

    }

    /**
     * A connect attempt failed or had no answer in time.
     */
    public void onConnectionFailed(Peripheral p) {

    }

    public void onServicesDiscovered(Peripheral p, int status) {

    }

    public void onCharacteristicChanged(Peripheral p, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Carries the outcome of a write that Peripheral.write reported as started.
     */
    public void onCharacteristicWrite(Peripheral p,
                                      BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Delivers the value requested by a read that Peripheral.read reported as started.
     */
    public void onCharacteristicRead(Peripheral p, BluetoothGattCharacteristic characteristic, int status) {

    }

    public void onDescriptorWrite(Peripheral p, BluetoothGattDescriptor descriptor, int status) {

    }

    public void onReadRemoteRssi(Peripheral p, int rssi, int status) {

    }
}
