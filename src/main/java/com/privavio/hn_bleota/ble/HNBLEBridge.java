/*
 * Exposes BLE scanning, connecting, sending data and firmware updates to a Unity game object.
 * Results go back as string messages through UnityPlayer.UnitySendMessage, which is reached by
 * reflection. Init must run first: it stores the target object name, creates the BleHelper with
 * fixed service and characteristic UUIDs, and registers callbacks that turn each helper event into
 * a message named after the event. Payloads are strings: device info as indented JSON, received
 * bytes as space-separated hex, OTA progress as a decimal number, and empty strings for plain
 * events. Unity sends a device back as that same JSON, and ConnectToDevice takes only its MAC
 * address.
 */
package com.privavio.hn_bleota.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class HNBLEBridge {

    private static final String TAG = "HNBLEBridge";

    private Activity _unityActivity;
    private String _unityObjName;

    private static final String SERVICE_UUID_STR = "0000E0FF-3c17-d293-8e48-14fe2e4da212";
    private static final String CHARACTERISTIC_UUID_STR = "0000FFE1-0000-1000-8000-00805f9b34fb";
    private static final String NOTITY_STR = "0000FFE1-0000-1000-8000-00805f9b34fb";

    private BleHelper _bleHelper;
    private BleHelper.BleCallbacks _bleCallback;

    /**
     * Created on the thread that constructs the bridge, which must have a Looper. The delayed MTU
     * request runs there.
     */
    public Handler handler = new Handler();

    Activity getActivity() {
        if (_unityActivity == null) {
            try {
                // Reads the static currentActivity field by reflection and caches it. A reflection
                // failure is swallowed and leaves null, so the next call tries again.
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) c.getDeclaredField("currentActivity").get(c);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {

            }
        }
        return _unityActivity;
    }

    boolean callUnity(String gameObjectName, String methodName, String message) {
        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            // UnitySendMessage is static, so the class object passed as receiver is ignored. The
            // method returns false if the class or method cannot be found or the call throws.
            c.getMethod("UnitySendMessage", String.class, String.class, String.class).invoke(c, gameObjectName, methodName, message);
            return true;
        } catch (ClassNotFoundException |
                NoSuchMethodException |
                IllegalAccessException |
                InvocationTargetException e) {
            return false;
        }
    }

    public boolean showToast(String message) {
        Context context = getActivity();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        // Also sends a fixed greeting to the object named HNBLE, not to the name given to Init.
        callUnity("HNBLE", "FromAndroid", "hello unity i'm android");
        return true;
    }

    // 初始化
    public void Init(String gameObjectName) {

        // Each callback below and AskFirmwareVersion read this name only when they send a message.
        _unityObjName = gameObjectName;

        _bleHelper = new BleHelper();

        _bleHelper.setUUID(SERVICE_UUID_STR, CHARACTERISTIC_UUID_STR, NOTITY_STR);

        _bleCallback = new BleHelper.BleCallbacks() {
            @Override
            public void initBleSevice() {

            }

            @Override
            public void GetDevices(BluetoothDevice device) {
                String json = getDeviceJsonString(device.getName(), device.getAddress());
                callUnity(_unityObjName, "GetDevices", json);
            }

            @Override
            public void Connected() {
                callUnity(_unityObjName, "Connected", "");

                // The MTU request runs 500 ms after Connected is sent to Unity, on the handler's
                // thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = _bleHelper.requestMtu();
                        Log.d(TAG, "requestMtu" + ret);
                    }
                }, 500);
            }

            @Override
            public void ConnectionFailed() {
                callUnity(_unityObjName, "ConnectionFailed", "");
            }

            @Override
            public void Disconnected() {
                callUnity(_unityObjName, "Disconnected", "");
            }

            @Override
            public void DisconnectionFailed() {
                callUnity(_unityObjName, "DisconnectionFailed", "");
            }

            @Override
            public void DidRecvData(byte[] data) {
                String val = getStringFromByte(data);
                callUnity(_unityObjName, "DidRecvData", val);
            }

            @Override
            public void AskFirmwareVersion(String version) {
                Log.d(TAG, "AskFirmwareVersion: " + version);
                callUnity(_unityObjName, "GetFirmwareVersion", version);
            }

            @Override
            public void AskOtaUpDataProgressChanged(int persent) {
                // Progress goes to Unity as a decimal string, so 42 becomes 42 in text.
                String val = "" + persent;
                Log.d(TAG, "AskOtaUpDataProgressChanged: " + val);
                callUnity(_unityObjName, "OTADidSend", val);
            }

            @Override
            public void AskOtaUpDataonSucess(int i) {
                Log.d(TAG, "AskOtaUpDataonSucess: " + i);
                // Only 1 counts as success. Any other value sends OTAFailed, the same message
                // AskOtaFaild sends.
                if (i == 1) {
                    //升级成功

                    callUnity(_unityObjName, "OTASuccess", "");
                } else {
                    callUnity(_unityObjName, "OTAFailed", "");
                }
            }

            @Override
            public void AskOtaFaild() {
                callUnity(_unityObjName, "OTAFailed", "");
            }

            @Override
            public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {

            }
        };

        // getActivity returns null if the reflective lookup failed, and the helper receives that
        // value as it is.
        _bleHelper.InitializeBluetooth(getActivity(), _bleCallback);
    }

    public void StartScan() {
        _bleHelper.StartScan();
    }

    public void StopScan() {
        _bleHelper.StopScan();
    }

    /**
     * Takes a device's JSON string. Only its "macAddress" field is used, and a parse failure passes
     * an empty address on to the helper.
     */
    public void ConnectToDevice(String deviceJson) {
        Log.d(TAG, "ConnectToDevice: " + deviceJson);

        String macAddress = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceJson);
            macAddress = jsonObject.getString("macAddress");
        } catch (JSONException e) {
            e.printStackTrace();
            macAddress = "";
        }
        Log.d(TAG, "ConnectToDevice: " + macAddress);
        _bleHelper.ConnectToDevice(macAddress);
    }

    public void DisconnectFromDevice() {
        _bleHelper.DisconnectFromDevice();
    }

    public void SendData(byte[] data) {
        Log.d(TAG, "SendData: " + getStringFromByte(data));
        _bleHelper.SendData(data);
    }

    /**
     * Only logs; nothing is sent to the helper or to Unity.
     */
    public void EnterOTAMode() {
        Log.d(TAG, "EnterOTAMode");
    }

    public void AskFirmwareVersion() {
        Log.d(TAG, "AskFirmwareVersion");

        // The version is read from the helper synchronously and sent under the same Unity method
        // name as the AskFirmwareVersion callback, so Unity gets both through one handler.
        String ver = _bleHelper.GetFirmwareVersion();
        callUnity(_unityObjName, "GetFirmwareVersion", ver);
    }

    public void UpdateFirmware(String path) {
        Log.d(TAG, "UpdateFirmware:" + path);
        // A missing or unreadable path is only logged, and Unity gets no OTAFailed message.
        if (fileIsExists(path)) {
            _bleHelper.StartOtaUpdate(getActivity(), path, (short) 12);
        } else {
            Log.d(TAG, "UpdateFirmware:not exist");
        }
    }

    /**
     * A content URI is resolved through the DATA column. Any query failure, including a null
     * cursor, yields null, and the cursor is closed on every path.
     */
    public static String getPath(final Context context, final Uri uri) {

        // A null scheme matches neither branch and yields null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI needs no query; its path part is returned directly.
            return uri.getPath();
        }

        return null;
    }

    public boolean fileIsExists(String strFile)
    {
        try
        {
            // A null path makes the File constructor throw, and the catch turns that into false. A
            // security error from exists is handled the same way.
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    private static String getDeviceJsonString(String name, String macAddress) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("macAddress", macAddress);
            jsonObject.put("uuid", "");
            // Indents by 3 spaces per level, so Unity receives JSON over several lines. A device
            // with a null name gives JSON with no name key, since putting null removes the
            // mapping.
            return jsonObject.toString(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws JSONException.
        return "";
    }

    private static String getStringFromByte(byte[] data){
        String value = "";
        for (int i = 0; i < data.length; i++) {
            String temp;
            // Bytes are signed. Values from 0x10 to 0x7f and all negatives already give two
            // digits, since %x prints a Byte as unsigned, so -85 gives ab. Values from 0x00 to
            // 0x0f get a leading zero, so the bytes 5, -85 and 16 become 05 ab 10.
            if (data[i] > 0xf || data[i] < 0x0) { // 不足0xf的前面补0
                temp = String.format("%x", data[i]);
            } else {
                temp = "0" + String.format("%x", data[i]);
            }
            // Values are joined with single spaces and no trailing space. An empty array gives an
            // empty string.
            if (i == 0) value = temp;
            else value += " " + temp;
        }
        return value;
    }
}
