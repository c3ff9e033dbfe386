/*
 * Shows every stored lamp in three sections: groups in an expandable list, added devices with no
 * group, and scanned devices not yet added. It drives connections and on/off writes through the
 * bound BluetoothService. Stored groups and devices are loaded on a worker thread into
 * tempBleDevices. Each BLE scan result is then matched against that list and posted to mHandler,
 * which places it in a section on the UI thread. Local connection broadcasts update device flags
 * and settle the pending add, toggle or open-detail operation, each guarded by a 20-second timeout
 * message. The service starts only once coarse location permission is granted.
 */
package com.ralvavio.easylight.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.adapter.AddedBluetoothDeviceAdapter;
import com.ralvavio.easylight.adapter.BluetoothDeviceAdapter;
import com.ralvavio.easylight.adapter.DevicesGroupAdapter;
import com.ralvavio.easylight.adapter.GroupBleDeviceAdapter;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleGroup;
import com.ralvavio.easylight.ble.bluetooth.BleManager;
import com.ralvavio.easylight.ble.scan.ListScanCallback;
import com.ralvavio.easylight.db.BleDeviceManager;
import com.ralvavio.easylight.db.BleGroupManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.fragment.FirstBootScene;
import com.ralvavio.easylight.fragment.dialog.AddDeviceDialogFragment;
import com.ralvavio.easylight.fragment.dialog.AddGroupDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleChildActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleDeviceActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleDeviceGroupDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleGroupActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RenameDeviceDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RenameGroupDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.service.BluetoothService;
import com.ralvavio.easylight.service.IBluetoothService;
import com.ralvavio.easylight.updateapp.RequestUpdate;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.NestedExpandaleListView;
import com.ralvavio.easylight.view.RecyclerViewDivider;
import com.ralvavio.easylight.view.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * <p>
 * 所有灯列表
 */
@RuntimePermissions
public class BluetoothLEDListActivity extends AppCompatActivity implements View.OnClickListener, AddedBluetoothDeviceAdapter.OnItemClickLitener, AddGroupDialogFragment.OnConfirmListener, AddedBluetoothDeviceAdapter.OnLongClickListener, Runnable {

    /**
     * Serves both as the log tag and as the page name reported to the analytics agent in onResume
     * and onPause.
     */
    private static final String TAG = BluetoothLEDListActivity.class.getSimpleName();

    // 未分组的组ID
    private static final long ADDED_GROUPID = 1L;

    // 未分组设备列表
    private RecyclerView mAddedBluetoothRv;
    private AddedBluetoothDeviceAdapter mAddedDeviceAdapter;
    /**
     * Ungrouped devices (group id ADDED_GROUPID) that a scan or connection has matched. Entries
     * are the same objects held in tempBleDevices, so flag changes made through either list show
     * in both. The list is only mutated in place and never reassigned, because the adapter was
     * handed this instance.
     */
    private List<BleDevice> mBleDevices;
    // 提示加载等待框
    private LoadingDialog mLoadingDialog;
    /**
     * A second, non-cancelable dialog for connection waits, kept apart from mLoadingDialog so that
     * closing the scan dialog does not close a pending connection wait, and the reverse.
     */
    private LoadingDialog mConnectingDialog;

    // 未添加设备
    private RecyclerView mNotAddedBluetoothRv;
    private BluetoothDeviceAdapter mNotAddedDeviceAdapter;
    /**
     * Scanned devices whose name passes Utils.matchingDeviceName but whose address is not in
     * tempBleDevices. Tapping one connects it, and a successful connection moves it into
     * mBleDevices through updateConnectedDevice.
     */
    private List<BluetoothDevice> mBluetoothDevices;

    // 分组消息
    private NestedExpandaleListView mNestedExpandaleLv;
    private DevicesGroupAdapter mDevicesGroupAdapter;
    /**
     * Groups read from the database. Each group's device list starts empty in run() and is filled
     * only by scan matches (ADD_GROUP_BLUETOOTH_DEVICE), so a stored member that is not found by a
     * scan is not listed.
     */
    private List<BleGroup> mBleGroups;

    // 本地广播
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Request code for the system enable-Bluetooth dialog. The adapter turning on is picked up by
     * mBlueEnableBroadcastReceiver's STATE_ON case, which restarts the search.
     */
    private static final int ENABLE_BT_REQ = 0;
    private BleManager mBleManager;

    // 添加组对话框
    private AddGroupDialogFragment mAddGroupDialogFragment;

    // 设备操作对话框
    private BleDeviceActionDialogFragment mBleDeviceActionDialogFragment;

    // 消息类型
    private static final int QUERY_GROUP_BLUETOOTH_DEVICE = 2;
    /**
     * Handled by mHandler as a no-op. QUERY_GROUP_BLUETOOTH_DEVICE carries the group list from
     * run(), and the SCAN and ADD codes carry scan matches from matchScanBluetoothDevice.
     */
    private static final int QUERY_BLUETOOTH_DEVICE = 3;
    private static final int SCAN_BLUETOOTH_DEVICE = 4;
    private static final int SCAN_BLUETOOTH_DEVICE_COMPLETE = 5;
    private static final int ADD_GROUP_BLUETOOTH_DEVICE = 6;
    private static final int ADD_BLUETOOTH_DEVICE = 7;

    private static final int CONNECT_DEVICE = 8;
    /**
     * Timeout message ids, each paired with one pending field: MSG_ADD_OVER_TIME with
     * addBluetoothDevice, MSG_TOCHILD_OVER_TIME with applyBleDevice, MSG_TOGROUP_OVER_TIME with
     * applyBleGroup, MSG_CLOSE_DEVICE with closeBleDevice and MSG_CLOSE_GROUPDEVICE with
     * closeBleGroup. Broadcast handlers remove the message on success, or send it immediately to
     * report failure.
     */
    private static final int MSG_ADD_OVER_TIME = 9;
    private static final int MSG_TOCHILD_OVER_TIME = 10;
    private static final int MSG_TOGROUP_OVER_TIME = 11;
    private static final int MSG_CLOSE_DEVICE = 12;
    private static final int MSG_CLOSE_GROUPDEVICE = 13;


    /**
     * Delay in milliseconds (20 seconds) for every timeout message above.
     */
    private static final int OVER_TIME = 20000;
    /**
     * Scanned device the user tapped to add. It is set only when connectDevice is issued, and
     * cleared on success, failure or MSG_ADD_OVER_TIME.
     */
    private BluetoothDevice addBluetoothDevice;
    /**
     * Single device awaiting service discovery before MainActivity opens with request 101. While
     * set, connected events for its address leave the connecting dialog up.
     */
    private BleDevice applyBleDevice;
    /**
     * Group awaiting service discovery on all members before MainActivity opens with request 103.
     */
    private BleGroup applyBleGroup;
    /**
     * Device whose on/off toggle is deferred until its services are discovered. The
     * services-discovered broadcast performs the toggle and clears it.
     */
    private BleDevice closeBleDevice;
    /**
     * Group whose on/off toggle is deferred until every member has services. Both the
     * services-discovered broadcast and the MSG_CLOSE_GROUPDEVICE timeout perform the toggle.
     */
    private BleGroup closeBleGroup;

    // 数据库管理
    private BleGroupManager mBleGroupManager;
    private BleDeviceManager mBleDeviceManager;

