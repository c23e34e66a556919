/*
 * Wraps one BluetoothGatt connection with read, write and notification requests addressed by
 * service and characteristic UUID. Each request first checks that mState is STATE_CONNECTED, then
 * looks up the service and then the characteristic. On any miss it logs and returns false, and
 * true only means the request was handed to the stack. The connection state, discovery flag,
 * closed flag and listener are plain fields driven from outside through their setters. The only
 * transitions made here are close and disconnect setting mState to STATE_DISCONNECTED.
 */
package com.privavio.hn_bleota.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class Peripheral {

    public final static String TAG = Peripheral.class.getSimpleName();

    // 设备连接状态
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Can be null, as getName guards for, and can be swapped through setBluetoothGatt; the request
     * methods use it without a null check and rely on the state gate.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLEService mBluetoothLEService;

    // 设备地址
    private String mAddress;

    // 设备连接状态
    private int mState = STATE_DISCONNECTED;

    // 连接状态监听者
    private PeripheralCallback mCallback = new PeripheralCallback() {
    };

    // 服务是否已经发现
    private boolean mServiceDiscovered;
    // 是否调用了close方法，调用后BluetoothGatt对象已经无效了
    private boolean mClose;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean mHasOTAUpdate;

    /**
     * The address is not taken from the gatt here, so setAddress must be called before connect can
     * work.
     */
    Peripheral(BluetoothGatt gatt, BluetoothLEService bluetoothLEService) {
        this.mBluetoothGatt = gatt;
        this.mBluetoothLEService = bluetoothLEService;
    }

    // 写入数据
    // serviceUUID ：服务的UUID
    // characteristicUUID ：特征值的UUID
    // data ：要写的数据
    // hasResponse ：是否需要设备响应
    public boolean write(UUID serviceUUID, UUID characteristicUUID,
                         byte[] data, boolean hasResponse) {
        // A peripheral that is connecting or disconnected is refused with false before any lookup,
        // so nothing is sent.
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt
                    .getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                Log.e(TAG,
                        "没有找到特征值 uuid: " + characteristicUUID.toString());
                return false;
            }

            // The value is stored on the characteristic object first; writeCharacteristic then
            // sends whatever value and write type that object currently carries.
            characteristic.setValue(data);
            // true selects WRITE_TYPE_DEFAULT, which the device acknowledges, and false selects
            // WRITE_TYPE_NO_RESPONSE.
            if (hasResponse) {
                characteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }

            // The true result means the write was started, not that it succeeded; the outcome
            // arrives through onCharacteristicWrite. A write the stack refuses returns false.
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            Log.e(TAG, "设备没有连接");
            return false;
        }
    }

    // 读取数据

    /**
     * @param serviceUUID        要读的service的UUID
     * @param characteristicUUID 要读service的特征值的UUID
     * @return 是否发起了读取
     */
    public boolean read(UUID serviceUUID, UUID characteristicUUID) {
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt
                    .getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                Log.e(TAG,
                        "没有找到特征值 uuid: " + characteristicUUID.toString());
                return false;
            }

            // As with write, true only means a read was started; the value is delivered later
            // through onCharacteristicRead.
            return mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            Log.e(TAG, "设备没有连接");
            return false;
        }
    }

    // 设置Notify
    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID,
                             boolean enable) {
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt
                    .getService(serviceUUID);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(characteristicUUID);
            if (characteristic == null) {
                Log.e(TAG,
                        "没有找到特征值 uuid: " + characteristicUUID.toString());
                return false;
            }

            // This only turns on local delivery of changes; the device itself starts or stops
            // sending them only after the descriptor write below.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
            // Without the configuration descriptor the method returns false, even though local
            // notification delivery was already switched at the line above.
            if (descriptor != null) {
                //打开或者关闭通知
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // As with write, true means the descriptor write was started; its outcome arrives
                // later and asynchronously.
                return mBluetoothGatt.writeDescriptor(descriptor);
            } else {
                Log.e(TAG, "descriptor is null");
                return false;
            }
        } else {
            Log.e(TAG, "设备没有连接");
            return false;
        }
    }

    /**
     * Marks the peripheral closed only when a gatt exists. After this the gatt object can no
     * longer be used, while mState already blocks read, write and notify.
     */
    public void close() {
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.close();
            mClose = true;
        }
    }

    /**
     * Unlike close, this keeps the gatt open and leaves mClose false.
     */
    public void disconnect() {
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Does not change mState; any transition comes from whoever handles the service's connection
     * result.
     */
    public void connect() {
        mBluetoothLEService.connect(mAddress);
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt mBluetoothGatt) {
        this.mBluetoothGatt = mBluetoothGatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public PeripheralCallback getCallback() {
        return mCallback;
    }

    public void setCallback(PeripheralCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Returns null when no gatt is held, otherwise the remote device's name as reported by the
     * platform.
     */
    public String getName() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice().getName();
        } else {
            return null;
        }
    }

    public boolean isServiceDiscovered() {
        return mServiceDiscovered;
    }

    public void setServiceDiscovered(boolean mServiceDiscovered) {
        this.mServiceDiscovered = mServiceDiscovered;
    }

    public boolean isClose() {
        return mClose;
    }

    public void setClose(boolean mClose) {
        this.mClose = mClose;
    }

    /**
     * Unlike the request methods, this skips the connection state check, and it logs a missing
     * service or characteristic the same way they do.
     */
    public boolean hasCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            return false;
        }
        return true;
    }

    /**
     * Reports a missing service silently, without the log line hasCharacteristic writes.
     */
    public boolean hasService(UUID serviceUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        return service != null;
    }

    public boolean isHasOTAUpdate() {
        return mHasOTAUpdate;
    }

    public void setHasOTAUpdate(boolean hasOTAUpdate) {
        mHasOTAUpdate = hasOTAUpdate;
    }
}
