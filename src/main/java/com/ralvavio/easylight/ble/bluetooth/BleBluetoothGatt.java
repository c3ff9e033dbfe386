/*
 * Holds a BluetoothGatt handed in at construction; the class exposes no methods that use it.
 */
package com.ralvavio.easylight.ble.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BleBluetoothGatt {
    private BluetoothGatt mBluetoothGatt;

    public BleBluetoothGatt(BluetoothGatt bluetoothGatt){
        mBluetoothGatt = bluetoothGatt;
    }
}
