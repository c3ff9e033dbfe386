/*
 * Robolectric tests that drive the device-list screen from the user's side and check the results
 * in the light's written bytes, the database and the started activities. Each test follows the
 * same order: store rows through DaoUtils, register LedLight lights, switch Bluetooth on, open the
 * list and scan through Harness, then lay the window out. Views are touched only after this,
 * because list rows exist only once the window is laid out. After each tap, Harness.idle or
 * Harness.later runs the work the app posted to the main looper, and only then is anything
 * asserted.
 */
package com.ralvavio.easylight;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavio.easylight.activity.BluetoothLEDListActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleGroup;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.fragment.dialog.AddDeviceDialogFragment;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;
import com.ralvavio.easylight.service.IBluetoothService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The device-list screen's jobs, through BluetoothService to the stand-in lights. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class DeviceListTest {

    /**
     * One group id serves as both the BleGroup's id and each BleDevice's group id, so lights
     * stored by storedInGroup are members of the group made by storeGroup.
     */
    private static final long GROUP = 42L;

    /** A new light is added from "not added", named, then switched from its row. */
    @Test
    public void addLightNameItAndSwitchItFromItsRow() {
        // The light is only registered, not stored, so the first scan can find it only as a device
        // that has not been added yet.
        LedLight light = LedLight.add("LED A", "C0:00:00:00:00:0A");
        Harness.bluetoothOn();
        BluetoothLEDListActivity list = Harness.openList();
        Harness.scan();
        RecyclerView notAdded = (RecyclerView) list.findViewById(R.id.not_added_bluetooth_rv);
        Harness.layout(list);
        // The row reads as its label, name and address, each with a leading space from texts.
        assertEquals(" New device LED A C0:00:00:00:00:0A", texts(notAdded.getChildAt(0)));

        // Tapping a not-added row stores the light and moves it out of this list. The idle call
        // lets that posted work finish before the empty adapter and the stored row are checked.
        notAdded.getChildAt(0).performClick();
        Harness.idle();
        assertEquals(0, notAdded.getAdapter().getItemCount());
        BleDevice stored = DaoUtils.getBleDeviceManagerInstance().queryByAddress(light.getAddress());
        assertEquals("LED A", stored.getName());
        // A freshly added light gets group id 1, the same value Harness.storedLight uses for an
        // ungrouped light.
        assertEquals(1L, stored.getGroupId());

        // Adding the light leaves AddDeviceDialogFragment on screen, with the light's advertised
        // name already filled in.
        DialogFragment rename = (DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag(AddDeviceDialogFragment.TAG);
        EditText name = (EditText) rename.getDialog().findViewById(R.id.name_edit);
        assertEquals("LED A", name.getText().toString());
        // A name made only of blanks is refused with a toast. The dialog stays open, which is why
        // the same confirm button can be tapped again below.
        name.setText("  ");
        rename.getDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals("Please enter a device name", ShadowToast.getTextOfLatestToast());
        name.setText("Desk");
        rename.getDialog().findViewById(R.id.confirm_btn).performClick();
        Harness.idle();
        // Clearing the session drops cached entities, so the query below reads the saved name from
        // the database.
        DaoManager.getInstance(list).getDaoSession().clear();
        assertEquals("Desk", DaoUtils.getBleDeviceManagerInstance().queryByAddress(light.getAddress()).getName());

        RecyclerView added = (RecyclerView) list.findViewById(R.id.added_bluetooth_rv);
        Harness.layout(list);
        // The replace removes the power button's " On/Off" label, so only the name and address are
        // compared.
        assertEquals(" Desk C0:00:00:00:00:0A", texts(added.getChildAt(0)).replace(" On/Off", ""));
        View power = added.getChildAt(0).findViewById(R.id.onoroff_ib);
        // Two taps on one light toggle it: the first writes mode 09 (on), the second 08 (off),
        // giving "[09, 08]".
        power.performClick();
        Harness.idle();
        power.performClick();
        Harness.idle();
        assertEquals("[09, 08]", modes(light));
        assertEquals(false, light.isOn());
    }

    /** Stored groups show on opening; each scan sorts the lights in range into three lists. */
    @Test
    public void openShowsStoredGroupsAndRefreshSortsLightsIntoTheThreeLists() {
        // Kitchen holds one stored light, LED G, and LED U is stored ungrouped. Both are in range
        // at the first scan, so the not-added list starts empty.
        storeGroup("Kitchen");
        Harness.storedLight("LED U", "C0:00:00:00:00:01");
        storedInGroup("LED G", "C0:00:00:00:00:02");
        Harness.bluetoothOn();
        BluetoothLEDListActivity list = Harness.openList();
        Harness.scan();
        ViewGroup groups = (ViewGroup) list.findViewById(R.id.nested_expandale_lv);
        RecyclerView added = (RecyclerView) list.findViewById(R.id.added_bluetooth_rv);
        RecyclerView notAdded = (RecyclerView) list.findViewById(R.id.not_added_bluetooth_rv);
        Harness.layout(list);
        // A group row shows its name and member count. Its On and Off labels are stripped before
        // comparing.
        assertEquals(" Kitchen 1 devices", texts(groups.getChildAt(0)).replace(" On Off", ""));
        assertEquals(0, notAdded.getAdapter().getItemCount());

        // A light that appears after the first scan shows up only after the refresh button starts
        // a new scan.
        LedLight.add("LED N", "C0:00:00:00:00:03");
        list.findViewById(R.id.refresh_ibtn).performClick();
        Harness.scan();
        Harness.layout(list);
        assertEquals(" New device LED N C0:00:00:00:00:03", texts(notAdded.getChildAt(0)));
        assertEquals(1, added.getAdapter().getItemCount());
        assertEquals(" LED U C0:00:00:00:00:01 On/Off", texts(added.getChildAt(0)));
        // Child 0 of the nested list is the group row and child 1 is its member, so members are
        // listed right under their group.
        assertEquals(" LED G C0:00:00:00:00:02 On/Off", texts(groups.getChildAt(1)));
    }

    /** A light row opens its control screen (101), a group row the group's (103). */
    @Test
    public void lightAndGroupRowsOpenTheControlScreen() {
        // A tap on a light row starts MainActivity as soon as the looper is idle. A tap on a group
        // row starts it only after a delay, so the clock is moved on before that intent is looked
        // for.
        storeGroup("Kitchen");
        Harness.storedLight("LED U", "C0:00:00:00:00:01");
        storedInGroup("LED G", "C0:00:00:00:00:02");
        Harness.bluetoothOn();
        BluetoothLEDListActivity list = Harness.openList();
        Harness.scan();
        Harness.layout(list);
        ShadowActivity shadow = shadowOf(list);

        ((RecyclerView) list.findViewById(R.id.added_bluetooth_rv)).getChildAt(0).performClick();
        Harness.idle();
        ShadowActivity.IntentForResult light = shadow.getNextStartedActivityForResult();
        assertEquals(101, light.requestCode);
        assertEquals(MainActivity.class.getName(), light.intent.getComponent().getClassName());
        assertEquals("LED U", light.intent.getStringExtra("key_title_name"));

        ((ViewGroup) list.findViewById(R.id.nested_expandale_lv)).getChildAt(0).performClick();
        // Advancing the main looper by 1000 ms is enough for the group row's deferred start to
        // run.
        Harness.later(1000);
        Harness.idle();
        ShadowActivity.IntentForResult group = shadow.getNextStartedActivityForResult();
        assertNotNull(group);
        assertEquals(103, group.requestCode);
        assertEquals("Kitchen", group.intent.getStringExtra("key_title_name"));
    }

    /** Group off/on, a member's power button, then all off and all on. */
    @Test
    public void groupMemberAndAllSwitchesReachEveryLight() {
        // Each light records every mode write in order, so the strings below build up across the
        // steps: 08 is off and 09 is on.
        storeGroup("Kitchen");
        LedLight one = storedInGroup("LED G1", "C0:00:00:00:00:01");
        LedLight two = storedInGroup("LED G2", "C0:00:00:00:00:02");
        Harness.bluetoothOn();
        BluetoothLEDListActivity list = Harness.openList();
        Harness.scan();
        ViewGroup groups = (ViewGroup) list.findViewById(R.id.nested_expandale_lv);
        Harness.layout(list);

        // Off on the group row writes 08 to both members, and on then writes 09 to both.
        groups.getChildAt(0).findViewById(R.id.off_tv).performClick();
        Harness.idle();
        assertEquals("[08] [08]", modes(one) + " " + modes(two));
        // The rows are laid out again before each lookup, so getChildAt sees the rows as they are
        // after the last change.
        Harness.layout(list);
        groups.getChildAt(0).findViewById(R.id.on_tv).performClick();
        Harness.idle();
        assertEquals("[08, 09] [08, 09]", modes(one) + " " + modes(two));
        Harness.layout(list);
        // Child 1 is the first member, LED G1. Its own power button writes only to that light: 08,
        // because the group had just been switched on.
        groups.getChildAt(1).findViewById(R.id.onoroff_ib).performClick();
        Harness.idle();
        assertEquals("[08, 09, 08] [08, 09]", modes(one) + " " + modes(two));

        // All-on and all-off tapped back to back: only all-on takes effect, appending 09 to each
        // light. G1 ends "..., 08, 09" and G2 "..., 09, 09".
        list.findViewById(R.id.all_open_tv).performClick();
        list.findViewById(R.id.all_close_tv).performClick();
        Harness.idle();
        assertEquals("[08, 09, 08, 09] [08, 09, 09]", modes(one) + " " + modes(two));
        // After 600 ms of main-looper time the same all-off tap is accepted and writes 08 to both
        // lights, leaving both off.
        Harness.later(600);
        list.findViewById(R.id.all_close_tv).performClick();
        Harness.idle();
        assertEquals("[08, 09, 08, 09, 08] [08, 09, 09, 08]", modes(one) + " " + modes(two));
        assertEquals(false, one.isOn() || two.isOn());
    }

    /** A link turns the light's notifications on; a link that drops leaves the service. */
    @Test
    public void aLinkEnablesNotificationsAndADroppedLinkIsLetGo() {
        // The service is bound directly, without the list screen, and asked to connect to one
        // light.
        LedLight light = LedLight.add("LED A", "C0:00:00:00:00:0A");
        Harness.bluetoothOn();
        IBluetoothService service = (IBluetoothService) Harness.startService().onBind(new Intent());
        service.connectDevice(light.getAddress());
        Harness.idle();
        // The first write to the client configuration descriptor is [1, 0], the standard value
        // that enables notifications. Nothing is written to the user description.
        assertEquals("[1, 0]", Arrays.toString(light.writes(LedLight.CLIENT_CONFIG).get(0)));
        assertEquals(0, light.writes(LedLight.USER_DESCRIPTION).size());
        assertEquals(1, service.getConnectedDeviceSize());

        // The light goes out of range: the stack reports the link lost (status 8, timeout).
        BluetoothGatt gatt = service.getGattMap().get(light.getAddress());
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback()
                .onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        // No idle is needed, because handling the disconnect callback itself removes the link from
        // the service's count.
        assertEquals(0, service.getConnectedDeviceSize());
    }

    /** The list left right after a group row's tap: the deferred connect and its timeout die with it. */
    @Test
    public void leavingTheListDropsThePendingConnectAndTimeout() {
        // The group row is tapped and the activity destroyed right away, before its deferred
        // connect runs.
        storeGroup("Kitchen");
        storedInGroup("LED G", "C0:00:00:00:00:02");
        Harness.bluetoothOn();
        BluetoothLEDListActivity list = Harness.openList();
        Harness.scan();
        Harness.layout(list);
        ((ViewGroup) list.findViewById(R.id.nested_expandale_lv)).getChildAt(0).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        // The dialog on screen at destroy time is remembered. After 21 s of main-looper time, well
        // past the 1 s deferred start, no newer dialog has appeared.
        Dialog shown = ShadowDialog.getLatestDialog();
        Harness.later(21000);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /**
     * Stores the group under the shared GROUP id.
     */
    private static void storeGroup(String name) {
        DaoUtils.getBleGroupManagerInstance().insertObject(new BleGroup(null, GROUP, name));
    }

    /**
     * Both stores the light's row in GROUP and registers the light, so the first scan finds it as
     * a member.
     */
    private static LedLight storedInGroup(String name, String address) {
        DaoUtils.getBleDeviceManagerInstance().insertObject(new BleDevice(null, name, address, GROUP));
        return LedLight.add(name, address);
    }

    /** The mode bytes (ffe3) the light received, as hex. */
    private static String modes(LedLight light) {
        // Each write to the mode characteristic becomes one hex string, two digits per byte. A
        // one-byte write of 0x09 becomes "09", and the list prints as "[09, 08]".
        List<String> out = new ArrayList<>();
        for (byte[] write : light.writes(LedLight.MODE)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : write) {
                hex.append(String.format("%02x", b));
            }
            out.add(hex.toString());
        }
        return out.toString();
    }

    /** The visible texts of a row, each after a space. */
    private static String texts(View view) {
        // A TextView, Buttons included, contributes its text only while visible. Other leaf views
        // contribute nothing, and groups are walked in child order, depth first.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? " " + ((TextView) view).getText() : "";
        }
        StringBuilder row = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                row.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return row.toString();
    }
}
