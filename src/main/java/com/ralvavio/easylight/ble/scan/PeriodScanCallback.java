package com.ralvavio.easylight.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ralvavio.easylight.ble.bluetooth.BleBluetooth;

/**
 * A scan callback that ends its scan after a fixed period. Scans start on worker threads without
 * a Looper, so the end of the period runs on the main thread.
 */
public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final long mTimeoutMillis;
    protected BleBluetooth mBleBluetooth;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // stopScan is what clears BleBluetooth's scanning state, so the next scan can start.
            if (mBleBluetooth != null) {
                mBleBluetooth.stopScan(PeriodScanCallback.this);
            }
            onScanTimeout();
        }
    };

    public PeriodScanCallback(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    public PeriodScanCallback setBleBluetooth(BleBluetooth bleBluetooth) {
        mBleBluetooth = bleBluetooth;
        return this;
    }

    /** Arms the end of the period, replacing one still pending. */
    public void notifyScanStarted() {
        removeHandlerMsg();
        mHandler.postDelayed(mTimeoutRunnable, mTimeoutMillis);
    }

    public void removeHandlerMsg() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    /** Called on the main thread once the period is over and the scan is stopped. */
    public abstract void onScanTimeout();
}
