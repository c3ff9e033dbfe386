/*
 * Bound Android service that keeps BLE GATT links to several lights at once, opening them through
 * BleManager with one shared callback. Links that connect go into mGattMap by device address and
 * start service discovery; once discovery succeeds, notifications are enabled on UUID_E0/UUID_E4.
 * Clients pick which connected links take part through setBleDevice or setBleDevices, which fill
 * mWriteGatts: writes fan out to every link in it and reads use its first entry. Connection
 * events, write completions and 60-byte incoming values are reported as local broadcasts, and
 * activities can also ask for reads and writes by broadcast. Destroying the service disconnects
 * everything and ends the process.
 */
package com.ralvavio.easylight.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.ble.bluetooth.BleManager;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothService extends Service {
    /**
     * The value starts with a space and is joined to each action suffix with no separator, so
     * receivers have to match these constants rather than retyped strings.
     */
    public final static String PACKAGE_NAME = " com.ralvavio.easylight.service.BluetoothService";
    public final static String ACTION_GATT_DISCONNECTED = PACKAGE_NAME+ "action_gatt_disconnected";
    public final static String ACTION_GATT_CONNECTED = PACKAGE_NAME + "action_gatt_connected";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = PACKAGE_NAME + "action_gatt_services_discovered";
    public final static String ACTION_GATT_SERVICES_CHARACTERISTIC_WRITE = PACKAGE_NAME + "action_gatt_services_characteristic_write";
    public final static String ACTION_GATT_CONNECTED_FAIL = PACKAGE_NAME + "action_gatt_connected_fail";
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_SCANNING = 1;
    public final static int STATE_CONNECTING = 2;
    public final static int STATE_CONNECTED = 3;
    public final static int STATE_SERVICES_DISCOVERED = 4;
    /**
     * One value for the whole service, not per device: whichever callback ran last for any light
     * sets it, e.g. one light dropping after another connected leaves STATE_DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    public int getConnectionState() {
        return mConnectionState;
    }
    private final static String TAG = BluetoothService.class.getSimpleName();
    private Context mContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BleManager mBleMagnger;
    /**
     * Keyed by device address; entries are added on connect and on service discovery, and leave
     * through disconnectDevice, disconnectAllBluetoothGatt or the link's disconnect callback.
     */
    private Map<String, BluetoothGatt> mGattMap;//所有连接上Gatt
    /**
     * Always a subset chosen from mGattMap by setBleDevice(s); writeAllDeviceData sends to each
     * entry and reads go only to index 0.
     */
    private List<BluetoothGatt> mWriteGatts;//可以写入或读取的Gatt
    private MyIBinder mIBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The collections and the binder are built before the receiver is registered, because its
        // onReceive reads mWriteGatts.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
        mBleMagnger = BleManager.getInstance(mContext);
        mBluetoothAdapter = mBleMagnger.getBluetoothAdapter();
        mGattMap = new ConcurrentHashMap<>();
        mWriteGatts = new CopyOnWriteArrayList<>();//可以清空
        mIBinder = new MyIBinder();
        registerBroadcastReceiver();
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }
    /**
     * The one callback given to every connection, so each method tells the lights apart only
     * through gatt.getDevice(); the concurrent collections let these callbacks and binder calls
     * touch the maps at the same time.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.i(TAG, "coreGattCallback：onConnectionStateChange " + "\nstatus: " + status + "\nnewState: " + newState + "\nthread: " + Thread.currentThread().getId());
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                String address = device.getAddress();
                LogUtils.i(TAG, "name = " + device.getName() + " ; address = " + address);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A connected state with a non-success status counts as a failed attempt: the
                    // link is disconnected but not closed here, and closing happens in the
                    // STATE_DISCONNECTED branch if that callback follows.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mConnectionState = STATE_CONNECTED;
                        sendBroadcast(ACTION_GATT_CONNECTED, device);//发送广播
                        mGattMap.put(address,gatt);
                        LogUtils.i(TAG, "mGattMap.values().size() = " + mGattMap.values().size());

                        // discoverServices() is called while building the log text, so this line
                        // also starts discovery; removing the log would stop onServicesDiscovered
                        // from ever running.
                        LogUtils.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                    } else {
                        mConnectionState = STATE_DISCONNECTED;
                        sendBroadcast(ACTION_GATT_CONNECTED_FAIL, device);//发送广播
                        disconnectBluetoothGatt(gatt);
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogUtils.i(TAG, "Disconnected from GATT server.");
                    mConnectionState = STATE_DISCONNECTED;
                    sendBroadcast(ACTION_GATT_DISCONNECTED, device);//发送广播
                    // Only this link leaves; a newer link to the same light stays.
                    if (mGattMap.get(address) == gatt) {
                        mGattMap.remove(address);
                    }
                    // After close() this gatt object cannot be reused, so a light that drops needs
                    // a new connectDevice call and a new setBleDevice(s) selection to receive
                    // writes again.
                    mWriteGatts.remove(gatt);
                    closeBluetoothGatt(gatt);
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.i(TAG, "onServicesDiscovered status:" + status);
            // On failure nothing is broadcast and notifications stay off, so listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED simply never hear back for that light.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = STATE_SERVICES_DISCOVERED;
                LogUtils.i(TAG, "onServicesDiscovered received:" + "---BluetoothGatt.GATT_SUCCESS ");
                if (gatt != null) {
                    BluetoothDevice device = gatt.getDevice();
                    LogUtils.i(TAG, "name = " + device.getName() + " ; address = " + device.getAddress());
                    // Put again so the entry is the gatt that finished discovery; for the same
                    // address this just overwrites the entry made on connect.
                    mGattMap.put(device.getAddress(),gatt);
                    sendBroadcast(ACTION_GATT_SERVICES_DISCOVERED,device);
                    //开启数据通知
                    mBleMagnger.writeDeviceNotifyData(gatt,Global.UUID_E0,Global.UUID_E4);
                }
            } else if (gatt != null && gatt.getDevice().getUuids() == null) {
                LogUtils.i(TAG, "onServicesDiscovered received: " + gatt.getDevice().getUuids());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtils.i(TAG, "onCharacteristicRead status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address =  gatt.getDevice().getAddress();
                byte[] data = characteristic.getValue();
                String uuid = characteristic.getUuid().toString();
                LogUtils.i(TAG, "address = " + address);
                LogUtils.i(TAG, "uuid = " + uuid);
                LogUtils.i(TAG, "data.length = " + data.length);
                // Only values of exactly 60 bytes are passed on; e.g. a 20-byte reply is logged
                // and dropped.
                if (data.length == 60) {
                    sendReadDataBroadcast(data);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtils.i(TAG, "onCharacteristicWrite ");
            // Broadcast whatever the status is, so receivers learn only that a write finished, not
            // that it succeeded.
            if (gatt != null) {
                sendBroadcast(ACTION_GATT_SERVICES_CHARACTERISTIC_WRITE,gatt.getDevice());
            }
        }

        /**
         *获取到的值
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.i(TAG, "onCharacteristicChanged ");
            String address =  gatt.getDevice().getAddress();
            byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            LogUtils.i(TAG, "address = " + address);
            LogUtils.i(TAG, "uuid = " + uuid);
            LogUtils.i(TAG, "data.length = " + data.length);
            // Same 60-byte filter as the read path; address and uuid are only logged, so receivers
            // get bare bytes without knowing which light sent them.
            if (data.length == 60) {
                sendReadDataBroadcast(data);
            }
        }

        // The remaining callbacks only call the base class and report nothing.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };
    /**
     * Returned from onBind; its methods run directly on the caller's thread and act on the same
     * mGattMap and mWriteGatts as the callback.
     */
    private class MyIBinder extends Binder implements IBluetoothService{

        @Override
        public void connectDevice(String deviceAddress) {
            BluetoothService.this.connectDevice(deviceAddress);
        }

        @Override
        public void connectDevice(BluetoothDevice device) {
            BluetoothService.this.connectDevice(device);
        }

        @Override
        public void disconnectAllDevice() {
            BluetoothService.this.disconnectAllBluetoothGatt();
        }

        @Override
        public void closeAllDevice() {

        }

        @Override
        public void disconnectDevice(BleDevice bleDevice) {
            // An unknown address does nothing; removing the entries before disconnecting means the
            // later disconnect callback finds no map entry to drop and only closes the gatt.
            BluetoothGatt gatt = mGattMap.get(bleDevice.getAddress());
            if (gatt != null) {
                mGattMap.remove(bleDevice.getAddress());
                mWriteGatts.remove(gatt);
                disconnectBluetoothGatt(gatt);
            }
        }

        @Override
        public void closeDevice(BleDevice bleDevice) {

        }

        @Override
        public void readData(String uuid_service, String uuid_read) {
            // UUID.fromString throws on null or malformed text, so both strings must be full
            // UUIDs.
            readData(UUID.fromString(uuid_service), UUID.fromString(uuid_read));
        }

        @Override
        public void writeData(BleDevice bleDevice, UUID uuid_service, UUID uuid_write, byte[] data) {
            // Targets one light by address, whether or not it is in mWriteGatts, as long as it is
            // in mGattMap.
            BluetoothGatt gatt = mGattMap.get(bleDevice.getAddress());
            if (gatt != null) {
                mBleMagnger.writeDeviceData(gatt, uuid_service, uuid_write, data);
            }
        }

        @Override
        public void writeData(String uuid_service, String uuid_write, byte[] data) {
            writeData(UUID.fromString(uuid_service), UUID.fromString(uuid_write), data);
        }

        @Override
        public void readData(UUID uuid_service, UUID uuid_read) {
            LogUtils.i(TAG, "readData");
            LogUtils.i(TAG, "uuid_service=" + uuid_service);
            LogUtils.i(TAG, "uuid_read=" + uuid_read);
            // With no link selected the read is silently skipped; with several, only the first one
            // chosen is read.
            if (mWriteGatts.size() > 0) {
                mBleMagnger.readDeviceData(mWriteGatts.get(0), uuid_service, uuid_read);
            }
        }

        @Override
        public void writeData(UUID uuid_service, UUID uuid_write, byte[] data) {
            writeAllDeviceData(uuid_service,uuid_write,data);
        }

        @Override
        public Map<String, BluetoothGatt> getGattMap() {
            // Returns the live map itself, so callers see later changes and anything they change
            // alters what the service tracks.
            return mGattMap;
        }

        @Override
        public void setBleDevice(BleDevice bleDevice) {
            if (bleDevice != null) {
                // The old selection is cleared first, so a device that is not connected leaves the
                // list empty; a null argument leaves it unchanged.
                mWriteGatts.clear();//清除原来的连接
                BluetoothGatt gatt = mGattMap.get(bleDevice.getAddress());
                if (gatt != null) {
                    mWriteGatts.add(gatt);
                }

            }
        }

        @Override
        public void setBleDevices(List<BleDevice> bleDevices) {
            if (bleDevices != null) {
                mWriteGatts.clear();//清除原来的连接
                for (BleDevice bleDevice : bleDevices) {
                    // Only devices flagged as discovered and present in mGattMap are kept; e.g. of
                    // three devices with one not discovered and one not connected, exactly one
                    // gatt is selected.
                    if (bleDevice.getIsdiscoverServices()) {
                        BluetoothGatt gatt = mGattMap.get(bleDevice.getAddress());
                        if (gatt != null) {
                            mWriteGatts.add(gatt);
                        }
                    }
                }
            }
        }

        @Override
        public int getConnectedDeviceSize() {
            // Counts map entries, which leave when a link is disconnected or drops.
            return mGattMap != null ? mGattMap.values().size(): 0;
        }
    }

    /**
     * 给所有write的蓝牙设备写入数据
     * @param uuid_service
     * @param uuid_write
     * @param data
     */
    private void writeAllDeviceData(UUID uuid_service,UUID uuid_write,byte[] data) {
        LogUtils.i(TAG, "writeAllDeviceData");
        LogUtils.i(TAG, "uuid_service="+uuid_service);
        LogUtils.i(TAG, "uuid_write="+uuid_write);
        LogUtils.i(TAG, "mWriteGatts.size()=" + mWriteGatts.size());
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a selection change during the loop
        // does not throw; an empty selection sends nothing and no per-device result is checked.
        for (BluetoothGatt gatt : mWriteGatts) {
            mBleMagnger.writeDeviceData(gatt,uuid_service,uuid_write,data);
        }
    }

    private void connectDevice(String deviceAddress) {
        // Both overloads mark the state before asking BleManager, and every link they open reports
        // to mBluetoothGattCallback.
        mConnectionState = STATE_CONNECTING;
        mBleMagnger.connectDevice(deviceAddress, true, mBluetoothGattCallback);
    }

    private void connectDevice(BluetoothDevice device) {
        mConnectionState = STATE_CONNECTING;
        mBleMagnger.connectDevice(device, true, mBluetoothGattCallback);
    }

    /**
     * Disconnects and then clears the cached services; it neither closes the gatt nor touches
     * mGattMap or mWriteGatts, so callers remove entries themselves. Synchronized on the service,
     * the same lock closeBluetoothGatt uses.
     */
    public synchronized void disconnectBluetoothGatt(BluetoothGatt gatt) {
        LogUtils.i(TAG, "closeBluetoothGatte");
        if (gatt != null) {
            LogUtils.i(TAG, "disconnect" + " -- name" + gatt.getDevice().getName());
            gatt.disconnect();
        }
        if (gatt != null) {
            LogUtils.i(TAG, "  refreshDeviceCache(gatt); ");
            refreshDeviceCache(gatt);
        }
    }

    private void disconnectAllBluetoothGatt() {
        // Entries are removed through the iterator as it walks the map.
        Iterator<String> iter = mGattMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // ConcurrentHashMap's iterator supports remove; the clear() below also drops entries
            // added while the loop ran, without disconnecting them.
            BluetoothGatt bluetoothGatt = mGattMap.get(key);
            //移除
            iter.remove();
            //取消连接
            disconnectBluetoothGatt(bluetoothGatt);
        }
        mGattMap.clear();
        mWriteGatts.clear();
    }

    public synchronized void closeBluetoothGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            LogUtils.i(TAG, "   gatt.close(); ");
            gatt.close();
        }
    }

    /**
     * 此方法用于清空设备缓存
     * */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // BluetoothGatt.refresh is a hidden method reached by reflection; if it cannot be
            // found or invoked, the exception is caught and false is returned.
            final Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null) {
                final boolean success = (Boolean) refresh.invoke(gatt);
                LogUtils.i(TAG, "Refreshing result: " + success);
                return success;
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "An exception occured while refreshing device");
            e.printStackTrace();
        }
        return false;
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action,BluetoothDevice device) {
        Intent intent = new Intent(action);
        // The extra is the BluetoothDevice Parcelable itself, not an address string, so receivers
        // must read it with getParcelableExtra.
        intent.putExtra("key_device_address", device);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void sendReadDataBroadcast(byte[] data) {
        Intent intent = new Intent("action_com.ralvavio.easylight.service.BluetoothService_raed_data");
        intent.putExtra("key_read_data", data);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void registerBroadcastReceiver() {
        IntentFilter writeDeviceIntentFilter = new IntentFilter();
        // Each of these actions must carry key_group_uuid_service and key_child_uuid_service; the
        // write actions also need key_send_data.
        writeDeviceIntentFilter.addAction("action_com.ralvavio.easylight.activity.TimerActivity_raed_data");
        writeDeviceIntentFilter.addAction("action_com.ralvavio.easylight.activity.TimerActivity_write_data");
        writeDeviceIntentFilter.addAction("action_com.ralvavio.easylight.activity.ImagePickActivity_write_data");
        mLocalBroadcastManager.registerReceiver(mReadWriteDeviceReceiver, writeDeviceIntentFilter);

    }

    private BroadcastReceiver mReadWriteDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing or malformed extras make UUID.fromString throw inside onReceive.
            String groupUuidservice = intent.getStringExtra("key_group_uuid_service");
            String childUuidservice = intent.getStringExtra("key_child_uuid_service");
            byte[] data = null;
            switch (action) {
                case "action_com.ralvavio.easylight.activity.TimerActivity_raed_data":
                    if (mWriteGatts.size()>0) {
                        mBleMagnger.readDeviceData(mWriteGatts.get(0), UUID.fromString(groupUuidservice), UUID.fromString(childUuidservice));
                    }
                    break;
                case "action_com.ralvavio.easylight.activity.TimerActivity_write_data":
                case "action_com.ralvavio.easylight.activity.ImagePickActivity_write_data":
                    // A missing key_send_data yields null, which is passed on to BleManager
                    // unchanged.
                    data = intent.getByteArrayExtra("key_send_data");
                    writeAllDeviceData(UUID.fromString(groupUuidservice),UUID.fromString(childUuidservice),data);
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        LogUtils.i(TAG,"onDestroy");
        // Links are disconnected before the receiver goes away; System.exit then ends the whole
        // app process, so no state is left for a later start.
        disconnectAllBluetoothGatt();
        if (mReadWriteDeviceReceiver != null){
            mLocalBroadcastManager.unregisterReceiver(mReadWriteDeviceReceiver);
        }
        super.onDestroy();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
