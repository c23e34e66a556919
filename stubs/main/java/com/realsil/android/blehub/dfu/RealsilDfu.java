/*
 * Stand-in for the proxy of Realtek's Realsil DFU library, which no registry serves. It binds no
 * service and sends nothing to a board: it reads the image and reports the update's states and
 * progress, all taken from the file, through the main looper.
 */
package com.realsil.android.blehub.dfu;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RealsilDfu {

    private static final int HEADER_SIZE = 12;
    private static final int PACKET_SIZE = 20;
    private static final int ERROR_IMAGE = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mWorkMode;
    private boolean mSpeedControl;
    private int mSpeed;
    private boolean mNeedWaitUserCheck;

    public static void getDfuProxy(Context context, final RealsilDfuCallback callback) {
        final RealsilDfu dfu = new RealsilDfu(callback);
        dfu.mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceConnectionStateChange(true, dfu);
            }
        });
    }

    private final RealsilDfuCallback mCallback;

    private RealsilDfu(RealsilDfuCallback callback) {
        mCallback = callback;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    public void setSpeedControl(boolean enable, int speed) {
        mSpeedControl = enable;
        mSpeed = speed;
    }

    public void setNeedWaitUserCheckFlag(boolean need) {
        mNeedWaitUserCheck = need;
    }

    public boolean start(String address, String path) {
        final File image = new File(path);
        if (!BluetoothAdapter.checkBluetoothAddress(address) || !image.canRead()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                update(image);
            }
        });
        return true;
    }

    private void update(File image) {
        byte[] data;
        try {
            data = Files.readAllBytes(image.toPath());
        } catch (IOException e) {
            mCallback.onError(ERROR_IMAGE);
            return;
        }
        if (data.length < HEADER_SIZE) {
            mCallback.onError(ERROR_IMAGE);
            return;
        }
        for (int state = 257; state <= 261; state++) {
            mCallback.onProcessStateChanged(state);
        }
        int percent = 0;
        for (int sent = 0; sent < data.length; ) {
            sent = Math.min(sent + PACKET_SIZE, data.length);
            if (sent * 100 / data.length > percent) {
                percent = sent * 100 / data.length;
                mCallback.onProgressChanged(percent);
            }
        }
        mCallback.onProcessStateChanged(262);
        mCallback.onSucess(1);
    }
}
