/*
 * Wraps the platform Bluetooth adapter for the app. The constructor fetches the adapter once from
 * the system BluetoothManager, and the other methods start or stop LE scans, open GATT connections
 * and switch the radio on or off. connectionState is set to scanning when a scan starts
 * successfully and cleared by stopScan, and isInScanning reports that flag. Connection results are
 * not tracked here; they go to the BluetoothGattCallback the caller supplies.
 */
package com.ralvavio.easylight.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ralvavio.easylight.ble.scan.PeriodScanCallback;
import com.ralvavio.easylight.utils.LogUtils;

public class BleBluetooth {
    private static final String TAG = BleBluetooth.class.getSimpleName();

    /**
     * Only STATE_SCANNING and STATE_DISCONNECTED are ever assigned in this class; the other
     * constants are defined but not set here.
     */
    private int connectionState = STATE_DISCONNECTED;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_SERVICES_DISCOVERED = 4;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private Context mContext;

    public BleBluetooth(Context context) {
        // Keeping the application context rather than the caller's means this object, held for the
        // life of the BleManager singleton, does not pin an Activity.
        mContext = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void connect(BluetoothDevice device,boolean autoConnect, BluetoothGattCallback callback) {
        LogUtils.i("device: name = "+device.getName()+"\nmac=="+device.getAddress() +"\nautoConnect = "+autoConnect);
        // connectGatt returns at once and its returned BluetoothGatt is discarded here, so the
        // connection, and any GATT handle for later reads and writes, reaches the caller only
        // through callback.
        device.connectGatt(mContext, autoConnect, callback);
    }

    /**
     * 蓝牙连接
     *
     * @param address               连接设备的地址
     * @param autoConnect           设置是否自动连接
     * @param bluetoothGattCallback 回调接口
     */
    public void connect(String address, boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        // getRemoteDevice builds a device object from the MAC string without a prior scan, and
        // throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device != null) {
            device.connectGatt(mContext, autoConnect, bluetoothGattCallback);
        }
    }

    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean success = bluetoothAdapter.startLeScan(callback);
        if (success) {
            connectionState = STATE_SCANNING;
        }
        return success;
    }

    public boolean startLeScan(PeriodScanCallback callback) {
        // The callback gets a reference back to this object and is notified before the adapter
        // call, so notifyScanStarted runs even if startLeScan then returns false.
        callback.setBleBluetooth(this).notifyScanStarted();
        boolean success = bluetoothAdapter.startLeScan(callback);
        if (success) {
            connectionState = STATE_SCANNING;
        }
        return success;
    }


    public void stopScan(PeriodScanCallback callback) {
        if (callback instanceof PeriodScanCallback) {
            callback.removeHandlerMsg();
        }
        bluetoothAdapter.stopLeScan(callback);
        // The flag is reset only while it still says scanning, so any other state is left
        // untouched.
        if (connectionState == STATE_SCANNING) {
            connectionState = STATE_DISCONNECTED;
        }
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * 检查蓝牙是否可用，不可用时尝试打开
     */

    public void enableBluetoothIfDisabled() {
        if (!isBlueEnable()) {
            enableBluetooth();
        }
    }

    /**
     * 判断蓝牙是否开启
     */
    public boolean isBlueEnable() {
        return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth()
    {
        if(bluetoothAdapter != null)
            bluetoothAdapter.enable();
    }
    public void disableBluetooth(){
        bluetoothAdapter.disable();
    }


    public boolean isInScanning(){
        return connectionState == STATE_SCANNING;
    }

}
