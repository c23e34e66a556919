/*
 * Stand-in for the callback of Realtek's Realsil DFU library, which no registry serves: only the
 * methods BleHelper overrides, with empty bodies.
 */
package com.realsil.android.blehub.dfu;

public abstract class RealsilDfuCallback {

    public void onServiceConnectionStateChange(boolean status, RealsilDfu dfu) {
    }

    public void onError(int errorCode) {
    }

    public void onSucess(int result) {
    }

    public void onProcessStateChanged(int status) {
    }

    public void onProgressChanged(int progress) {
    }
}
