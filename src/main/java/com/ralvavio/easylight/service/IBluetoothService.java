/*
 * Contract that BluetoothService's binder exposes to clients: connecting lights, choosing which
 * connected lights take part in commands, and reading or writing their characteristics.
 */
package com.ralvavio.easylight.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.ralvavio.easylight.bean.BleDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IBluetoothService {

    /**
     * The outcome arrives later as a connected or failed broadcast, not as a return value.
     */
    void connectDevice(String deviceAddress);
    void connectDevice(BluetoothDevice device);
    void disconnectAllDevice();
    void closeAllDevice();

    void disconnectDevice(BleDevice bleDevice);
    void closeDevice(BleDevice bleDevice);

    /**
     * Reads from the first selected device only; both forms take the service UUID first.
     */
    void readData(UUID uuid_service, UUID uuid_read);
    void readData(String uuid_service, String uuid_read);

    /**
     * Writes to every selected device; the BleDevice form writes to one device by address instead.
     */
    void writeData(UUID uuid_service, UUID uuid_write, byte[] data);
    void writeData(String uuid_service, String uuid_write, byte[] data);
    void writeData(BleDevice bleDevice,UUID uuid_service, UUID uuid_write, byte[] data);

    Map<String, BluetoothGatt> getGattMap();

    /**
     * 设置作业设备（参与发送命令的设备）
     * @param bleDevices
     */
    void setBleDevices(List<BleDevice> bleDevices);

    /**
     * 设置作业设备（参与发送命令的设备）
     * @param bleDevice
     */
    void setBleDevice(BleDevice bleDevice);

    /**
     * Number of lights currently held in the gatt map.
     */
    int getConnectedDeviceSize();
}
