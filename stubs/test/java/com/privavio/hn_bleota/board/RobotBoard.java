/*
 * Stand-in for the robot's Bluetooth LE board, a device that is not rebuilt, on the test and
 * example class path only. It is built on Robolectric's Bluetooth shadows: it answers a running LE
 * scan, offers the board's services when the app connects and reports the connection a moment
 * later, sends notifications, and tells what the app last wrote.
 */
package com.privavio.hn_bleota.board;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RobotBoard {

    public static final UUID DATA_SERVICE = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_INTERFACE = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID DFU_SERVICE = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    public static final UUID DFU_CONTROL_POINT = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final BluetoothDevice mDevice;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private BluetoothGatt mGatt;

    public RobotBoard(String name, String address, int appVersion, int patchVersion, int battery) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);

        BluetoothGattService data = service(DATA_SERVICE);
        characteristic(data, DATA, WRITE | NOTIFY, null);
        BluetoothGattService ota = service(OTA_INTERFACE);
        characteristic(ota, UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb"), READ, shortValue(appVersion));
        characteristic(ota, UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb"), READ, shortValue(patchVersion));
        BluetoothGattService level = service(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        characteristic(level, UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), READ, new byte[]{(byte) battery});
        BluetoothGattService dfu = service(DFU_SERVICE);
        characteristic(dfu, UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        characteristic(dfu, DFU_CONTROL_POINT, WRITE | NOTIFY, null);

        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            for (BluetoothGattService service : mServices) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            // The app registers its Peripheral only after connectGatt returns.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
        });
    }

    /** Leaves a service out of what the board offers on its next connection. */
    public void removeService(UUID uuid) {
        mServices.removeIf(service -> service.getUuid().equals(uuid));
    }

    /** Answers a running LE scan: each registered callback gets the board's device. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(mDevice, -60, new byte[0]);
        }
    }

    /** Sends bytes to the app as a notification of the characteristic. */
    public void notify(UUID service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
        characteristic.setValue(value);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic);
    }

    public byte[] lastWritten() {
        return shadowOf(mGatt).getLatestWrittenBytes();
    }

    public BluetoothGatt gatt() {
        return mGatt;
    }

    public BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        for (BluetoothGattService s : mServices) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    private static void characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    private static byte[] shortValue(int value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }
}
