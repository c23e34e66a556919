/*
 * Process-wide singleton that checks whether a connected board needs a firmware update. It is fed
 * GATT events by the caller, reads the board's app version, patch version and battery level in
 * turn, and reports the result to an OTAUpdateListener on the UI thread. setContext must be called
 * first, because the UI-thread posts, string lookups, dialogs and preferences all use the stored
 * Activity. The battery reading taken during the check is what the low-battery dialog later shows.
 */
package com.privavio.hn_bleota.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.privavio.hn_bleota.ble.BleHelper;
import com.privavio.hn_bleota.ble.BluetoothDescriptorUUID;
import com.privavio.hn_bleota.ble.Peripheral;
import com.privavio.hn_bleota.ble.UIUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OTAUpdate {
    private static final String TAG = OTAUpdate.class.getSimpleName();
    private boolean mDebug;//是否为调试模式

    private String mUpdatePath;
    private String mSuccessMessage;
    private OTAInfo mOTAInfo;
    private OTAUpdateListener mOTAUpdateListener;
    /**
     * Versions read from the board as little-endian shorts and compared as unsigned values against
     * the online ones.
     */
    private short mAppVersion, mPatchVersion;
    private int mOnlineAppVersion, mOnlinePatchVersion;
    private Activity mContext;
    private boolean mDialogShown;

    /**
     * Receives the board's app version as a decimal string as soon as it is read.
     */
    BleHelper.BleCallbacks bleCallbacks;

    public short getmAppVersion() {
        return mAppVersion;
    }

    public void setmAppVersion(short mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public String getmUpdatePath() {
        return mUpdatePath;
    }

    public void setmUpdatePath(String mUpdatePath) {
        this.mUpdatePath = mUpdatePath;
    }

    private static OTAUpdate mInstance;
    /**
     * Stays at 100 until a battery read arrives, and it is what the low-battery dialog title
     * shows.
     */
    private int mBattery = 100;


    private OTAUpdate() {

    }

    /**
     * Lazily creates the single instance; the lock is taken only while the instance is still null.
     */
    public static OTAUpdate getInstance() {
        if (mInstance == null) {
            synchronized (OTAUpdate.class) {
                if (mInstance == null) {
                    mInstance = new OTAUpdate();
                }
            }
        }
        return mInstance;
    }

    /**
     * Backed by a private preferences file named "OTAUpdate" in the stored Activity.
     */
    public SharedPreferences getSharedPrefernces() {
        return mContext.getSharedPreferences("OTAUpdate", Context.MODE_PRIVATE);
    }

    public void setContext(Activity context, BleHelper.BleCallbacks bleCallbacks) {
        mContext = context;
        this.bleCallbacks = bleCallbacks;
    }

    public String getSuccessMessage() {
        return mSuccessMessage;
    }

    public void setSuccessMessage(String mSuccessMessage) {
        this.mSuccessMessage = mSuccessMessage;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean mDebug) {
        this.mDebug = mDebug;
    }

    public OTAUpdateListener getOTAUpdateListener() {
        return mOTAUpdateListener;
    }

    public void setOTAUpdateListener(OTAUpdateListener OTAUpdateListener) {
        mOTAUpdateListener = OTAUpdateListener;
    }



    /**
     * Title and message come from string resources looked up by name, with the battery level
     * formatted into the title; the button only dismisses the dialog.
     */
    public void showLowBatteryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(String.format(getString("battery"), mBattery));
        builder.setMessage(getString("low_battery"));
        builder.setPositiveButton(getString("ota_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Version checking runs as a chain of reads: app version, then patch version, then battery
     * level, each started from the previous read's callback. A missing service or characteristic
     * ends the check with no update on the UI thread; after the battery read, the board's versions
     * are compared with the online ones.
     */
    public void onServicesDiscovered(Peripheral peripheral, int status) {
        // A failed discovery reports nothing to the listener.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (peripheral.hasService(OTAClient.SERVICE_OTA_INTERFACE)) {
                if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION)) {
                    peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION);
                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOTAUpdateListener != null) {
                                mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                            }
                        }
                    });
                }
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        }
    }

    public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead: 11111111");
        // A read with no value is dropped, so the chain stops without reporting.
        if (characteristic.getValue() == null) return;
        // Little-endian, so for example the bytes 0x05 0x01 read as 261.
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
            mAppVersion = buffer.getShort();
            Log.d(TAG, "硬件版本号读取成功"+ "mAppVersion App version: " +mAppVersion);
            if (bleCallbacks != null) {
                bleCallbacks.AskFirmwareVersion(Short.toString(mAppVersion));
            }
            if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION)) {
                peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION);
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
            mPatchVersion = buffer.getShort();
            Log.d(TAG, "App patch: " + mPatchVersion);
            if (peripheral.hasCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
            } else {
                checkFinished(false);
            }
        } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
            // The first byte of the standard battery level characteristic, a percentage.
            mBattery = characteristic.getValue()[0];
            // An update is reported if either online version exceeds the board's version after
            // BinInputStream.toUnsigned, e.g. online app 5 against board app 4 gives true even
            // when the patch versions are equal; a board without a battery characteristic always
            // gets false.
            checkFinished(mOnlineAppVersion > BinInputStream.toUnsigned(mAppVersion)
                    || mOnlinePatchVersion > BinInputStream.toUnsigned(mPatchVersion));
        }else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_BDADDR)) {
            // The board address is only logged as hex.
            String address = UIUtils.byte2hex(characteristic.getValue());
            Log.d(TAG, "onCharacteristicRead: address=" + address);
        }
    }

    /**
     * Posts the result to the UI thread so listeners can touch views directly.
     */
    private void checkFinished(final boolean hasNewVersion) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onCheckOTAUpdateFinished(hasNewVersion);
                }
            }
        });
    }

    private String getString(String key) {
        // Resolves a string resource by name at run time; an unknown name gives id 0, which makes
        // getString throw Resources.NotFoundException.
        int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
        return mContext.getResources().getString(id);
    }

    /**
     * Of these methods, this class calls only onCheckOTAUpdateFinished.
     */
    public interface OTAUpdateListener {
        void onCheckOTAUpdateFinished(boolean hasNewVersion);

        void onReadyStartOTA();

        void onCancelStartOTA();
    }

    /**
     * Plain holder for update details, with toString giving a one-line form for logging.
     */
    static class OTAInfo {
        public int code;
        public String otaVersion;
        public String otaDownloadLink;
        public String description;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "code: " + code +
                    " otaVersion: " + otaVersion +
                    " otaDownloadLink: " + otaDownloadLink +
                    " description: " + description;
        }
    }
}
