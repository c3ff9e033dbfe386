/*
 * Process-wide entry point for Bluetooth LE work: a lazily created singleton that owns one
 * BleBluetooth and forwards connect, scan and radio on/off calls to it. The read, write and notify
 * helpers take an already connected BluetoothGatt, look up the service and then the characteristic
 * by UUID, and return false at the first missing piece. A true result only means Android accepted
 * the request; the outcome arrives later on the BluetoothGattCallback given to connectDevice.
 * Android handles one outstanding GATT request per connection, so issuing another before the
 * previous callback arrives can make these helpers return false.
 */
package com.ralvavio.easylight.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvavio.easylight.ble.Utils.HexUtil;
import com.ralvavio.easylight.ble.scan.ListScanCallback;
import com.ralvavio.easylight.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth manager
 */
public class BleManager {
    public static final String TAG = BleManager.class.getSimpleName();
    /**
     * Standard Bluetooth UUID of the Client Characteristic Configuration descriptor (0x2902 in the
     * base UUID); writing it is what tells the peripheral to start sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager mInstance;
    private Context mContext;
    private BleBluetooth bleBluetooth;

    /**
     * 这应当确保这里只保存了上下文对象的引用
     */
    public static BleManager getInstance(Context context) {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two threads that both saw null from creating
        // two managers. Only the first call's context is used; contexts passed later are ignored.
        if (mInstance == null) {
            synchronized (BleManager.class) {
                if (mInstance == null) {
                    mInstance = new BleManager(context);
                }
            }
        }
        return mInstance;
    }

    private BleManager(Context context) {
        // Both this class and BleBluetooth keep only the application context, so the singleton
        // does not pin the caller's Activity.
        mContext = context.getApplicationContext();
        if (bleBluetooth == null) {
            bleBluetooth = new BleBluetooth(context);
        }
    }


    public void connectDevice(BluetoothDevice device,boolean autoConnect, BluetoothGattCallback callback) {
        bleBluetooth.connect(device,autoConnect,callback);
    }


    public void connectDevice(String address,
                          boolean autoConnect ,BluetoothGattCallback bluetoothGattCallback){
        bleBluetooth.connect(address,autoConnect,bluetoothGattCallback);
    }

