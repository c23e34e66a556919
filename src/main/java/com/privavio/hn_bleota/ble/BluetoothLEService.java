/*
 * Manages BLE scanning and GATT connections as a bound or started service. It keeps one Peripheral
 * per device address in mPeripheralList and, in mConnectedGattList, the gatts that have reported a
 * connection. A client binds, gets the service from LocalBinder and calls connect(address). The
 * returned Peripheral then gets each event from the one shared BluetoothGattCallback, which finds
 * it by the gatt's device address. Each connect also arms a 10 s timeout on the main-looper
 * handler, tied to that attempt's gatt object. Both lists are copy-on-write, so the GATT callbacks
 * on a Bluetooth binder thread can change them while other threads loop over them.
 */
package com.privavio.hn_bleota.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service that owns one Peripheral per device address and routes every GATT callback to that
 * Peripheral's callback.
 */
public class BluetoothLEService extends Service {

    private final static String TAG = "BluetoothLEService";

    /**
     * The only message code MainHandler acts on; any other code falls through to the default
     * Handler handling.
     */
    public static final int MSG_CONNECT_OVER_TIME = 0;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only by a successful init(). While it is false, startScan returns false, stopScan does
     * nothing and connect returns null.
     */
    private boolean mInited = false;
    /**
     * A gatt enters this list at its STATE_CONNECTED callback. It leaves when it disconnects, when
     * closeGatt closes it or when connect replaces it. findGattWithAddress and
     * isConnectedToAddress search only this list.
     */
    private List<BluetoothGatt> mConnectedGattList = new CopyOnWriteArrayList<BluetoothGatt>();
    /**
     * Bound to the main looper, so timeout messages run on the main thread whichever thread called
     * connect.
     */
    private MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
    /**
     * Uses the looper of the thread that constructs the service. The connect branch below posts
     * onConnected and discoverServices here in that order.
     */
    private Handler mHandler = new Handler();

