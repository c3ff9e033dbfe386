package com.ralvavio.easylight.base;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.service.BluetoothService;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.dialog.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the screens opened from the device list. Subclasses register the connection-state
 * receiver themselves; the base never registers it on its own, so no event arrives twice.
 */
public class BaseActivity extends AppCompatActivity {

    /** Names new DIY modes: "DIY mode" + this, hence the leading space. */
    protected SimpleDateFormat mSdformat = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private LoadingDialog mLoadingDialog;

    /**
     * Only tells the user which light dropped. The list screen, which stays registered below,
     * decides whether the open screen has to close (it does so when no light of the set is left).
     */
    private BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra("key_device_address");
            if (device == null) {
                return;
            }
            String name = lightName(device);
            if (BluetoothService.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
                Utils.showToast(BaseActivity.this, getString(R.string.light_disconnected, name));
            } else if (BluetoothService.ACTION_GATT_CONNECTED_FAIL.equals(intent.getAction())) {
                Utils.showToast(BaseActivity.this, getString(R.string.light_connect_fail, name));
            }
        }
    };

    /** The name the user gave the light, else its Bluetooth name, else its address. */
    private String lightName(BluetoothDevice device) {
        BleDevice bleDevice = DaoUtils.getBleDeviceManagerInstance().queryByAddress(device.getAddress());
        if (bleDevice != null && !TextUtils.isEmpty(bleDevice.getName())) {
            return bleDevice.getName();
        }
        return TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName();
    }

    protected void registerConnectionStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothService.ACTION_GATT_CONNECTED_FAIL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionStateReceiver, filter);
    }

    protected void unregisterConnectionStateReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionStateReceiver);
    }

    protected void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.show();
        mLoadingDialog.setTipMsg(getString(R.string.loading));
    }

    /** Safe when nothing shows, e.g. a timeout arriving after the data already dismissed it. */
    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog left up would leak the window.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