    /**
     * Sets data on the characteristic and asks the stack to write it. Returns false when the gatt,
     * service or characteristic is missing, or when writeCharacteristic refuses, for example while
     * another GATT request is still pending. The write's result arrives in onCharacteristicWrite.
     */
    public boolean writeDeviceData(BluetoothGatt bluetoothGatt, UUID uuid_service,
                                UUID uuid_write, byte[] data) {
        LogUtils.i("writeDeviceData");
        boolean result = false;
        if (bluetoothGatt == null) {
            LogUtils.i("bluetoothGatt == null");
            return result;
        }
        if (uuid_service == null && uuid_write == null) {
            LogUtils.i("bluetoothGatt == null");
            return result;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(uuid_service);
        if (bluetoothGattService == null) {
            LogUtils.i("bluetoothGattService == null");
            return result;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(uuid_write);
        if (bluetoothGattCharacteristic == null) {
            LogUtils.i("bluetoothGattCharacteristic == null");
            return result;
        }
        // Logs the characteristic's currently cached value next to the bytes about to be sent,
        // both as decimal arrays and as hex.
        LogUtils.i(TAG, bluetoothGattCharacteristic.getUuid()
                + "\ncharacteristic.getProperties():"
                + bluetoothGattCharacteristic.getProperties()
                + "\ncharacteristic.getValue(): "
                + Arrays.toString(bluetoothGattCharacteristic.getValue())
                + "\ncharacteristic write bytes: "
                + Arrays.toString(data)
                + "\nhex: "
                + HexUtil.encodeHexStr(data));
        // setValue must come before writeCharacteristic, because the write sends whatever value
        // the characteristic object holds at that moment.
        bluetoothGattCharacteristic.setValue(data);
        result = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        return result;
    }

    /**
     * Asks the stack to read the characteristic. The returned flag only says the request was
     * issued; the bytes arrive later in onCharacteristicRead of the connection's callback.
     */
    public boolean readDeviceData(BluetoothGatt bluetoothGatt, UUID uuid_service,
                               UUID uuid_read) {
        LogUtils.i("readDeviceData");
        boolean result = false;
        if (bluetoothGatt == null) {
            LogUtils.i("bluetoothGatt == null");
            return result;
        }
        if (uuid_service == null || uuid_read == null) {
            LogUtils.i("uuid_service == null   uuid_read == null ");
            return result;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(uuid_service);
        if (bluetoothGattService == null) {
            LogUtils.i("bluetoothGattService == null");
            return result;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(uuid_read);
        if (bluetoothGattCharacteristic == null) {
            LogUtils.i("bluetoothGattCharacteristic == null");
            return result;
        }
        LogUtils.i(TAG, bluetoothGattCharacteristic.getUuid()
                + "\ncharacteristic.getProperties():"
                + bluetoothGattCharacteristic.getProperties());
        result = bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
        return result;
    }

    /**
     * Enables notifications in two steps: setCharacteristicNotification routes them locally, then
     * the client configuration descriptor is written with the enable value so the device starts
     * sending. Returns false when the characteristic has no notify property.
     */
    public boolean writeDeviceNotifyData(BluetoothGatt bluetoothGatt,
                                      UUID uuid_service, UUID uuid_write) {
        LogUtils.i("writeDeviceNotifyData");
        boolean isEnableNotification = false;
        if (bluetoothGatt == null) {
            LogUtils.i("bluetoothGatt == null");
            return isEnableNotification;
        }
        if (uuid_service == null || uuid_write == null) {
            LogUtils.i("uuid_service == null   uuid_read == null ");
            return isEnableNotification;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt
                .getService(uuid_service);
        if (bluetoothGattService == null) {
            LogUtils.i("bluetoothGattService == null");
            return isEnableNotification;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService
                .getCharacteristic(uuid_write);
        if (bluetoothGattCharacteristic == null) {
            LogUtils.i("bluetoothGattCharacteristic == null");
            return isEnableNotification;
        }

        // check characteristic property
        final boolean notifyFlag = (bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

        // Properties is a bit mask. For example, 0x1A (read 0x02, write 0x08, notify 0x10) gives
        // 0x1A & 0x10 = 0x10, which is non-zero and passes. 0x0A gives 0, so the method returns
        // false before touching any descriptor.
        if (!notifyFlag) {
            Log.w(TAG, "Check characteristic property: " + notifyFlag);
            return isEnableNotification;
        }

        boolean enabled = true;
        isEnableNotification = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic,
                enabled);
        // The descriptor is written only once local enabling succeeded. The result of
        // writeDescriptor is not checked, so the returned flag reflects only the local step.
        if (isEnableNotification) {
            List<BluetoothGattDescriptor> descriptorList = bluetoothGattCharacteristic
                    .getDescriptors();
            if (descriptorList != null && descriptorList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptorList) {
                    // Only the configuration descriptor is written; any other descriptors on the
                    // characteristic are skipped.
                    if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                        continue;
                    }
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // enable notification on the device side
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }


        LogUtils.d(TAG, "setCharacteristicNotification: " + enabled
                + "\nisEnableNotification: " + isEnableNotification
                + "\ncharacteristic.getUuid(): "
                + bluetoothGattCharacteristic.getUuid());
        return isEnableNotification;
    }


    /**
     * 判断设备是否支持BLE特性
     */
    public boolean isSupportBle() {
        // Reports whether the hardware supports Bluetooth LE at all, regardless of whether the
        // radio is currently on.
        return mContext.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * 蓝牙未开启时直接开启蓝牙，不弹出提示框
     */
    public void enableBluetooth() {
        if (bleBluetooth != null) {
            bleBluetooth.enableBluetoothIfDisabled();
        }
    }

    public void disableBluetooth(){
        if(bleBluetooth != null)
            bleBluetooth.disableBluetooth();
    }

    /**
     * A ListScanCallback binds to BleBluetooth's PeriodScanCallback overload, the more specific
     * match, so the callback is linked to the scanner and notified before scanning begins.
     */
    public boolean scanDevice(ListScanCallback callback) {
        return bleBluetooth.startLeScan(callback);
    }

    /**
     * Goes through BleBluetooth.stopScan, which clears the callback's pending handler messages
     * before stopping the adapter scan and resetting the scanning flag.
     */
    public void stopDevice(ListScanCallback callback) {
        bleBluetooth.stopScan(callback);
    }

    public BluetoothManager getBluetoothManager(){
        return bleBluetooth.getBluetoothManager();
    }

    public BluetoothAdapter getBluetoothAdapter(){
        return bleBluetooth.getBluetoothAdapter();
    }
    public boolean isBlueEnable(){
        // Returns false rather than throwing when there is no BleBluetooth;
        // BleBluetooth.isBlueEnable likewise treats a null adapter as off.
        return bleBluetooth != null ? bleBluetooth.isBlueEnable():false;
    }

    public boolean isInScanning() {
        return bleBluetooth.isInScanning();
    }
}