    /**
     * Only connect adds entries, and nothing in this class removes them, so a Peripheral outlives
     * its disconnects and can be reused by a later connect.
     */
    private List<Peripheral> mPeripheralList = new CopyOnWriteArrayList<Peripheral>();

    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            // Any connection-state event cancels the pending connect timeout of this gatt only.
            mainHandler.removeMessages(MSG_CONNECT_OVER_TIME, gatt);
            System.out.println("Bluetooth:没有MSG_CONNECT_OVER_TIME");
            // The Peripheral is found by address, not by gatt object. Any status not tested below
            // only cancels the timeout and leaves the Peripheral in whatever state it had.
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // GATT_FAILURE and status 133 end the attempt: the Peripheral is disconnected and told
            // so.
            if (status == BluetoothGatt.GATT_FAILURE) {
                Log.e(TAG, "连接失败");
                connectFailed(peripheral);
            } else if (status == BluetoothGatt.GATT_SUCCESS ||
                    status == 8 ||
                    status == 19) {
                // Status 8 and 19 take the same path as GATT_SUCCESS. With a disconnected newState
                // they are reported through onDisconnected, not onConnectionFailed.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 连接成功
                    peripheral.setState(Peripheral.STATE_CONNECTED);
                    mConnectedGattList.add(gatt);
                    if (peripheral.getCallback() != null) {
                        // onConnected is posted rather than called, so it runs on mHandler's
                        // thread. The disconnect branch below calls onDisconnected directly on the
                        // GATT callback thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                peripheral.getCallback().onConnected(peripheral);
                            }
                        });
                    }
                    try {
                        // This blocks the GATT callback thread for 500 ms before discovery is
                        // queued. Both runnables go to mHandler in order, so onConnected always
                        // runs before discoverServices.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The result comes back through onServicesDiscovered below, which
                            // marks the Peripheral as discovered.
                            gatt.discoverServices();
                        }
                    });
                } else {
                    // 连接断开状态
                    peripheral.setState(Peripheral.STATE_DISCONNECTED);
                    if (peripheral.getCallback() != null) {
                        Log.d(TAG, "onDisconnected perpheral");
                        peripheral.getCallback().onDisconnected(peripheral);
                    }
                    // A disconnected gatt is removed from mConnectedGattList and closed.
                    mConnectedGattList.remove(gatt);
                    // A closed gatt cannot be reconnected, so a later connection must go through
                    // connect(address), which creates a new gatt.
                    gatt.close();
                }
            } else if (status == 133) {
                Log.d(TAG, "status = 133, unknown state, try to reconnect");
                // No reconnect is attempted here despite the log text.
                gatt.close();
                connectFailed(peripheral);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // The discovered flag is set only when a callback is registered. A Peripheral without
            // a callback stays marked as undiscovered.
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.setServiceDiscovered(true);
                peripheral.getCallback().onServicesDiscovered(peripheral, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicRead(peripheral, characteristic, status);
            }
            Log.d(TAG, "onCharacteristicRead: ");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicWrite(peripheral, characteristic, status);
            }
            // Logs the characteristic's value as hex after the Peripheral's callback has already
            // run.
            Log.d(TAG, "onCharacteristicWrite: " + UIUtils.byte2hex(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            peripheral.getCallback().onCharacteristicChanged(peripheral, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onReadRemoteRssi(peripheral, rssi, status);
            }
            Log.d(TAG, "onReadRemoteRssi: ");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onDescriptorWrite(peripheral, descriptor, status);
            }
            Log.d(TAG, "onDescriptorWrite: ");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This override only logs. It neither calls super nor passes the descriptor on to the
            // Peripheral.
            UUID descriptorUuid = descriptor.getUuid();

            String descriptorValue = Arrays.toString(descriptor.getValue());

            Log.i(TAG, String.format("onDescriptorRead:%s,%s,%s,%s,%s",
                    gatt.getDevice().getName(), gatt.getDevice().getAddress(), descriptorUuid, descriptorValue, status));

            Log.d(TAG, "读取Descriptor[" + descriptorUuid + "]:\n" + descriptorValue);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d("onMtuChanged"," onMtuChanged");
            // The MTU result is only logged. No Peripheral callback hears of it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BleService","onMtuChanged success MTU = " + mtu);
            } else {
                Log.d("BleService","onMtuChanged fail ");
            }
        }
    };

    public BluetoothLEService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A failed init leaves mInited false, so the next bind or start command tries again.
        if (!mInited) {
            mInited = init();
        }
        // Every client gets the same binder instance.
        return mLocalBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mInited) {
            mInited = init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes each Peripheral, but both lists keep their entries.
        closeAllPeripheral();
    }

    private boolean init() {
        // The manager is cached once it is found. The adapter is fetched again on every init
        // attempt.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManger");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        Log.d(TAG, "init: sev");
        return true;
    }

    public boolean startScan(BluetoothAdapter.LeScanCallback callback) {
        if (mInited) {
            // Scan results go straight to the caller's LeScanCallback, and the service keeps no
            // record of the devices found.
            return mBluetoothAdapter.startLeScan(callback);
        }
        return false;
    }

    public void stopScan(BluetoothAdapter.LeScanCallback callback){
        if (mInited){
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    public boolean isConnectedToAddress(String address) {
        // True only from a gatt's STATE_CONNECTED callback until it leaves mConnectedGattList. A
        // device that is still connecting reports false.
        return findGattWithAddress(address) != null;
    }

    public BluetoothGatt findGattWithAddress(String address) {
        for (BluetoothGatt gatt : mConnectedGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return gatt;
            }
        }
        return null;
    }

    public void closeGatt(BluetoothGatt bluetoothGatt) {
        // A null gatt is ignored. The gatt leaves mConnectedGattList before disconnect and close
        // run, so lookups stop returning it at once.
        if (bluetoothGatt != null) {
            mConnectedGattList.remove(bluetoothGatt);
            bluetoothGatt.disconnect();
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
        }
    }

    /**
     * Reuses the existing Peripheral for the address, so there is at most one entry per address. An
     * existing Peripheral, connected or not, has its gatt closed first and then gets a fresh gatt.
     */
    public Peripheral connect(String address) {
        if (mInited) {
            BluetoothGatt gatt = null;
            // 分析这个蓝牙设备是否已经连接
            Peripheral peripheral = findPeripheralWithAddress(address);
            if (peripheral != null) {
                // The old gatt leaves the connected list before the Peripheral is closed, so
                // findGattWithAddress cannot return it while the new attempt runs.
                mConnectedGattList.remove(peripheral.getBluetoothGatt());
                peripheral.close();
            }
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            // autoConnect false asks for a direct connection attempt, and the timer armed below
            // bounds how long that attempt may take.
            gatt = bluetoothDevice.connectGatt(this, false, mBluetoothGattCallback);
            if (peripheral == null) {
                // A new Peripheral starts in CONNECTING, with services undiscovered and not
                // closed.
                peripheral = new Peripheral(gatt, this);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                // The same Peripheral object is returned, now holding the new gatt.
                // findPeripheralWithGatt no longer matches the old gatt, so a late timeout for it
                // finds no Peripheral.
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
            }
            if (gatt != null) {
                //设置连接超时定时器
                Message message = mainHandler.obtainMessage();
                message.what = MSG_CONNECT_OVER_TIME;
                // The gatt is stored as obj so onConnectionStateChange can cancel only this
                // attempt's timer and MainHandler knows which gatt to close.
                message.obj = gatt;
                // 10 * 1000 ms = 10 s. If no state change arrives in that time, the gatt is
                // disconnected and closed, and the Peripheral is told the connect failed.
                mainHandler.sendMessageDelayed(message, 10 * 1000); //Bluetooth 10s超时
            } else {
                closeGatt(gatt);
            }
            return peripheral;
        }
        // Before a successful init no connection is attempted.
        return null;
    }

    public void disconnectAllPeripheral() {
        for (Peripheral peripheral:mPeripheralList)
        {
            // Only connected Peripherals are disconnected; ones still connecting are left alone.
            if (peripheral.getState() == Peripheral.STATE_CONNECTED)
            {
                peripheral.disconnect();
            }
        }
    }

    public void closeAllPeripheral() {
        // Closes every Peripheral whatever its state, including ones still connecting.
        for (Peripheral peripheral:mPeripheralList)
        {
            peripheral.close();
        }
    }

    public Peripheral findPeripheralWithAddress(String address) {
        for (Peripheral peripheral:mPeripheralList) {
            // String equals is case-sensitive, so an address in lowercase does not match the same
            // address in uppercase.
            if (peripheral.getAddress().equals(address)) {
                return peripheral;
            }
        }
        return null;
    }

    public Peripheral findPeripheralWithGatt(BluetoothGatt gatt) {
        for (Peripheral peripheral:mPeripheralList) {
            // Compares by object identity, so only the gatt a Peripheral currently holds matches.
            if (peripheral.getBluetoothGatt() == gatt) {
                return peripheral;
            }
        }
        return null;
    }

    public List<Peripheral> getConnectedPeripherals() {
        // Builds a new list on each call, so callers can keep or change it without touching
        // mPeripheralList. A Peripheral counts only while it is in STATE_CONNECTED.
        List<Peripheral> connectedPeripherals = new ArrayList<Peripheral>();
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                connectedPeripherals.add(peripheral);
            }
        }
        return connectedPeripherals;
    }

    /**
     * Returned from onBind. Clients in the same process cast the IBinder to LocalBinder to call
     * the service directly.
     */
    public LocalBinder mLocalBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    /**
     * A connect attempt that failed or timed out leaves its Peripheral disconnected and tells the
     * Peripheral's callback.
     */
    private void connectFailed(Peripheral peripheral) {
        // Reached from the failure branches of onConnectionStateChange on the GATT thread and from
        // the timeout on the main thread.
        peripheral.setState(Peripheral.STATE_DISCONNECTED);
        if (peripheral.getCallback() != null) {
            peripheral.getCallback().onConnectionFailed(peripheral);
        }
    }

    //设置连接超时定时器
    private final class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_OVER_TIME:
                    System.out.println("Bluetooth:MSG_CONNECT_OVER_TIME");
                    // The message fires only if no state change for this gatt removed it first.
                    // Closing the gatt first does not affect the lookup, since the Peripheral
                    // still holds the same object.
                    BluetoothGatt bluetoothGatt = (BluetoothGatt) msg.obj;
                    closeGatt(bluetoothGatt);
                    // A gatt that a later connect has replaced no longer belongs to a Peripheral.
                    Peripheral peripheral = findPeripheralWithGatt(bluetoothGatt);
                    if (peripheral != null) {
                        connectFailed(peripheral);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