    /**
     * Null until onServiceConnected runs, which needs the permission grant first, and reset to
     * null on service disconnect. Every use is therefore guarded, and writeDataMode silently drops
     * writes while it is null.
     */
    private IBluetoothService mIBluetoothService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i("onCreate");
        setContentView(R.layout.activity_bluetooth_ledlist);
        init();
    }

    /**
     * The order matters. The views and their lists must exist before initData's worker thread
     * posts groups to mHandler. mBleManager must be set before the permission check, because a
     * granted permission binds the service, and onServiceConnected calls startSearch, which uses
     * both. isBLESupported may call finish(), but the remaining steps still run.
     */
    private void init() {
        initView();
        isBLESupported();
        initData();
        initBroadcastReceiver();
        initUmeng();
        new FirstBootScene(this);
        // The PermissionsDispatcher-generated helper calls doNeedsPermission at once when
        // ACCESS_COARSE_LOCATION is already granted. Otherwise it requests the permission, and the
        // result comes back through onRequestPermissionsResult.
        BluetoothLEDListActivityPermissionsDispatcher.doNeedsPermissionWithCheck(this);
    }

    private void initUmeng() {
        // Sets a 1000 ms session-continuation window and lets the analytics agent record uncaught
        // exceptions.
        MobclickAgent.setSessionContinueMillis(1000);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    private void initView() {
        findViewById(R.id.refresh_ibtn).setOnClickListener(this);
        findViewById(R.id.help_ibtn).setOnClickListener(this);
        findViewById(R.id.title_tv).setOnClickListener(this);
        findViewById(R.id.all_open_tv).setOnClickListener(this);
        findViewById(R.id.all_close_tv).setOnClickListener(this);
        findViewById(R.id.add_group_tv).setOnClickListener(this);

        // 分组列表
        mNestedExpandaleLv = (NestedExpandaleListView) findViewById(R.id.nested_expandale_lv);
        mBleGroups = new ArrayList<>();
        // The adapter receives the mBleGroups instance itself. The activity only clears, adds to
        // or removes from this list and its groups' device lists, then calls notifyDataSetChanged.
        mDevicesGroupAdapter = new DevicesGroupAdapter(this, mBleGroups);
        mNestedExpandaleLv.setAdapter(mDevicesGroupAdapter);
        // 去掉默认的三角，
        mNestedExpandaleLv.setGroupIndicator(null);
        // 重写组的点击事件,使其不能被折叠
        mNestedExpandaleLv.setOnGroupClickListener(mExpandableListViewOnGroupClickListener);
        // 组的点击监听
        mDevicesGroupAdapter.setOnGroupClickListener(mDevicesGroupAdapterOnGroupClickListener);
        // 组的长按监听
        mDevicesGroupAdapter.setOnGroupLongClickListener(mDevicesGroupAdapterOnGroupLongClickListener);
        // 子列表点击事件
        mDevicesGroupAdapter.setOnChildClickListener(mDevicesGroupAdapterOnChildClickListener);
        // 长按事件
        mDevicesGroupAdapter.setOnChildLongClickListener(mDevicesGroupAdapterOnChildLongClickListener);
        mNestedExpandaleLv.addFooterView(new ViewStub(this));

        // 未分组
        mBleDevices = new ArrayList<>();
        mAddedBluetoothRv = (RecyclerView) findViewById(R.id.added_bluetooth_rv);
        mAddedBluetoothRv.setLayoutManager(new LinearLayoutManager(this));
        mAddedBluetoothRv.setItemAnimator(new DefaultItemAnimator());
        // Thin horizontal divider between rows, sized by line_height and colored by
        // device_list_line_bg. The same decoration is used for the not-added list below.
        mAddedBluetoothRv.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.line_height), getResources().getColor(R.color.device_list_line_bg)));
        //列表对应的Adapter
        mAddedDeviceAdapter = new AddedBluetoothDeviceAdapter(this, mBleDevices);
        mAddedBluetoothRv.setAdapter(mAddedDeviceAdapter);
        mAddedDeviceAdapter.setOnItemClickLitener(this);
        mAddedDeviceAdapter.setOnLongClickListener(this);

        // 未添加
        mBluetoothDevices = new ArrayList<>();
        mNotAddedBluetoothRv = (RecyclerView) findViewById(R.id.not_added_bluetooth_rv);
        mNotAddedBluetoothRv.setLayoutManager(new LinearLayoutManager(this));
        mNotAddedBluetoothRv.setItemAnimator(new DefaultItemAnimator());
        mNotAddedBluetoothRv.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.line_height), getResources().getColor(R.color.device_list_line_bg)));
        //列表对应的Adapter
        mNotAddedDeviceAdapter = new BluetoothDeviceAdapter(this, mBluetoothDevices);
        mNotAddedBluetoothRv.setAdapter(mNotAddedDeviceAdapter);
        // Tapping a not-added scan result connects it. It is stored only after the connection
        // succeeds, in updateConnectedDevice.
        mNotAddedDeviceAdapter.setOnItemClickLitener(BluetoothDeviceAdapterOnItemClickLitener);

    }

    /**
     * Starts the service before binding, so it also runs as a started service. onDestroy therefore
     * both unbinds and calls stopService. This is only reached from doNeedsPermission, which is
     * why onDestroy gates unbinding on mIsNeedsPermission.
     */
    private void initConnectionService() {
        Intent intent = new Intent(this, BluetoothService.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Connection events come through LocalBroadcastManager, which is in-process only. Adapter
     * on/off changes are system broadcasts, so they need a normal registerReceiver. Both are
     * unregistered in onDestroy. These action literals must match the case labels in
     * mConnectionStateBroadcastReceiver character for character.
     */
    private void initBroadcastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_connected");
        intentFilter.addAction(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_connected_fail");
        intentFilter.addAction(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_disconnected");
        intentFilter.addAction(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_services_discovered");
        mLocalBroadcastManager.registerReceiver(mConnectionStateBroadcastReceiver, intentFilter);

        IntentFilter blueEnableIntentFilter = new IntentFilter();
        blueEnableIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBlueEnableBroadcastReceiver, blueEnableIntentFilter);
    }

    /**
     * Reacts to the phone's Bluetooth adapter state. Turning off drops every service connection.
     * Turning on also drops them first and then calls startSearch, which empties the three lists
     * and rescans. Transitional states are only logged.
     */
    private BroadcastReceiver mBlueEnableBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which falls to the default
                    // branch and does nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            LogUtils.i(TAG, "STATE_OFF 手机蓝牙关闭");
                            if (mIBluetoothService != null) {
                                mIBluetoothService.disconnectAllDevice();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtils.i(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtils.i(TAG, "STATE_ON 手机蓝牙开启");
                            if (mIBluetoothService != null) {
                                mIBluetoothService.disconnectAllDevice();
                            }
                            startSearch();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtils.i(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * run() executes on the new thread and loads groups and devices from the database, then hands
     * the groups to mHandler. Scanning starts separately once the service connects.
     */
    private void initData() {
        mBleManager = BleManager.getInstance(this);
        mBleGroupManager = DaoUtils.getBleGroupManagerInstance();
        mBleDeviceManager = DaoUtils.getBleDeviceManagerInstance();
        // 异步查询所有分组及子分组
        new Thread(this).start();
        new RequestUpdate(this).requestUpdate();
    }

    /**
     * 显示等待提示框
     */
    protected void showLoadingDialog(String tipMsg) {
        // Created lazily on first use and reused afterwards. Dismissed by the first scan match or
        // by SCAN_BLUETOOTH_DEVICE_COMPLETE.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(BluetoothLEDListActivity.this);
        }
        mLoadingDialog.show();
        mLoadingDialog.setTipMsg(tipMsg);
    }

    /**
     * 显示等待提示框
     */
    protected void showLoadingDialog(int tipMsgId) {
        showLoadingDialog(getResources().getString(tipMsgId));
    }

    /**
     * 隐藏等待提示框
     */
    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * 显示等待提示框
     */
    protected void showConnectingDialog(String tipMsg) {
        // setCancelable(false) is applied only at creation, so the user cannot close a pending
        // connection wait. Only a broadcast handler or a timeout message dismisses it.
        if (mConnectingDialog == null) {
            mConnectingDialog = new LoadingDialog(BluetoothLEDListActivity.this);
            mConnectingDialog.setCancelable(false);
        }
        mConnectingDialog.show();
        mConnectingDialog.setTipMsg(tipMsg);
    }

    /**
     * 显示等待提示框
     */
    protected void showConnectingDialog(int tipMsgId) {
        showConnectingDialog(getResources().getString(tipMsgId));
    }

    /**
     * 隐藏等待提示框
     */
    protected void dismissConnectingDialog() {
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
    }

    /**
     * Refresh only works after the location permission was granted. With the adapter off it asks
     * the system to enable it. Otherwise it drops all connections before rescanning, so devices
     * start a new session with cleared flags.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_ibtn:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.refresh_ibtn:
                if (mIsNeedsPermission) {
                    if (!mBleManager.isBlueEnable()) {
                        // 手机蓝牙是否打开
                        showBLEDialog();
                    } else {
                        // 重新扫描时断开已连接设备
                        if (mIBluetoothService != null) {
                            mIBluetoothService.disconnectAllDevice();
                        }
                        startSearch();
                    }
                } else {
                    bluetoothPermissionTip();
                }
                break;
            case R.id.all_open_tv:
                // 防止快速点击
                if (!Utils.isFastDoubleClick()) {
                    openAllLight();
                }
                break;
            case R.id.all_close_tv:
                // 防止快速点击
                if (!Utils.isFastDoubleClick()) {
                    closeAllLight();
                }
                break;
            case R.id.add_group_tv:
                showAddGroupDialogFragment();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭所有设备
     */
    private void closeAllLight() {

        // Sends the off byte to every member of every group, then to every ungrouped device,
        // without checking connection state. It leaves each device's isOpen flag unchanged.
        for (BleGroup bleGroup : mBleGroups) {
            List<BleDevice> bluetoothDevices = bleGroup.getBleDevices();
            if (bluetoothDevices.size() > 0) {
                for (BleDevice bleDevice : bluetoothDevices) {
                    closeLight(bleDevice);
                }
            }
        }

        for (BleDevice bleDevice : mBleDevices) {
            closeLight(bleDevice);
        }
    }

    /**
     * 关闭设备
     */
    private synchronized void closeLight(BleDevice bleDevice) {
        // Writes mode 8 through writeDataMode. It is synchronized on the activity, like openLight,
        // so writes issued from different callers are not interleaved.
        writeDataMode(bleDevice, 8);
    }

    /**
     * 打开所有的设备
     */
    private void openAllLight() {

        for (BleGroup bleGroup : mBleGroups) {
            List<BleDevice> bluetoothDevices = bleGroup.getBleDevices();
            if (bluetoothDevices.size() > 0) {
                for (BleDevice bleDevice : bluetoothDevices) {
                    openLight(bleDevice);
                }
            }
        }

        for (BleDevice bleDevice : mBleDevices) {
            openLight(bleDevice);
        }
    }

    /**
     * 打开设备
     */
    private synchronized void openLight(BleDevice bleDevice) {
        // Writes mode 9 through writeDataMode. It is the counterpart of closeLight and is used by
        // the same toggle paths.
        writeDataMode(bleDevice, 9);
    }

    /**
     * 跳转属性界面
     */
    private void toMainActivity(BleDevice bleDevice) {

        // applyBleDevices holds only this device, so exitMainActivity watches just this device
        // after the detail screen opens. Clearing the group fields stops a stale group operation
        // from claiming the broadcasts meant for this device.
        applyBleDevices.clear();
        applyBleDevices.add(bleDevice);
        // Kept past the connect so the delayed runnable and onActivityResult can still reach the
        // device. applyBleDevice itself is set only when a connect is actually issued.
        tempApplyBleDevice = bleDevice;
        applyBleGroup = null;
        tempApplyBleGroup = null;

        LogUtils.i("IsdiscoverServices:" + bleDevice.getIsdiscoverServices());
        // A device with discovered services is ready, so the detail screen opens at once.
        // applyBleDevice is cleared because no broadcast is awaited.
        if (bleDevice.getIsdiscoverServices()) {
            // 当前已经连接上
            mIBluetoothService.setBleDevice(bleDevice);
            Intent intent = new Intent(BluetoothLEDListActivity.this, MainActivity.class);
            intent.putExtra("key_title_name", bleDevice.getName());
            startActivityForResult(intent, 101);
            applyBleDevice = null;
        } else {
            showConnectingDialog(R.string.loading);
            // Starts (or restarts) the 20 s window. If services are not discovered in time,
            // MSG_TOCHILD_OVER_TIME shows the failure dialog.
            sendMsg(MSG_TOCHILD_OVER_TIME, OVER_TIME);

            if (mIBluetoothService != null) {
                // 当前已连接灯
                int connectedSize = mIBluetoothService.getConnectedDeviceSize();
                LogUtils.i("链接设备个数 ： " + connectedSize);
                // With four or more connected devices, connections are usually dropped first.
                // Example: applyGroupId is 555 and the tapped device is also in group 555, so
                // nothing is dropped. An ungrouped device with a different address than
                // applyAdress, or a device in another group, triggers disconnectAllDevice.
                if (connectedSize > 3) {
                    if (applyGroupId == bleDevice.getGroupId()) {
                        if (applyGroupId == ADDED_GROUPID) {
                            if (!applyAdress.equals(bleDevice.getAddress())) {
                                mIBluetoothService.disconnectAllDevice();
                            }
                        }
                    } else {
                        mIBluetoothService.disconnectAllDevice();
                    }

                    // The connect is issued one second after any disconnect. applyBleDevice is
                    // assigned only inside the runnable, so disconnect broadcasts caused by
                    // disconnectAllDevice during that second do not fail this request.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i("bleDevice.getIsConnected() == false");
                            applyBleDevice = tempApplyBleDevice;
                            if (mIBluetoothService != null) {
                                mIBluetoothService.connectDevice(applyBleDevice.getAddress());
                            }
                        }
                    }, 1000L);

                    // applyGroupId is updated only on this branch. With three or fewer connections
                    // it keeps its previous value.
                    applyGroupId = bleDevice.getGroupId();
                } else {
                    applyBleDevice = tempApplyBleDevice;

                    if (mIBluetoothService != null) {
                        mIBluetoothService.connectDevice(bleDevice.getAddress());
                    }
                }
            }
        }
        // Recorded on every path, so the next tap compares against the most recently tapped
        // address.
        applyAdress = bleDevice.getAddress();
    }

    /**
     * Group and device last opened or being opened. onActivityResult reads them to reset isOpen
     * flags after MainActivity returns, and the delayed runnables read them to pick the current
     * target.
     */
    private BleGroup tempApplyBleGroup;
    private BleDevice tempApplyBleDevice;
    /**
     * 跳转属性界面
     */
    private void toMainActivity(BleGroup bleGroup) {

        // Every group member goes into applyBleDevices, so exitMainActivity reacts only once no
        // member still has services.
        applyBleDevices.clear();
        applyBleDevices.addAll(bleGroup.getBleDevices());
        tempApplyBleGroup = bleGroup;
        applyBleDevice = null;
        tempApplyBleDevice = null;

        // isTo ends true only if every member has discovered services. An empty group also passes,
        // but the group click listener opens only non-empty groups.
        boolean isTo = true;
        final List<BleDevice> bleDevices = bleGroup.getBleDevices();
        for(BleDevice bleDevice : bleDevices) {
            if (!bleDevice.getIsdiscoverServices()) {
                LogUtils.i("bleGroup -- bleDevice.getIsdiscoverServices() == false");
                isTo = false;
            }
        }

        if(isTo) {
            if (mIBluetoothService != null) {
                mIBluetoothService.setBleDevices(bleGroup.getBleDevices());
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("key_title_name", bleGroup.getName());
            startActivityForResult(intent, 103);
            applyBleGroup = null;
        } else {
            showConnectingDialog(R.string.loading);
            sendMsg(MSG_TOGROUP_OVER_TIME, OVER_TIME);
            // Changing to a group other than applyGroupId drops all current connections first.
            // Reopening the same group keeps members that are already connected.
            if (applyGroupId != bleGroup.getGroupId()) {
                if (mIBluetoothService != null) {
                    mIBluetoothService.disconnectAllDevice();
                }
            }
            // After one second the group becomes the pending target, and every member without
            // services is connected again. Both branches issue the same connectDevice call. The
            // services-discovered broadcast opens MainActivity once all members are ready.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        applyBleGroup = tempApplyBleGroup;
                    for(BleDevice bleDevice : bleDevices) {
                        if (!bleDevice.getIsdiscoverServices()) {
                            LogUtils.i("bleGroup -- bleDevice.getIsdiscoverServices() == false");
                            if (!bleDevice.getIsConnected()) {
                                LogUtils.i("bleGroup -- bleDevice.getIsConnected() == false");
                                if (mIBluetoothService != null) {
                                    mIBluetoothService.connectDevice(bleDevice.getAddress());
                                }
                            } else {
                                if (mIBluetoothService != null) {
                                    mIBluetoothService.connectDevice(bleDevice.getAddress());
                                }
                                LogUtils.i("bleGroup -- bleDevice.getIsConnected() == true");
                            }
                        }
                    }
                }
            }, 1000L);
        }
        // Always recorded, so onONClick, onOFFClick and the next toMainActivity call can tell
        // whether the group changed.
        applyGroupId = bleGroup.getGroupId();
    }

    /**
     * Creates and stores a new, empty group, then shows it expanded along with all the others.
     */
    @Override
    public void onConfirm(String groupName) {
        BleGroup bleGroup = new BleGroup();
        // The current time in milliseconds serves as the group id. It cannot equal ADDED_GROUPID
        // (1) or the initial applyGroupId (-1), but two groups created in the same millisecond
        // would share an id.
        bleGroup.setGroupId(System.currentTimeMillis());
        bleGroup.setName(groupName);
        bleGroup.setBleDevices(new ArrayList<BleDevice>());
        if (mBleGroupManager.insertObject(bleGroup)) {
            // Re-reads the row so mBleGroups holds the object the database layer returns. If the
            // lookup yields null, the insert is not shown until the next load.
            bleGroup = mBleGroupManager.queryByGroupId(bleGroup.getGroupId());
            if (bleGroup != null) {
                mBleGroups.add(bleGroup);
                mDevicesGroupAdapter.notifyDataSetChanged();
                for (int i = 0; i < mBleGroups.size(); i++) {
                    mNestedExpandaleLv.expandGroup(i);
                }
            }
        }
    }

    /**
     * 显示添加组的对话框
     */
    private void showAddGroupDialogFragment() {
        if (mAddGroupDialogFragment == null) {
        }
        // A new fragment is built for each request, with an empty name and this activity as the
        // confirm listener.
        mAddGroupDialogFragment = new AddGroupDialogFragment();
        mAddGroupDialogFragment.setOnConfirmListener(this);
        mAddGroupDialogFragment.setGroupName("");
        mAddGroupDialogFragment.show(getSupportFragmentManager(), AddGroupDialogFragment.TAG);
    }

    /**
     * Returning true consumes the tap, so ExpandableListView never collapses or expands a group on
     * its own.
     */
    private ExpandableListView.OnGroupClickListener mExpandableListViewOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return true;
        }
    };

    /**
     * Group row taps. Nothing happens until the service is bound. A group with members is opened
     * through toMainActivity. An empty group shows a hint dialog instead.
     */
    private DevicesGroupAdapter.OnGroupClickListener mDevicesGroupAdapterOnGroupClickListener = new DevicesGroupAdapter.OnGroupClickListener() {
        @Override
        public void onGroupClick(int groupPosition) {
            if (mIBluetoothService != null) {
                List<BleDevice> bleDevices = mBleGroups.get(groupPosition).getBleDevices();
                if (bleDevices.size() > 0) {
                    mIBluetoothService.setBleDevices(bleDevices);
                    toMainActivity(mBleGroups.get(groupPosition));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
                    builder.setTitle(R.string.no_devices);
                    builder.setMessage(R.string.click_group_tip);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        }

        @Override
        public void onONClick(int groupPosition) {
            BleGroup bleGroup = mBleGroups.get(groupPosition);
            // Switching away from applyGroupId drops all connections, so the new group's members
            // can connect.
            if (applyGroupId != bleGroup.getGroupId()) {
                if (mIBluetoothService != null) {
                    mIBluetoothService.disconnectAllDevice();
                }
            }
            applyGroupId = bleGroup.getGroupId();
            boolean isToClose = true;
            final List<BleDevice> bleDevices = mBleGroups.get(groupPosition).getBleDevices();
            for (BleDevice bleDevice : bleDevices) {
                bleDevice.setIsOpen(false);
                if (!bleDevice.getIsdiscoverServices()) {
                    if (!bleDevice.getIsConnected()) {
                        if (mIBluetoothService != null) {
                            mIBluetoothService.connectDevice(bleDevice.getAddress());
                        }
                    } else {
                        if (mIBluetoothService != null) {
                            mIBluetoothService.connectDevice(bleDevice.getAddress());
                        }
                    }
                    isToClose = false;
                }
            }

            if (isToClose) {
                if (bleDevices.size() > 0) {
                    for (BleDevice bleDevice : bleDevices) {
                        LogUtils.i("name = " + bleDevice.getName(), "开");
                        openLight(bleDevice);
                        bleDevice.setIsOpen(true);
                    }
                }
            } else {
                // 有没连接成功的设备
                closeBleGroup = bleGroup;
                showConnectingDialog("");
                sendMsg(MSG_CLOSE_GROUPDEVICE, OVER_TIME);
            }
            mDevicesGroupAdapter.notifyDataSetChanged();
        }

        @Override
        public void onOFFClick(int groupPosition) {
            BleGroup bleGroup = mBleGroups.get(groupPosition);
            if (applyGroupId != bleGroup.getGroupId()) {
                if (mIBluetoothService != null) {
                    mIBluetoothService.disconnectAllDevice();
                }
            }
            applyGroupId = bleGroup.getGroupId();
            boolean isToClose = true;
            final List<BleDevice> bleDevices = mBleGroups.get(groupPosition).getBleDevices();
            for (BleDevice bleDevice : bleDevices) {
                bleDevice.setIsOpen(true);
                if (!bleDevice.getIsdiscoverServices()) {
                    if (!bleDevice.getIsConnected()) {
                        if (mIBluetoothService != null) {
                            mIBluetoothService.connectDevice(bleDevice.getAddress());
                        }
                    } else {
                        if (mIBluetoothService != null) {
                            mIBluetoothService.connectDevice(bleDevice.getAddress());
                        }
                    }
                    isToClose = false;
                }
            }

            // isToClose stays true only when every member has discovered services, so mode 8 is
            // written at once.
            if (isToClose) {
                if (bleDevices.size() > 0) {
                    for (BleDevice bleDevice : bleDevices) {
                        LogUtils.i("name = " + bleDevice.getName(), "关");
                        closeLight(bleDevice);
                        bleDevice.setIsOpen(false);
                    }
                }
            } else {
                // 有没连接成功的设备
                closeBleGroup = bleGroup;
                showConnectingDialog("");
                sendMsg(MSG_CLOSE_GROUPDEVICE, OVER_TIME);
            }
            mDevicesGroupAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 显示组的长按事件菜单
     */
    private DevicesGroupAdapter.OnGroupLongClickListener mDevicesGroupAdapterOnGroupLongClickListener = new DevicesGroupAdapter.OnGroupLongClickListener() {
        @Override
        public void OnGroupLongClick(int groupPosition) {
            // A new action fragment is shown for each long press. The group position travels with
            // it and comes back in mBleGroupActionDialogFragmentOnActionListener.
            BleGroupActionDialogFragment bleGroupActionDialogFragment = new BleGroupActionDialogFragment();
            bleGroupActionDialogFragment.setOnActionListener(mBleGroupActionDialogFragmentOnActionListener);
            bleGroupActionDialogFragment.show(getSupportFragmentManager(), BleGroupActionDialogFragment.TAG);
            bleGroupActionDialogFragment.setPosition(groupPosition);
        }
    };

    private DevicesGroupAdapter.OnChildClickListener mDevicesGroupAdapterOnChildClickListener = new DevicesGroupAdapter.OnChildClickListener() {
        @Override
        public void onChildClick(int groupPosition, int childPosition) {
            // 进入对应的子分组详情
            BleDevice bleDevice = mBleGroups.get(groupPosition).getBleDevices().get(childPosition);
            toMainActivity(bleDevice);
        }

        @Override
        public void onChildClose(int groupPosition, int childPosition) {
            if (mIBluetoothService != null) {
                BleDevice bleDevice = mBleGroups.get(groupPosition).getBleDevices().get(childPosition);
                if (bleDevice.getIsdiscoverServices()) {
                    if (bleDevice.getIsOpen()) {
                        LogUtils.i("name = " + bleDevice.getName(), "关");
                        closeLight(bleDevice);
                        bleDevice.setIsOpen(false);
                    } else {
                        LogUtils.i("name = " + bleDevice.getName(), "开");
                        openLight(bleDevice);
                        bleDevice.setIsOpen(true);
                    }
                    mDevicesGroupAdapter.notifyDataSetChanged();
                } else {
                    if (mIBluetoothService != null) {
                        mIBluetoothService.disconnectAllDevice();
                        closeBleDevice = bleDevice;
                        mIBluetoothService.connectDevice(bleDevice.getAddress());
                        showConnectingDialog("");
                        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DEVICE, OVER_TIME);
                    }
                }
            }
        }
    };

    private DevicesGroupAdapter.OnChildLongClickListener mDevicesGroupAdapterOnChildLongClickListener = new DevicesGroupAdapter.OnChildLongClickListener() {
        @Override
        public void OnChildLongClick(int groupPosition, int childPosition) {
            // The child action fragment and its listener are created once and reused for later
            // long presses.
            if (mBleChildActionDialogFragment == null) {
                mBleChildActionDialogFragment = new BleChildActionDialogFragment();
                mBleChildActionDialogFragment.setOnActionListener(mBleChildActionDialogFragmentOnActionListener);
            }
            mBleChildActionDialogFragment.show(getSupportFragmentManager(), BleChildActionDialogFragment.TAG);
            mBleChildActionDialogFragment.setPosition(groupPosition, childPosition);
        }
    };

    /**
     * Shows the scanning-style loading dialog and issues a connect by address, without recording
     * any pending target.
     */
    private void connectSpecialDevice(BleDevice bleDevice) {
        showLoadingDialog(R.string.connecting);
        if (mIBluetoothService != null) {
            mIBluetoothService.connectDevice(bleDevice.getAddress());
        }
    }

    private BleChildActionDialogFragment mBleChildActionDialogFragment;
    /**
     * Actions on an ungrouped device. Every position here indexes mBleDevices.
     */
    private BleDeviceActionDialogFragment.OnActionListener mBleDeviceActionDialogFragmentOnActionListener = new BleDeviceActionDialogFragment.OnActionListener() {
        @Override
        public void onCancel(int position) {
        }

        @Override
        public void onAddToGroup(final int childPosition) {
            // 添加至分组
            if (mBleGroups.size() > 0) {
                BleDeviceGroupDialogFragment bleDeviceGroupDialogFragment = new BleDeviceGroupDialogFragment();
                bleDeviceGroupDialogFragment.setData(mBleGroups);
                bleDeviceGroupDialogFragment.setOnItemClickLitener(new GroupBleDeviceAdapter.OnItemClickLitener() {
                    @Override
                    public void onItemClick(View view, int groupPosition) {
                        BleGroup bleGroup = mBleGroups.get(groupPosition);
                        List<BleDevice> bluetoothDevices = bleGroup.getBleDevices();
                        // Groups hold at most four devices. Example: a group with 3 accepts the
                        // device and reaches 4. A later attempt gets size 4, fails the check and
                        // shows addGroupaTip.
                        if (bluetoothDevices.size() < 4) {
                            BleDevice bleDevice = mBleDevices.get(childPosition);
                            bleDevice.setGroupId(bleGroup.getGroupId());
                            // The database row is updated before the lists change. On success the
                            // device is appended to the group and removed from mBleDevices by
                            // index.
                            if (mBleDeviceManager.updateObject(bleDevice)) {
                                bleGroup.getBleDevices().add(bleDevice);
                                mDevicesGroupAdapter.notifyDataSetChanged();
                                mBleDevices.remove(childPosition);
                                mAddedDeviceAdapter.notifyDataSetChanged();
                            }
                        } else {
                            addGroupaTip();
                        }

                    }
                });
                bleDeviceGroupDialogFragment.show(getSupportFragmentManager(), BleDeviceGroupDialogFragment.TAG);
            } else {
                Utils.showToast(BluetoothLEDListActivity.this, "请添加分组");
            }
        }

        @Override
        public void onRename(final int position) {
            // 重命名
            RenameDeviceDialogFragment renameDeviceDialogFragment = new RenameDeviceDialogFragment();
            renameDeviceDialogFragment.setName(mBleDevices.get(position).getName());
            renameDeviceDialogFragment.show(getSupportFragmentManager(), RenameDeviceDialogFragment.TAG);
            renameDeviceDialogFragment.setOnConfirmListener(new RenameDeviceDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(String name) {
                    mBleDevices.get(position).setName(name);
                    mAddedDeviceAdapter.notifyDataSetChanged();
                    mBleDeviceManager.updateObject(mBleDevices.get(position));
                }
            });
        }

        @Override
        public void onRemove(int position) {
            // 移除设备，先删除数据，然后断开该设备，并进行一次扫描操作
            BleDevice bleDevice = mBleDevices.get(position);
            if (mBleDeviceManager.deleteObject(bleDevice)) {
                mBleDevices.remove(bleDevice);
                tempBleDevices.remove(bleDevice);
                mAddedDeviceAdapter.notifyDataSetChanged();
                if (mIBluetoothService != null) {
                    mIBluetoothService.disconnectDevice(bleDevice);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mBleManager.scanDevice(mListScanCallback);
                        }
                    }).start();
                }
            }
        }
    };

    private BleGroupActionDialogFragment.OnActionListener mBleGroupActionDialogFragmentOnActionListener = new BleGroupActionDialogFragment.OnActionListener() {
        @Override
        public void onCancel(int position) {
        }

        @Override
        public void onDelToGroup(final int groupPosition) {
            final BleGroup bleGroup = mBleGroups.get(groupPosition);
            if (mBleGroupManager.deleteObject(bleGroup)) {
                mBleGroups.remove(bleGroup);
                mDevicesGroupAdapter.notifyDataSetChanged();
                List<BleDevice> bleDevices = bleGroup.getBleDevices();
                if (bleDevices.size() > 0) {
                    for (BleDevice bleDevice : bleDevices) {
                        bleDevice.setGroupId(ADDED_GROUPID);
                        mBleDevices.add(bleDevice);
                        mAddedDeviceAdapter.notifyDataSetChanged();
                    }
                }

                // Persists ADDED_GROUPID for the moved members and for stored records still carrying the deleted group's id.
                List<BleDevice> devicesToUpdate = new ArrayList<>(bleDevices);
                for (BleDevice bleDevice : tempBleDevices) {
                    if (bleGroup.getGroupId() == (bleDevice.getGroupId())) {
                        bleDevice.setGroupId(ADDED_GROUPID);
                        devicesToUpdate.add(bleDevice);
                    }
                }
                mBleDeviceManager.updateMultObject(devicesToUpdate, BleDevice.class);

            }
        }

        @Override
        public void onRename(final int position) {
            // 重命名
            final BleGroup bleGroup = mBleGroups.get(position);
            RenameGroupDialogFragment renameGroupDialogFragment = new RenameGroupDialogFragment();
            renameGroupDialogFragment.setGroupName(bleGroup.getName());
            renameGroupDialogFragment.show(getSupportFragmentManager(), RenameGroupDialogFragment.TAG);
            renameGroupDialogFragment.setOnConfirmListener(new RenameGroupDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(String groupName) {
                    // Renames only when the name actually changed, which avoids a needless refresh
                    // and database write.
                    if (!groupName.equals(bleGroup.getName())) {
                        bleGroup.setName(groupName);
                        mDevicesGroupAdapter.notifyDataSetChanged();
                        mBleGroupManager.updateObject(bleGroup);
                    }
                }
            });
        }
    };

    private BleChildActionDialogFragment.OnActionListener mBleChildActionDialogFragmentOnActionListener = new BleChildActionDialogFragment.OnActionListener() {
        @Override
        public void onCancel(int groupPosition, int childPosition) {
        }

        @Override
        public void onDeleteFromThisGroup(int groupPosition, int childPosition) {
            // 从此分组移除，移到未分组
            final BleDevice bleDevice = mBleGroups.get(groupPosition).getBleDevices().get(childPosition);
            bleDevice.setGroupId(ADDED_GROUPID);
            if (mBleDeviceManager.updateObject(bleDevice)) {
                mBleDevices.add(bleDevice);
                mAddedDeviceAdapter.notifyDataSetChanged();
                mBleGroups.get(groupPosition).getBleDevices().remove(childPosition);
                mDevicesGroupAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onMoveTo(final int groupPosition, final int childPosition) {
            if (mBleGroups.size() > 0) {
                BleDeviceGroupDialogFragment bleDeviceGroupDialogFragment = new BleDeviceGroupDialogFragment();
                bleDeviceGroupDialogFragment.setData(mBleGroups);
                bleDeviceGroupDialogFragment.setOnItemClickLitener(new GroupBleDeviceAdapter.OnItemClickLitener() {
                    @Override
                    public void onItemClick(View view, int groupposition) {
                        if (groupPosition != groupposition) {
                            BleGroup bleGroup = mBleGroups.get(groupposition);
                            List<BleDevice> bluetoothDevices = bleGroup.getBleDevices();
                            if (bluetoothDevices.size() < 4) {
                                BleDevice bleDevice = mBleGroups.get(groupPosition).getBleDevices().get(childPosition);
                                bleDevice.setGroupId(bleGroup.getGroupId());
                                if (mBleDeviceManager.updateObject(bleDevice)) {
                                    bleGroup.getBleDevices().add(bleDevice);
                                    mBleGroups.get(groupPosition).getBleDevices().remove(childPosition);
                                    mDevicesGroupAdapter.notifyDataSetChanged();
                                }
                            } else {
                                addGroupaTip();
                            }
                        }
                    }
                });
                bleDeviceGroupDialogFragment.show(getSupportFragmentManager(), BleDeviceGroupDialogFragment.TAG);
            } else {
                Utils.showToast(BluetoothLEDListActivity.this, R.string.please_add_groups);
            }
        }

        // Renames a grouped device. The device is looked up again by both indices when the user
        // confirms, not when the dialog opens.
        @Override
        public void onRename(final int groupPosition, final int childPosition) {
            // 重命名
            RenameDeviceDialogFragment renameDeviceDialogFragment = new RenameDeviceDialogFragment();
            final BleGroup bleGroup = mBleGroups.get(groupPosition);
            renameDeviceDialogFragment.setName(bleGroup.getBleDevices().get(childPosition).getName());
            renameDeviceDialogFragment.show(getSupportFragmentManager(), RenameDeviceDialogFragment.TAG);
            renameDeviceDialogFragment.setOnConfirmListener(new RenameDeviceDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(String name) {
                    mBleGroups.get(groupPosition).getBleDevices().get(childPosition).setName(name);
                    mDevicesGroupAdapter.notifyDataSetChanged();
                    mBleDeviceManager.updateObject(mBleGroups.get(groupPosition).getBleDevices().get(childPosition));
                }
            });
        }
    };

    // 未添加设备的点击事件
    private BluetoothDeviceAdapter.OnItemClickLitener BluetoothDeviceAdapterOnItemClickLitener = new BluetoothDeviceAdapter.OnItemClickLitener() {
        // With four or more devices already connected, all are dropped and the connect follows one
        // second later. addBluetoothDevice is set only at connect time, so the disconnect
        // broadcasts in between do not count as a failed add. If the service is unbound, no
        // connect is issued and MSG_ADD_OVER_TIME reports failure after 20 s.
        @Override
        public void onItemClick(View view, int position) {
            // 添加，扫描到符合要求的设备，如果已经链接4个，则断开所有，然后连接，否则直接连接
            LogUtils.i(" 添加新的蓝牙设备");
            showConnectingDialog(R.string.adding);
            sendMsg(MSG_ADD_OVER_TIME, OVER_TIME);
            if (mIBluetoothService != null) {
                int connectedSize = mIBluetoothService.getConnectedDeviceSize();
                LogUtils.i("链接设备个数 ： " + connectedSize);
                final BluetoothDevice bluetoothDevice = mBluetoothDevices.get(position);
                if (connectedSize > 3) {
                    mIBluetoothService.disconnectAllDevice();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addBluetoothDevice = bluetoothDevice;
                            mIBluetoothService.connectDevice(bluetoothDevice);
                        }
                    }, 1000L);
                } else {
                    addBluetoothDevice = bluetoothDevice;
                    mIBluetoothService.connectDevice(bluetoothDevice);
                }
            }
        }
    };

    // 点击事件，跳转到控制界面 提示
    private List<BleDevice> applyBleDevices = new ArrayList<>();
    /**
     * Address of the last device passed to toMainActivity. An empty string matches no real
     * address.
     */
    private String applyAdress = "";
    /**
     * Group id of the last group or device whose connections were arranged. -1 matches neither
     * ADDED_GROUPID nor any timestamp id, so the first group action always drops existing
     * connections.
     */
    private long applyGroupId = -1l;

    @Override
    public void onItemClick(View view, int position) {
        BleDevice bleDevice = mBleDevices.get(position);
        toMainActivity(bleDevice);
    }

    @Override
    public void onClose(View view, int position) {
        BleDevice bleDevice = mBleDevices.get(position);
        if (bleDevice.getIsdiscoverServices()) {
            if (bleDevice.getIsOpen()) {
                LogUtils.i("name = " + bleDevice.getName(), "关");
                closeLight(bleDevice);
                bleDevice.setIsOpen(false);
            } else {
                LogUtils.i("name = " + bleDevice.getName(), "开");
                openLight(bleDevice);
                bleDevice.setIsOpen(true);
            }
            closeBleDevice = null;
            mAddedDeviceAdapter.notifyDataSetChanged();
        } else {
            if (mIBluetoothService != null) {
                // 未获取到服务，先连接，连接成功后再切换开关
                mIBluetoothService.disconnectAllDevice();
                closeBleDevice = bleDevice;
                mIBluetoothService.connectDevice(bleDevice.getAddress());
                showConnectingDialog("");
                mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DEVICE, OVER_TIME);
            }
        }
    }

    @Override
    public void onLongClick(View view, int position) {
        if (mBleDeviceActionDialogFragment == null) {
            mBleDeviceActionDialogFragment = new BleDeviceActionDialogFragment();
        }
        mBleDeviceActionDialogFragment.setOnActionListener(mBleDeviceActionDialogFragmentOnActionListener);
        mBleDeviceActionDialogFragment.show(getSupportFragmentManager(), BleDeviceActionDialogFragment.TAG);
        mBleDeviceActionDialogFragment.setPosition(position);
    }

    @Override
    public void run() {
        LogUtils.i("run()");
        List<BleDevice> bleDevices = mBleDeviceManager.queryAll(BleDevice.class);
        if (bleDevices != null) {
            for (BleDevice bleDevice : bleDevices) {
                bleDevice.setIsConnected(false);
                bleDevice.setIsdiscoverServices(false);
            }
        }

        if (bleDevices != null) {
            tempBleDevices = bleDevices;
        }

        List<BleGroup> bleGroups = mBleGroupManager.queryAll(BleGroup.class);
        // Each group gets a fresh empty device list, which scan matches fill later. When mHandler
        // is null after onDestroy, nothing is posted.
        if (mHandler != null && bleGroups != null) {
            for (BleGroup bleGroup : bleGroups) {
                bleGroup.setBleDevices(new ArrayList<BleDevice>());
            }

            Message bleGroupMsg = new Message();
            bleGroupMsg.what = QUERY_GROUP_BLUETOOTH_DEVICE;
            bleGroupMsg.obj = bleGroups;
            mHandler.sendMessage(bleGroupMsg);
        }
    }

    /**
     * Called after a disconnect or a failed connect. If none of applyBleDevices still has
     * services, it starts this activity again. An empty list, as after onResume or a timeout, also
     * passes the check.
     */
    private void exitMainActivity() {
        LogUtils.i(TAG, "exitMainActivity");
        boolean isExit = true;
        for(BleDevice bleDevice : applyBleDevices) {
            if (bleDevice.getIsdiscoverServices()) {
                isExit = false;
            }
        }

        if (isExit) {
            startActivity(new Intent(this, BluetoothLEDListActivity.class));
            LogUtils.i(TAG, "exitMainActivity --- startActivity(new Intent(this, BluetoothLEDListActivity.class));");
        }
    }

    /**
     * Marks a connected device in tempBleDevices, then sets the same flag on the matching entry in
     * the ungrouped list or in its group's list, by address. A device not in tempBleDevices is
     * stored as a new ungrouped device, taken off the not-added list, and given a naming dialog.
     */
    private synchronized void updateConnectedDevice(BluetoothDevice device) {
        String address = device.getAddress();
        LogUtils.i("updateConnectedDevice--- device = " + address);
        LogUtils.i("tempBleDevices.size() = " + tempBleDevices.size());
        boolean hasClild = false;
        for (BleDevice bleDevice : tempBleDevices) {
            if (bleDevice.getAddress().equals(address)) {
                hasClild = true;
                bleDevice.setIsConnected(true);
                if (bleDevice.getGroupId() == ADDED_GROUPID) {
                    // 未分组列表中匹配
                    for (BleDevice bleGroupDevice : mBleDevices) {
                        if (bleGroupDevice.getAddress().equals(address)) {
                            LogUtils.i("address = " + address);
                            LogUtils.i("childBleDevice.setIsConnected(true);");
                            bleGroupDevice.setIsConnected(true);
                            mAddedDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // 分组列表中匹配
                    for (BleGroup bleGroup : mBleGroups) {
                        if (bleGroup.getGroupId() == bleDevice.getGroupId()) {
                            List<BleDevice> bleDevices = bleGroup.getBleDevices();
                            for (BleDevice groupBleDevice : bleDevices) {
                                if (groupBleDevice.getAddress().equals(address)) {
                                    LogUtils.i("address = " + address);
                                    LogUtils.i("groupBleDevice.setIsConnected(true)");
                                    groupBleDevice.setIsConnected(true);
                                    mDevicesGroupAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }

        // 如果扫描列表里面还没有该设备，则手动添加
        if (!hasClild) {
            BleDevice bleDevice = new BleDevice();
            bleDevice.setGroupId(ADDED_GROUPID);
            bleDevice.setName(device.getName());
            bleDevice.setAddress(device.getAddress());
            bleDevice.setIsConnected(true);
            // The device is re-read by address so the lists hold the stored object. If the read
            // fails, the method returns before showing the naming dialog.
            if (mBleDeviceManager.insertObject(bleDevice)) {
                bleDevice = mBleDeviceManager.queryByAddress(bleDevice.getAddress());
                if (bleDevice == null) {
                    return;
                }
                if (!tempBleDevices.contains(bleDevice)) {
                    tempBleDevices.add(bleDevice);
                }
                if (!mBleDevices.contains(bleDevice)) {
                    mBleDevices.add(bleDevice);
                    mAddedDeviceAdapter.notifyDataSetChanged();
                }

                // 并且要移除未添加列表中的该设备
                for (int i = 0; i < mBluetoothDevices.size(); i++) {
                    if (mBluetoothDevices.get(i).getAddress().equals(device.getAddress())) {
                        mBluetoothDevices.remove(i);
                        mNotAddedDeviceAdapter.notifyDataSetChanged();
                    }
                }
            }

            if (addBluetoothDevice != null && addBluetoothDevice.equals(device.getAddress())) {
                addBluetoothDevice = null;
                mHandler.removeMessages(MSG_TOGROUP_OVER_TIME);
                mHandler.sendEmptyMessage(MSG_TOGROUP_OVER_TIME);
            }
            // 弹出提示对话框
            AddDeviceDialogFragment addDeviceDialogFragment = new AddDeviceDialogFragment();
            addDeviceDialogFragment.setOnConfirmListener(new AddDeviceDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirm(BleDevice bleDevice) {
                    mBleDeviceManager.updateObject(bleDevice);
                    mAddedDeviceAdapter.notifyDataSetChanged();
                }
            });
            addDeviceDialogFragment.show(getSupportFragmentManager(), AddDeviceDialogFragment.TAG);
            addDeviceDialogFragment.setBleDevice(bleDevice);
        }
    }

    /**
     * Marks both connected and services-discovered on the device and on its list entry. Only after
     * this do toggle, open and group-ready checks treat the device as usable.
     */
    private synchronized void updateDiscoverServicesDevice(BluetoothDevice device) {
        String address = device.getAddress();

        LogUtils.i("updateDiscoverServicesDevice--- device = " + address);
        LogUtils.i("tempBleDevices.size() = " + tempBleDevices.size());

        for (BleDevice bleDevice : tempBleDevices) {
            if (bleDevice.getAddress().equals(address)) {
                bleDevice.setIsConnected(true);
                bleDevice.setIsdiscoverServices(true);
                if (bleDevice.getGroupId() == ADDED_GROUPID) {
                    // 未分组列表中匹配
                    for (BleDevice childBleDevice : mBleDevices) {
                        if (childBleDevice.getAddress().equals(address)) {
                            LogUtils.i("address = " + address);
                            LogUtils.i("childBleDevice.setIsdiscoverServices(true);");
                            childBleDevice.setIsConnected(true);
                            childBleDevice.setIsdiscoverServices(true);
                            mAddedDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // 分组列表中匹配
                    for (BleGroup bleGroup : mBleGroups) {
                        if (bleGroup.getGroupId() == bleDevice.getGroupId()) {
                            List<BleDevice> bleDevices = bleGroup.getBleDevices();
                            for (BleDevice groupBleDevice : bleDevices) {
                                if (groupBleDevice.getAddress().equals(address)) {
                                    LogUtils.i("address = " + address);
                                    LogUtils.i("groupBleDevice.setIsdiscoverServices(true);");
                                    groupBleDevice.setIsConnected(true);
                                    groupBleDevice.setIsdiscoverServices(true);
                                    mDevicesGroupAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears both flags on the device and on its list entry, so any later action must connect
     * again first.
     */
    private synchronized void removeDevice(BluetoothDevice device) {
        String address = device.getAddress();
        LogUtils.i("removeDevice--- device = " + device.getAddress());
        for (BleDevice bleDevice : tempBleDevices) {
            if (bleDevice.getAddress().equals(address)) {
                bleDevice.setIsConnected(false);
                bleDevice.setIsdiscoverServices(false);
                if (bleDevice.getGroupId() == ADDED_GROUPID) {
                    // 未分组列表中匹配
                    for (BleDevice childBleDevice : mBleDevices) {
                        if (childBleDevice.getAddress().equals(address)) {
                            childBleDevice.setIsConnected(false);
                            childBleDevice.setIsdiscoverServices(false);
                            mAddedDeviceAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // 分组列表中匹配
                    for (BleGroup bleGroup : mBleGroups) {
                        if (bleGroup.getGroupId() == bleDevice.getGroupId()) {
                            List<BleDevice> bleDevices = bleGroup.getBleDevices();
                            for (BleDevice groupBleDevice : bleDevices) {
                                if (groupBleDevice.getAddress().equals(address)) {
                                    groupBleDevice.setIsConnected(false);
                                    groupBleDevice.setIsdiscoverServices(false);
                                    mDevicesGroupAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every stored device, as loaded by run(). matchScanBluetoothDevice posts indices into this
     * list, and mHandler reads it again when handling them. That is why the handler checks each
     * index against its current size.
     */
    private List<BleDevice> tempBleDevices = new ArrayList<>();
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly to IBluetoothService, which only works when the service
            // returns that type in the same process. If the adapter is off, enableBluetooth is
            // requested. If the adapter is still off at the second check, the system enable dialog
            // is shown as well, and the STATE_ON broadcast starts the search once it turns on.
            mIBluetoothService = (IBluetoothService) service;
            // 打开手机蓝牙
            if (!mBleManager.isBlueEnable()) {
                mBleManager.enableBluetooth();
            } else {
                startSearch();
            }
            // 手机蓝牙是否打开
            if (!mBleManager.isBlueEnable()) {
                showBLEDialog();
            } else {
                startSearch();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mIBluetoothService != null) {
                mIBluetoothService.disconnectAllDevice();
                mIBluetoothService = null;
            }
        }
    };

    private BroadcastReceiver mConnectionStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each event carries the device under "key_device_address". Intents without it are
            // ignored. For each action, the first matching pending field decides whether the
            // connecting dialog closes now or waits.
            String action = intent.getAction();
            LogUtils.i("action = " + action);
            BluetoothDevice device = intent.getParcelableExtra("key_device_address");
            if (device != null) {
                LogUtils.i("name = " + device.getName() + " ; address = " + device.getAddress());
                switch (action) {
                    case " com.ralvavio.easylight.service.BluetoothServiceaction_gatt_connected":
                        /**
                         * 设备连接成功
                         */
                        LogUtils.i( " 连上成功");
                        // On connect, an added device is finished. A close or apply target, or any
                        // group member being opened, still needs services, so the dialog stays up
                        // for them. Any other device closes it.
                        updateConnectedDevice(device);

                        if (addBluetoothDevice != null && addBluetoothDevice.getAddress().equals(device.getAddress())) {
                            addBluetoothDevice = null;
                            mHandler.removeMessages(MSG_ADD_OVER_TIME);
                            dismissConnectingDialog();
                            break;
                        }

                        if(closeBleDevice != null && closeBleDevice.getAddress().equals(device.getAddress())) {

                            break;
                        }

                        if (applyBleDevice != null && applyBleDevice.getAddress().equals(device.getAddress())) {
                            break;
                        }

                        if (applyBleGroup != null) {
                            List<BleDevice> bleDevices = applyBleGroup.getBleDevices();
                            boolean matchName = false;
                            for (BleDevice applyDevice : bleDevices) {
                                if (applyDevice.getAddress().equals(device.getAddress())) {
                                    matchName = true;
                                    break;
                                }
                            }
                            if (matchName) {
                                break;
                            }
                        }
                        dismissConnectingDialog();
                        break;
                    case " com.ralvavio.easylight.service.BluetoothServiceaction_gatt_disconnected":
                        /**
                         * 设备断开
                         */
                        LogUtils.i(" 设备断开");
                        // A disconnect settles at most one pending operation. An add, device open
                        // or group open fails at once, because its timeout message is sent
                        // immediately. A pending toggle is cancelled quietly.
                        removeDevice(device);
                        exitMainActivity();
                        if (addBluetoothDevice != null && addBluetoothDevice.getAddress().equals(device.getAddress())) {
                            addBluetoothDevice = null;
                            mHandler.removeMessages(MSG_ADD_OVER_TIME);
                            mHandler.sendEmptyMessage(MSG_ADD_OVER_TIME);
                            break;
                        }

                        if(closeBleDevice != null && closeBleDevice.getAddress().equals(device.getAddress())) {
                            closeBleDevice = null;
                            mHandler.removeMessages(MSG_CLOSE_DEVICE);
                            dismissConnectingDialog();
                            break;
                        }

                        if (closeBleGroup != null) {
                            List<BleDevice> bleDevices = closeBleGroup.getBleDevices();
                            boolean matchName = false;
                            for (BleDevice applyDevice : bleDevices) {
                                if (applyDevice.getAddress().equals(device.getAddress())) {
                                    matchName = true;
                                    closeBleGroup = null;
                                    mHandler.removeMessages(MSG_CLOSE_GROUPDEVICE);
                                    dismissConnectingDialog();
                                    break;
                                }
                            }
                            if (matchName) {
                                break;
                            }
                        }

                        if (applyBleDevice != null && applyBleDevice.getAddress().equals(device.getAddress())) {
                            applyBleDevice = null;
                            mHandler.removeMessages(MSG_TOCHILD_OVER_TIME);
                            mHandler.sendEmptyMessage(MSG_TOCHILD_OVER_TIME);
                            break;
                        }

                        if (applyBleGroup != null) {
                            List<BleDevice> bleDevices = applyBleGroup.getBleDevices();
                            boolean matchName = false;
                            for (BleDevice applyDevice : bleDevices) {
                                if (applyDevice.getAddress().equals(device.getAddress())) {
                                    matchName = true;
                                    applyBleGroup = null;
                                    mHandler.removeMessages(MSG_TOGROUP_OVER_TIME);
                                    mHandler.sendEmptyMessage(MSG_TOGROUP_OVER_TIME);
                                    break;
                                }
                            }
                            if (matchName) {
                                break;
                            }
                        }
                        break;
                    case " com.ralvavio.easylight.service.BluetoothServiceaction_gatt_services_discovered":
                        /**
                         * 获取到服务列表，扫描到了服务
                         */
                        LogUtils.i("获取到服务");
                        // With services discovered, a pending add ends. A pending device toggle
                        // runs now, and the code continues without break so group and open checks
                        // still run. A group toggle or group open waits until every member has
                        // services. A device open starts MainActivity with request 101.
                        updateDiscoverServicesDevice(device);
                        if (addBluetoothDevice != null && addBluetoothDevice.getAddress().equals(device.getAddress())) {
                            addBluetoothDevice = null;
                            mHandler.removeMessages(MSG_ADD_OVER_TIME);
                            dismissConnectingDialog();
                            break;
                        }

                        if(closeBleDevice != null && closeBleDevice.getAddress().equals(device.getAddress())) {
                            if (closeBleDevice.getIsOpen()) {
                                LogUtils.i("name = " + closeBleDevice.getName(), "关");
                                closeLight(closeBleDevice);
                                closeBleDevice.setIsOpen(false);
                            } else {
                                LogUtils.i("name = " + closeBleDevice.getName(), "开");
                                openLight(closeBleDevice);
                                closeBleDevice.setIsOpen(true);
                            }
                            closeBleDevice = null;
                            mAddedDeviceAdapter.notifyDataSetChanged();
                            mHandler.removeMessages(MSG_CLOSE_DEVICE);
                        }

                        // Any member without services stops here with break, so the connecting
                        // dialog stays up. When the last member arrives, every member is toggled
                        // by its isOpen flag and the timeout is cancelled.
                        if (closeBleGroup != null) {
                            final List<BleDevice> bleDevices = closeBleGroup.getBleDevices();
                            boolean matchName = true;
                            for (BleDevice applyDevice : bleDevices) {
                                if (!applyDevice.getIsdiscoverServices()) {
                                    matchName = false;
                                    break;
                                }
                            }

                            // 组内还有未获取到服务的设备
                            if (!matchName) {
                                break;
                            }

                            if (bleDevices.size() > 0) {
                                for (BleDevice bleDevice : bleDevices) {
                                    if (bleDevice.getIsOpen()) {
                                        LogUtils.i("name = " + bleDevice.getName(), "关");
                                        closeLight(bleDevice);
                                        bleDevice.setIsOpen(false);
                                    } else {
                                        LogUtils.i("name = " + bleDevice.getName(), "开");
                                        openLight(bleDevice);
                                        bleDevice.setIsOpen(true);
                                    }
                                }
                                mDevicesGroupAdapter.notifyDataSetChanged();
                            }

                            mHandler.removeMessages(MSG_CLOSE_GROUPDEVICE);
                            closeBleGroup = null;
                        }

                        if (applyBleDevice != null && applyBleDevice.getAddress().equals(device.getAddress())) {
                            mHandler.removeMessages(MSG_TOCHILD_OVER_TIME);
                            dismissConnectingDialog();
                            if (mIBluetoothService != null) {
                                mIBluetoothService.setBleDevice(applyBleDevice);
                            }
                            Intent intentToChild = new Intent(BluetoothLEDListActivity.this, MainActivity.class);
                            intentToChild.putExtra("key_title_name", applyBleDevice.getName());
                            startActivityForResult(intentToChild, 101);
                            applyBleDevice = null;
                            break;
                        }

                        if (applyBleGroup != null) {
                            final List<BleDevice> bleDevices = applyBleGroup.getBleDevices();
                            // The service receives the member list on every arrival, even before
                            // all members are ready. MainActivity opens only after the last member
                            // has services.
                            if(mIBluetoothService != null) {
                                mIBluetoothService.setBleDevices(bleDevices);
                            }
                            boolean matchName = true;
                            for (BleDevice applyDevice : bleDevices) {
                                if (!applyDevice.getIsdiscoverServices()) {
                                    matchName = false;
                                    break;
                                }
                            }

                            // 组内还有未获取到服务的设备
                            if (!matchName) {
                                break;
                            }

                            mHandler.removeMessages(MSG_TOGROUP_OVER_TIME);
                            Intent intentToGroup = new Intent(BluetoothLEDListActivity.this, MainActivity.class);
                            intentToGroup.putExtra("key_title_name", applyBleGroup.getName());
                            startActivityForResult(intentToGroup, 103);
                            applyBleGroup = null;
                        }

                        dismissConnectingDialog();
                        break;
                    case " com.ralvavio.easylight.service.BluetoothServiceaction_gatt_connected_fail":
                        /**
                         * 设备连接失败
                         */
                        LogUtils.i( " 连接失败");
                        // A failed connect is handled exactly like a disconnect: the flags are
                        // cleared, exitMainActivity runs and the first matching pending operation
                        // is settled.
                        removeDevice(device);
                        exitMainActivity();
                        if (addBluetoothDevice != null && addBluetoothDevice.getAddress().equals(device.getAddress())) {
                            addBluetoothDevice = null;
                            mHandler.removeMessages(MSG_ADD_OVER_TIME);
                            mHandler.sendEmptyMessage(MSG_ADD_OVER_TIME);
                            break;
                        }

                        if(closeBleDevice != null && closeBleDevice.getAddress().equals(device.getAddress())) {
                            closeBleDevice = null;
                            mHandler.removeMessages(MSG_CLOSE_DEVICE);
                            dismissConnectingDialog();
                            break;
                        }


                        if (closeBleGroup != null) {
                            List<BleDevice> bleDevices = closeBleGroup.getBleDevices();
                            boolean matchName = false;
                            for (BleDevice applyDevice : bleDevices) {
                                if (applyDevice.getAddress().equals(device.getAddress())) {
                                    matchName = true;
                                    closeBleGroup = null;
                                    mHandler.removeMessages(MSG_CLOSE_GROUPDEVICE);
                                    dismissConnectingDialog();
                                    break;
                                }
                            }
                            if (matchName) {
                                break;
                            }
                        }

                        if (applyBleDevice != null && applyBleDevice.getAddress().equals(device.getAddress())) {
                            applyBleDevice = null;
                            mHandler.removeMessages(MSG_TOCHILD_OVER_TIME);
                            mHandler.sendEmptyMessage(MSG_TOCHILD_OVER_TIME);
                            break;
                        }

                        if (applyBleGroup != null) {
                            List<BleDevice> bleDevices = applyBleGroup.getBleDevices();
                            boolean matchName = false;
                            for (BleDevice applyDevice : bleDevices) {
                                if (applyDevice.getAddress().equals(device.getAddress())) {
                                    matchName = true;
                                    applyBleGroup = null;
                                    mHandler.removeMessages(MSG_TOGROUP_OVER_TIME);
                                    mHandler.sendEmptyMessage(MSG_TOGROUP_OVER_TIME);
                                    break;
                                }
                            }
                            if (matchName) {
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Each scan result goes to matchScanBluetoothDevice. When onDeviceFound is called,
     * SCAN_BLUETOOTH_DEVICE_COMPLETE closes the scanning dialog. After onDestroy has nulled
     * mHandler, a late callback ends the process with System.exit(0).
     */
    private ListScanCallback mListScanCallback = new ListScanCallback(5000l) {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            super.onLeScan(device, rssi, scanRecord);
            matchScanBluetoothDevice(device);
        }

        @Override
        public void onDeviceFound(BluetoothDevice[] bluetoothDevices) {
            // 发送消息，关闭进度条
            if (mHandler == null) {
                System.exit(0);
            } else if (mHandler != null) {
                Message msg = new Message();
                msg.what = SCAN_BLUETOOTH_DEVICE_COMPLETE;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Does nothing while BleManager reports a scan in progress. Otherwise it empties the not-added
     * and ungrouped lists and every group's device list, while keeping the groups. Devices return
     * only as scan matches or as already-connected bonded devices found by getConnectedDevice.
     * Both run on a background thread.
     */
    private void startSearch() {
        LogUtils.i( "startSearch");
        if (mBleManager.isInScanning()) {
            LogUtils.i( "BleManager.isInScanning");
        } else {
            mBluetoothDevices.clear();
            mNotAddedDeviceAdapter.notifyDataSetChanged();
            mBleDevices.clear();
            mAddedDeviceAdapter.notifyDataSetChanged();
            for (BleGroup bleGroup : mBleGroups) {
                bleGroup.getBleDevices().clear();
            }
            mDevicesGroupAdapter.notifyDataSetChanged();
            showLoadingDialog(R.string.scaning);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBleManager.scanDevice(mListScanCallback);
                    // 检查已经连接的蓝牙设备
                    getConnectedDevice();
                }
            }).start();
        }
    }

    /**
     * 获取已经连接的设备
     */
    private synchronized void getConnectedDevice() {
        //获取系统蓝牙的对象
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = 0;
        try {
            Class btClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Method method = btClass.getDeclaredMethod("getConnectionState");
            method.setAccessible(true);
            //hide方法，通过反射调用
            state = (int) method.invoke(adapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                //得到绑定设备
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                LogUtils.i(TAG,"devices:"+devices.size());
                //检查连接
                for (BluetoothDevice device : devices) {
                    Class deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
                    Method isConnectedMethod = deviceClass.getDeclaredMethod("isConnected");
                    //hide方法，通过反射调用
                    method.setAccessible(true);
                    boolean isconnect = (boolean) isConnectedMethod.invoke(device);
                    //此处查询当前已连接设备
                    if (isconnect) {
                        Log.i("BLUETOOTH", "connected:" + device.getName());
                        matchScanBluetoothDevice(device);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 匹配扫描到的设备
     *
     * @param device
     */
    private void matchScanBluetoothDevice(BluetoothDevice device) {
        if (mHandler == null) {
            System.exit(0);
        } else {
            String name = device.getName();
            if (Utils.matchingDeviceName(name)) {
                boolean contain = false;
                for (int j = 0; j < tempBleDevices.size(); j++) {
                    BleDevice bleDevice = tempBleDevices.get(j);
                    if (bleDevice.getAddress().equals(device.getAddress())) {
                        contain = true;
                        if (bleDevice.getAddress().equals(device.getAddress())) {
                            if (bleDevice.getGroupId() == ADDED_GROUPID) {
                                Message msgChild = new Message();
                                msgChild.arg1 = j;
                                msgChild.what = ADD_BLUETOOTH_DEVICE;
                                mHandler.sendMessage(msgChild);
                            } else {
                                // 设备在某个分组中，找到对应的组
                                for (int i = 0; i < mBleGroups.size(); i++) {
                                    BleGroup bleGroup = mBleGroups.get(i);
                                    if (bleGroup.getGroupId() == bleDevice.getGroupId()) {
                                        Message msgGroup = new Message();
                                        msgGroup.arg1 = j;
                                        msgGroup.arg2 = i;
                                        msgGroup.what = ADD_GROUP_BLUETOOTH_DEVICE;
                                        mHandler.sendMessage(msgGroup);
                                    }
                                }
                            }
                        }
                    }
                }

                // An address not stored in tempBleDevices is posted as a not-added candidate.
                if (!contain && mHandler != null) {
                    // 没有已经存在的数据库中
                    Message msg = new Message();
                    msg.obj = device;
                    msg.what = SCAN_BLUETOOTH_DEVICE;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Created on the UI thread with the activity, so every case runs there. Any scan match closes
     * the scanning dialog. The timeout cases clear their pending field and show a failure dialog
     * where relevant. onDestroy nulls the handler, and the scan callbacks check for that.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_BLUETOOTH_DEVICE:
                    BluetoothDevice addDevice = (BluetoothDevice) msg.obj;
                    // The device may have been stored between posting and handling, so it is
                    // checked against tempBleDevices again. BluetoothDevice.equals compares
                    // addresses, so contains() blocks duplicates.
                    for (BleDevice bleDevice : tempBleDevices) {
                        if (addDevice.getAddress().equals(bleDevice.getAddress())) {
                            return;
                        }
                    }
                    if (!mBluetoothDevices.contains(addDevice)) {
                        mBluetoothDevices.add(addDevice);
                        mNotAddedDeviceAdapter.notifyDataSetChanged();
                    }
                    dismissLoadingDialog();
                    break;
                case ADD_BLUETOOTH_DEVICE:
                    int pos = msg.arg1;
                    // The index was taken on the scan thread. tempBleDevices may have shrunk
                    // since, so out-of-range indices are ignored.
                    if(tempBleDevices.size() > pos) {
                        BleDevice childBluetoothDeviceBean = tempBleDevices.get(pos);
                        if (childBluetoothDeviceBean != null) {
                            if (!mBleDevices.contains(childBluetoothDeviceBean)) {
                                mBleDevices.add(childBluetoothDeviceBean);
                                mAddedDeviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    dismissLoadingDialog();
                    break;
                case ADD_GROUP_BLUETOOTH_DEVICE:
                    int groupDevicePos = msg.arg1;
                    if(tempBleDevices.size() > groupDevicePos) {
                        BleDevice groupBluetoothDeviceBean = tempBleDevices.get(groupDevicePos);
                        int bleGroupPos = msg.arg2;
                        if(mBleGroups.size() > bleGroupPos) {
                            List<BleDevice> bleDevices = mBleGroups.get(bleGroupPos).getBleDevices();
                            if (groupBluetoothDeviceBean != null && !bleDevices.contains(groupBluetoothDeviceBean)) {
                                bleDevices.add(groupBluetoothDeviceBean);
                                mDevicesGroupAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    dismissLoadingDialog();
                    break;
                case QUERY_BLUETOOTH_DEVICE:
                    break;
                case QUERY_GROUP_BLUETOOTH_DEVICE:
                    // Replaces the contents of the list the adapter holds, not the list itself,
                    // then expands every group, since group taps never expand them.
                    List<BleGroup> bleGroups = (List<BleGroup>) msg.obj;
                    mBleGroups.clear();
                    mBleGroups.addAll(bleGroups);
                    mDevicesGroupAdapter.notifyDataSetChanged();

                    // 设置所有项展开
                    for (int i = 0; i < mBleGroups.size(); i++) {
                        mNestedExpandaleLv.expandGroup(i);
                    }
                    break;
                case SCAN_BLUETOOTH_DEVICE_COMPLETE:
                    dismissLoadingDialog();
                    break;
                // An add that timed out, or that was failed at once by a disconnect or fail
                // broadcast, clears the pending device and shows the add-failure dialog.
                case MSG_ADD_OVER_TIME:
                    addBluetoothDevice = null;
                    addFialDialog();
                    dismissConnectingDialog();
                    break;
                case MSG_TOCHILD_OVER_TIME:
                    applyBleDevice = null;
                    applyBleDevices.clear();
                    dismissConnectingDialog();
                    toChildMainActivityFialDialog();
                    break;
                case MSG_TOGROUP_OVER_TIME:
                    applyBleGroup = null;
                    applyBleDevices.clear();
                    toGroupMainActivityFialDialg();
                    dismissConnectingDialog();
                    break;
                case MSG_CLOSE_DEVICE:
                    dismissConnectingDialog();
                    closeBleDevice = null;
                    break;
                case MSG_CLOSE_GROUPDEVICE:
                    // Even when members never got services, each member is toggled by its isOpen
                    // flag. Writes to unconnected members go through writeDataMode like any other.
                    dismissConnectingDialog();
                    if (closeBleGroup != null) {
                        final List<BleDevice> bleDevices = closeBleGroup.getBleDevices();
                        for (BleDevice bleDevice : bleDevices) {
                            if (bleDevice.getIsOpen()) {
                                closeLight(bleDevice);
                                bleDevice.setIsOpen(false);
                            } else {
                                openLight(bleDevice);
                                bleDevice.setIsOpen(true);
                            }
                        }
                        mDevicesGroupAdapter.notifyDataSetChanged();

                        closeBleGroup = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i("onStart");
    }

    @Override
    protected void onResume() {
        // Clearing applyBleDevices on every return to this screen stops exitMainActivity from
        // reacting to devices of a detail screen that has already closed.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        applyBleDevices.clear();
        super.onResume();
        LogUtils.i("onResume");
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        super.onPause();
        LogUtils.i("onPause");
    }

    /**
     * 写入模式
     */
    public void writeDataMode(BleDevice bleDevice, int mode) {
        byte[] data = new byte[1];
        data[0] = (byte) mode;
        if (mIBluetoothService != null) {
            mIBluetoothService.writeData(bleDevice, Global.UUID_E0, Global.UUID_YTPE, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        dismissLoadingDialog();
        if (mConnectionStateBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mConnectionStateBroadcastReceiver);
        }

        if (mBlueEnableBroadcastReceiver != null) {
            unregisterReceiver(mBlueEnableBroadcastReceiver);
        }

        if (mIBluetoothService != null) {
            mIBluetoothService.disconnectAllDevice();
        }

        if (mBleManager != null) {
            mBleManager.stopDevice(mListScanCallback);
        }

        if (mIsNeedsPermission) {
            unbindService(mServiceConnection);
            Intent intent = new Intent(this, BluetoothService.class);
            stopService(intent);
        }

        if (mHandler != null) {
            // 清除消息队列中的消息
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeMessages(QUERY_GROUP_BLUETOOTH_DEVICE);
            mHandler.removeMessages(QUERY_BLUETOOTH_DEVICE);
            mHandler.removeMessages(SCAN_BLUETOOTH_DEVICE);
            mHandler = null;
        }
    }

    /**
     * 判断设备是否满足要求
     */
    private void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.isblesupported_tip, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * 请求打开手机蓝牙
     */
    private void showBLEDialog() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, ENABLE_BT_REQ);
    }

    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * 返回二次确定退出
     */
    public void exit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Utils.showToast(BluetoothLEDListActivity.this, R.string.exit_tip);
            mExitTime = System.currentTimeMillis();
        } else {
            applyBleDevice = null;
            applyBleGroup = null;
            applyAdress = "";
            applyGroupId = -1l;
            applyBleDevices.clear();
            closeBleDevice = null;
            closeBleGroup = null;
            finish();
        }
    }

    /**
     * Removing any queued message with the same id first means a repeated request restarts its 20
     * s window instead of stacking several timeouts.
     */
    private void sendMsg(int messageId , long delayMillis) {
        mHandler.removeMessages(messageId);
        mHandler.sendEmptyMessageDelayed(messageId, delayMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case 102:
                switch (requestCode) {
                    case 101:
                        tempApplyBleDevice.setIsOpen(false);
                        mAddedDeviceAdapter.notifyDataSetChanged();
                        mDevicesGroupAdapter.notifyDataSetChanged();
                        break;
                    case 103:
                        List<BleDevice> bleDevices = tempApplyBleGroup.getBleDevices();
                        for (BleDevice bleDevice : bleDevices) {
                            bleDevice.setIsOpen(false);
                        }
                        mDevicesGroupAdapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

    /**
     * Failure dialog for an add attempt, shown by MSG_ADD_OVER_TIME.
     */
    private void addFialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
        builder.setTitle(R.string.add_fail);
        builder.setMessage(R.string.connect_failure_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Failure dialog for opening a single device, shown by MSG_TOCHILD_OVER_TIME.
     */
    private void toChildMainActivityFialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
        builder.setTitle(R.string.connect_failure);
        builder.setMessage(R.string.connect_failure_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Failure dialog for opening a group, shown by MSG_TOGROUP_OVER_TIME. It has the same text as
     * the single-device dialog.
     */
    private void toGroupMainActivityFialDialg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
        builder.setTitle(R.string.connect_failure);
        builder.setMessage(R.string.connect_failure_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shown when the target group already holds four devices.
     */
    private void addGroupaTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
        builder.setTitle(R.string.add_fail);
        builder.setMessage(R.string.add_group_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shown when refresh is pressed without permission, and when the permission is denied or
     * permanently refused.
     */
    private void bluetoothPermissionTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothLEDListActivity.this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.bluetooth_permission_tip);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * True only after doNeedsPermission has run, which also bound the service. It gates refresh
     * and the unbind in onDestroy.
     */
    private boolean mIsNeedsPermission = false;
    /**
     * Package-private, so the generated BluetoothLEDListActivityPermissionsDispatcher can call it
     * once ACCESS_COARSE_LOCATION is granted.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    void doNeedsPermission() {
        LogUtils.i("doNeedsPermission");
        mIsNeedsPermission = true;
        initConnectionService();
    }

    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    void doOnShowRationale(PermissionRequest request) {
        LogUtils.i("doOnShowRationale");
        mIsNeedsPermission = false;
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    void doOnPermissionDenied() {
        LogUtils.i("doOnPermissionDenied");
        mIsNeedsPermission = false;
        bluetoothPermissionTip();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
    void doOnNeverAskAgain() {
        LogUtils.i("doOnNeverAskAgain");
        mIsNeedsPermission = false;
        bluetoothPermissionTip();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BluetoothLEDListActivityPermissionsDispatcher.onRequestPermissionsResult(BluetoothLEDListActivity.this, requestCode, grantResults);
    }
}
