package com.ralvavio.easylight.ble.scan;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the distinct devices (by address) seen during one scan period and hands them over when
 * the period ends.
 */
public abstract class ListScanCallback extends PeriodScanCallback {

    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    public ListScanCallback(long timeoutMillis) {
        super(timeoutMillis);
    }

    @Override
    public void notifyScanStarted() {
        // The same instance serves every scan.
        synchronized (mDevices) {
            mDevices.clear();
        }
        super.notifyScanStarted();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) {
            return;
        }
        synchronized (mDevices) {
            // BluetoothDevice.equals compares addresses.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
        }
    }

    @Override
    public void onScanTimeout() {
        BluetoothDevice[] devices;
        synchronized (mDevices) {
            devices = mDevices.toArray(new BluetoothDevice[mDevices.size()]);
        }
        onDeviceFound(devices);
    }

    public abstract void onDeviceFound(BluetoothDevice[] bluetoothDevices);
}
