package com.ralvavio.easylight;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.support.v7.widget.RecyclerView;

import com.ralvavio.easylight.activity.BluetoothLEDListActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.service.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part around the app under Robolectric: creates BluetoothService for the
 * activities' bindService calls, switches the phone's Bluetooth on and answers the location
 * permission dialog as the user would.
 */
public final class Harness {

    private Harness() {
    }

    public static BluetoothService startService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(new Intent()));
        return service;
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Opens the launcher screen on a phone with Bluetooth LE and grants the location permission
     * it asks for.
     */
    public static BluetoothLEDListActivity openList() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        startService();
        ActivityController<BluetoothLEDListActivity> controller =
                Robolectric.buildActivity(BluetoothLEDListActivity.class).setup();
        BluetoothLEDListActivity activity = controller.get();
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(0, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        return activity;
    }

    /** Lets the stand-in lights answer the running scan and ends its 5 s period. */
    public static void scan() {
        LedLight.advertiseAll();
        idle();
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Stores a light as the user's (ungrouped) light, as adding it does. */
    public static LedLight storedLight(String name, String address) {
        DaoUtils.getBleDeviceManagerInstance().insertObject(new BleDevice(null, name, address, 1));
        return LedLight.add(name, address);
    }

    /**
     * Opens the control screen for one stored light the way a user does: the list screen scans,
     * the user taps the light's row, the app connects and starts MainActivity.
     */
    public static MainActivity openControl(LedLight light) {
        bluetoothOn();
        BluetoothLEDListActivity list = openList();
        scan();
        RecyclerView added = (RecyclerView) list.findViewById(R.id.added_bluetooth_rv);
        layout(list);
        added.getChildAt(0).performClick();
        idle();
        later(1000);
        idle();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lays the activity's views out on a phone-sized screen, so list rows exist. */
    public static void layout(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
