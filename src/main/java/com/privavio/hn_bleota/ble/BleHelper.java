/*
 * Connects the app to a BLE device through a bound BluetoothLEService and exchanges data over one
 * transfer characteristic. It also runs firmware updates through RealsilDfu and forwards every
 * event to a single BleCallbacks listener. InitializeBluetooth has to run first. It stores the
 * listener, starts and binds the service, and obtains the DFU proxy after 500 ms. The scan and
 * connect methods dereference mBluetoothLEService, which is set only once the binding completes,
 * and that moment is signalled by initBleSevice. Peripheral events from the service reach
 * mPeripheralCallback, which updates ConnectedAddress and passes them on to the listener and to
 * OTAUpdate. All delayed steps are posted on one Handler.
 */
package com.privavio.hn_bleota.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.privavio.hn_bleota.ota.OTAUpdate;
import com.realsil.android.blehub.dfu.RealsilDfu;
import com.realsil.android.blehub.dfu.RealsilDfuCallback;

import java.util.List;
import java.util.UUID;

public class BleHelper {
    String TAG = "BleHelper";
    Activity context;
    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by each onConnected report and used later as the OTA target address; it stays null until
     * the first connection is reported.
     */
    private String ConnectedAddress;

    /**
     * The notify and write strings hold the same UUID, so by default notifications and writes use
     * the same characteristic.
     */
    private static final String NOTITY_STR = "0000FFE1-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_UUID_STR = "0000E0FF-3c17-d293-8e48-14fe2e4da212";
    private static final String CHARACTERISTIC_UUID_STR = "0000FFE1-0000-1000-8000-00805f9b34fb";
    /**
     * These are defaults that setUUID can replace; onServicesDiscovered and SendData read the
     * fields when they run, so a replacement applies to later discoveries and writes.
     */
    public UUID TRANSFER_SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR);
    public UUID TRANSFER_CHARACTERISTIC_UUID = UUID.fromString(CHARACTERISTIC_UUID_STR);
    public UUID TRANSFER_NOTITY_UUID = UUID.fromString(NOTITY_STR);

    /**
     * Looks up the service and the characteristic with the same UUID on the first connected
     * peripheral; nothing is read when that service is missing.
     */
    public void read(UUID uuid) {
        BluetoothGattService service = getPeripheral().getBluetoothGatt().getService(uuid);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            getPeripheral().getBluetoothGatt().readCharacteristic(characteristic);
        }
    }

    /**
     * Connected can fire twice per connection, once from onConnected and again after notifications
     * are enabled, and AskOtaUpDataProgressChanged also receives 0 after a DFU error.
     */
    public interface BleCallbacks {
        void Connected();

        void ConnectionFailed();

        void Disconnected();

        void DisconnectionFailed();

        void DidRecvData(byte[] data);

        void GetDevices(BluetoothDevice device);

        void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status);

        void initBleSevice();


        void AskOtaUpDataProgressChanged(int progress);

        void AskOtaUpDataonSucess(int result);

        void AskFirmwareVersion(String mAppVersion);

        void AskOtaFaild();
    }

    public BleCallbacks bleCallbacks;
    public BluetoothLEService mBluetoothLEService;
    /**
     * Created with the looper of the constructing thread, so every delayed step below runs on that
     * thread.
     */
    public Handler handler = new Handler();

    /**
     * On binding, the callback is reattached to peripherals the service already holds, so events
     * from connections made before this helper bound still arrive; only then is the listener told
     * the service is ready.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "进入connection函数");
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
            for (Peripheral p : peripherals) {
                p.setCallback(mPeripheralCallback);
            }
            if (bleCallbacks != null) {
                bleCallbacks.initBleSevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Unnamed devices are dropped, and a named device is passed on for each advertisement
     * received, so the listener can get the same device many times.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            if (deviceName != null) {
                if (bleCallbacks != null) {
                    bleCallbacks.GetDevices(device);
                }
            }
        }
    };

    private PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral p) {
            super.onConnected(p);
            Log.e(TAG, "onConnected");
            ConnectedAddress = p.getAddress();
            if (bleCallbacks != null) {
                bleCallbacks.Connected();
            }
        }

        @Override
        public void onDisconnected(Peripheral p) {
            super.onDisconnected(p);
            Log.e(TAG, "onDisconnected");
            if (bleCallbacks != null) {
                bleCallbacks.Disconnected();
            }
            // Detaching after notifying means later events from this peripheral are ignored until
            // a new connect attaches the callback again.
            p.setCallback(null);
        }

        @Override
        public void onConnectionFailed(Peripheral p) {
            super.onConnectionFailed(p);
            if (bleCallbacks != null) {
                bleCallbacks.ConnectionFailed();
            }
        }

        @Override
        public void onConnecting(Peripheral p) {
            super.onConnecting(p);
        }

        // Notifications are enabled at 200 ms and OTAUpdate receives the discovery at 400 ms, so
        // the notify setup always comes first; the status passed to OTAUpdate is GATT_SUCCESS
        // whatever status arrived here.
        @Override
        public void onServicesDiscovered(final Peripheral p, int status) {
            super.onServicesDiscovered(p, status);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    p.setNotify(TRANSFER_SERVICE_UUID, TRANSFER_NOTITY_UUID, true);
                    if (bleCallbacks != null) {
                        bleCallbacks.Connected();
                    }
                }
            }, 200);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: OTAUpdate.getInstance().onServicesDiscovered");
                    OTAUpdate.getInstance().onServicesDiscovered(p, BluetoothGatt.GATT_SUCCESS);
                }
            }, 400);
        }

        @Override
        public void onCharacteristicChanged(Peripheral p, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(p, characteristic);
            byte[] data = characteristic.getValue();
            if (bleCallbacks != null) {
                bleCallbacks.DidRecvData(data);
            }
        }

        @Override
        public void onCharacteristicRead(final Peripheral p, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(p, characteristic, status);
            Log.d(TAG, "onCharacteristicRead: ");
            // Reads go only to OTAUpdate, after an 800 ms delay, and not to the listener.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OTAUpdate.getInstance().onCharacteristicRead(p, characteristic, status);
                }
            }, 800);
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(peripheral, characteristic, status);
            if (bleCallbacks != null) {
                bleCallbacks.onCharacteristicWrite(peripheral, characteristic, status);
            }
        }
    };

    public void InitializeBluetooth(Activity context, BleCallbacks bleCallbacks) {

        this.bleCallbacks = bleCallbacks;
        this.context = context;
        //初始化蓝牙 、bLEService、OTAUpdate


        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no adapter, the code below shows a message and carries on; starting the service and
        // getting the DFU proxy still happen.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "make suer you Buletooth more than v4.0!", Toast.LENGTH_LONG).show();
        }

        Intent bleSrvIntent = new Intent(context, BluetoothLEService.class);
        // Starting the service before binding keeps it running after this binding is dropped, as
        // Android does for started services.
        context.startService(bleSrvIntent);
        boolean bind = context.bindService(bleSrvIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "run: bindService " + bind);

        OTAUpdate.getInstance().setContext(context, bleCallbacks);
        // Enabling is only requested here, when there is an adapter. It may still be off when the
        // service binds.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The proxy reports through cb, whose onServiceConnectionStateChange sets or
                // clears dfu; until then startOtaProcess returns early.
                RealsilDfu.getDfuProxy(context, cb);
            }
        }, 500);
    }

    /**
     * Only the first connected peripheral is ever used; null means the service is not bound yet or
     * nothing is connected.
     */
    public Peripheral getPeripheral() {
        if (mBluetoothLEService == null) {
            return null;
        }
        List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
        if (peripherals == null) {
            return null;
        }
        if (peripherals.size() > 0) {
            return peripherals.get(0);
        }

        return null;
    }

    public void StartScan() {
        // Stopping first restarts any scan already running with this callback. Each call also
        // posts its own stop, so calls at 0 and 3000 ms end the second scan at 5000 ms.
        mBluetoothLEService.stopScan(mLeScanCallback);
        mBluetoothLEService.startScan(mLeScanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothLEService.stopScan(mLeScanCallback);
            }
        }, 5000);
    }

    public void StopScan() {
        mBluetoothLEService.stopScan(mLeScanCallback);
    }

    /**
     * A new connection is made unless a peripheral with this address is already connected.
     */
    public void ConnectToDevice(BluetoothDevice device) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(device.getAddress());
        if (peripheral == null || peripheral.getState() != Peripheral.STATE_CONNECTED) {
            Peripheral connect = mBluetoothLEService.connect(device.getAddress());
            // The callback is attached only to a new connection; a peripheral that is already
            // connected keeps whatever callback it has.
            connect.setCallback(mPeripheralCallback);
        }

    }

    public void ConnectToDevice(String mac) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null || peripheral.getState() != Peripheral.STATE_CONNECTED) {
            Peripheral connect = mBluetoothLEService.connect(mac);
            connect.setCallback(mPeripheralCallback);
        }
    }

    /**
     * Does nothing when no peripheral is connected.
     */
    public void DisconnectFromDevice() {
        Peripheral peripheral = getPeripheral();
        if (peripheral != null) {
            peripheral.disconnect();
        }

    }

    public boolean SendData(byte[] data) {
        Peripheral peripheral = getPeripheral();
        if (peripheral != null) {
            // Writes to the first connected peripheral; the result only says whether the write was
            // accepted, and the outcome arrives later through onCharacteristicWrite.
            boolean ret = peripheral.write(TRANSFER_SERVICE_UUID, TRANSFER_CHARACTERISTIC_UUID, data, true);
            if (ret)
                Log.d(TAG, "sendData: write true");
            else
                Log.d(TAG, "sendData: write false");

            return ret;
        } else {
            Log.d(TAG, "sendData: peripheral = null");
        }
        return false;
    }

    public void setUUID(String Service, String Char, String Notify) {
        // UUID.fromString throws on a malformed string, and the fields are replaced one at a time,
        // so a bad Char value leaves the new Service already in place.
        TRANSFER_SERVICE_UUID = UUID.fromString(Service);
        TRANSFER_CHARACTERISTIC_UUID = UUID.fromString(Char);
        TRANSFER_NOTITY_UUID = UUID.fromString(Notify);
    }

    /**
     * Asks for a 200-byte MTU and returns only whether the request started, not the size agreed;
     * it returns false below API 21 or with no peripheral.
     */
    public boolean requestMtu() {
        if (getPeripheral() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return getPeripheral().getBluetoothGatt().requestMtu(200);
            }
        }
        return false;
    }
    //-----------------------------------------------------------------------------------------固件升级-----------------------------------------------------------------------------------------------

    private RealsilDfu dfu = null;
    /**
     * These events come from the RealsilDfu proxy, not from the peripheral callback, and are
     * passed on to the listener's OTA methods.
     */
    RealsilDfuCallback cb = new RealsilDfuCallback() {
        @Override
        public void onServiceConnectionStateChange(boolean status, RealsilDfu dfu) {
            Log.e(TAG, "status: " + status);
            if (status == true) {
                //success
                Log.d(TAG, "onServiceConnectionStateChange true");
                BleHelper.this.dfu = dfu;
            } else {
                //fail
                Log.d(TAG, "onServiceConnectionStateChange: false");
                BleHelper.this.dfu = null;
            }

        }

        @Override
        public void onError(int errorCode) {
            Log.e(TAG, "onError: " + errorCode);
            if (bleCallbacks != null) {
                // Failure is reported first and the progress is then reset to 0 for the listener.
                bleCallbacks.AskOtaFaild();
                bleCallbacks.AskOtaUpDataProgressChanged(0);
            }
        }

        @Override
        public void onSucess(int result) {
            Log.e(TAG, "onSucess: " + result);
            if (bleCallbacks != null) {
                bleCallbacks.AskOtaUpDataonSucess(result);
            }

        }

        @Override
        public void onProcessStateChanged(int status) {
            Log.e(TAG, "onProcessStateChanged: " + status);
            // The process states are only logged under the names shown and are not forwarded to
            // the listener.
            switch (status) {
                case 257:
                    Log.d(TAG, "STA_ORIGIN: ");
                    break;
                case 258:
                    Log.d(TAG, "STA_REMOTE_ENTER_OTA: ");
                    break;
                case 259:
                    Log.d(TAG, "STA_FIND_OTA_REMOTE: ");
                    break;
                case 260:
                    Log.d(TAG, "STA_CONNECT_OTA_REMOTE: ");
                    break;
                case 261:
                    Log.d(TAG, "STA_START_OTA_PROCESS: ");
                    break;
                case 262:
                    Log.d(TAG, "STA_OTA_UPGRADE_SUCCESS: ");
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onProgressChanged(int progress) {
            Log.e(TAG, "onProgressChanged: " + progress);
            if (bleCallbacks != null) {
                bleCallbacks.AskOtaUpDataProgressChanged(progress);
            }
        }
    };

    /**
     * The activity and model are not used; the update always targets the address saved by the last
     * onConnected, which stays null until a connection has been reported.
     */
    public void StartOtaUpdate(Activity activity, String path, short model) {

        startOtaProcess(ConnectedAddress, path);
    }


    private void startOtaProcess(String address, String path) {
        // Without a DFU proxy the update is skipped, and only a log line records it.
        if (dfu == null) {
            Log.e(TAG, "the realsil dfu didn't ready");
            return;
        }

        int workMode = dfu.getWorkMode();
        // work mode bit 0x10 selects speed control and waiting for the user check
        if ((workMode & 0x10) != 0) {
            dfu.setSpeedControl(true, 100);
            dfu.setNeedWaitUserCheckFlag(true);
        } else {
            dfu.setNeedWaitUserCheckFlag(false);
        }

        // Below API 21 this runs after the work-mode branch and overrides it, so a work mode with
        // bit 0x10 on API 19 ends with a speed-control value of 1000, not 100.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dfu.setSpeedControl(true, 1000);
        }

        Log.e(TAG, "Start OTA, address is: " + address);
        // The return value is only logged; progress, success and failure reach the listener
        // through cb.
        boolean ret = dfu.start(address, path);
        if (ret) {
            Log.d(TAG, "true");
        } else {
            Log.e(TAG, "something error in device info or the file, false");
        }
    }


    public String GetFirmwareVersion() {
        // Converts the short version from OTAUpdate to a decimal string, so 258 becomes "258".
        return Short.toString(OTAUpdate.getInstance().getmAppVersion());
    }
}
