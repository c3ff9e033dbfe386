/*
 * Robolectric tests of the device list's long-press menus, groups and screen actions, each run
 * from the user's taps through to the stored rows and the views on screen. Tests store groups and
 * lights through DaoUtils before opening the list. Rows are found by their shown name after laying
 * the window out. Dialog fragments are reached by tag once the main looper is idle. restart clears
 * the DAO session so the checks read the database, not cached entities. Update-check tests point
 * RequestUpdate at a local UpdateServer through a system property and wait for its request thread
 * before reading the alert dialogs.
 */
package com.ralvavio.easylight;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavio.easylight.activity.AboutActivity;
import com.ralvavio.easylight.activity.BluetoothLEDListActivity;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.bean.BleGroup;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.fragment.dialog.AddGroupDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleChildActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleDeviceActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleDeviceGroupDialogFragment;
import com.ralvavio.easylight.fragment.dialog.BleGroupActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RenameDeviceDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RenameGroupDialogFragment;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;
import com.ralvavio.easylight.host.UpdateServer;
import com.ralvavio.easylight.updateapp.RequestUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list's groups, the menus of its lights, help, update check, Bluetooth switch and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class GroupsTest {
    /**
     * Group ids used only here; any two distinct values other than 1 would do. Group id 1 marks a
     * light as ungrouped in these tests.
     */
    private static final long KITCHEN = 1000L;
    private static final long HALL = 2000L;
    private static final String A1 = "C0:00:00:00:00:01";
    private static final String A2 = "C0:00:00:00:00:02";
    private static final int GROUPS = R.id.nested_expandale_lv;
    private static final int ADDED = R.id.added_bluetooth_rv;

    /**
     * LedLight.add is static, so LedLight.reset after every test keeps one test's lights from
     * advertising in the next.
     */
    @After
    public void tearDown() {
        LedLight.reset();
    }

    @Test
    public void addGroupStoresAndShowsIt() {
        // The add-group button opens AddGroupDialogFragment. type fills in the name and confirms
        // it, and get(0) works because no other group was stored.
        BluetoothLEDListActivity a = listWithLights();
        a.findViewById(R.id.add_group_tv).performClick();
        type(a, AddGroupDialogFragment.TAG, "Kitchen");
        restart();
        assertEquals("Kitchen", DaoUtils.getBleGroupManagerInstance().queryAll(BleGroup.class).get(0).getName());
        assertNotNull(row(a, GROUPS, "Kitchen"));
    }

    @Test
    public void renameGroup() {
        group(KITCHEN, "Kitchen");
        BluetoothLEDListActivity a = listWithLights();
        // A long press on a group row opens BleGroupActionDialogFragment. Renaming keeps the group
        // id KITCHEN and changes only its name.
        longPress(a, GROUPS, "Kitchen");
        view(a, BleGroupActionDialogFragment.TAG, R.id.rename_btn).performClick();
        type(a, RenameGroupDialogFragment.TAG, "Hall");
        restart();
        assertEquals("Hall", DaoUtils.getBleGroupManagerInstance().queryByGroupId(KITCHEN).getName());
        assertNotNull(row(a, GROUPS, "Hall"));
    }

    @Test
    public void deleteGroupUngroupsItsLightsForGood() {
        group(KITCHEN, "Kitchen");
        light("LED Light 1", A1, KITCHEN);
        BluetoothLEDListActivity a = listWithLights();
        // Deleting the group moves its light to the added list at once. A second, freshly opened
        // list after restart shows the same, so the change was saved, not only held in memory.
        longPress(a, GROUPS, "Kitchen");
        view(a, BleGroupActionDialogFragment.TAG, R.id.delete_btn).performClick();
        Harness.idle();
        assertNull(row(a, GROUPS, "Kitchen"));
        assertNotNull(row(a, ADDED, "LED Light 1"));

        restart();
        BluetoothLEDListActivity again = listWithLights();
        assertNull(row(again, GROUPS, "Kitchen"));
        assertNotNull(row(again, ADDED, "LED Light 1"));
    }

    @Test
    public void addLightToGroupTakesAtMostFour() {
        // The loop puts three lights in Kitchen, at addresses ending 03, 04 and 05. Adding LED
        // Light 1 makes four. LED Light 2 would be a fifth, so it keeps group id 1, stays in the
        // added list, and an alert shows add_group_tip.
        group(KITCHEN, "Kitchen");
        for (int i = 3; i <= 5; i++) {
            light("LED Light " + i, "C0:00:00:00:00:0" + i, KITCHEN);
        }
        light("LED Light 1", A1, 1);
        light("LED Light 2", A2, 1);
        BluetoothLEDListActivity a = listWithLights();
        addToGroup(a, "LED Light 1", "Kitchen");
        assertEquals(KITCHEN, stored(A1).getGroupId());

        addToGroup(a, "LED Light 2", "Kitchen");
        assertEquals(1, stored(A2).getGroupId());
        assertNotNull(row(a, ADDED, "LED Light 2"));
        assertTrue(messages().contains(a.getString(R.string.add_group_tip)));
    }

    @Test
    public void moveGroupedLightToAnotherGroup() {
        group(KITCHEN, "Kitchen");
        group(HALL, "Hall");
        light("LED Light 1", A1, KITCHEN);
        BluetoothLEDListActivity a = listWithLights();
        // A grouped light is long-pressed in the nested list, which opens the child menu rather
        // than the device menu. Hall goes from zero to one member, shown as "1" plus the devices
        // label.
        longPress(a, GROUPS, "LED Light 1");
        view(a, BleChildActionDialogFragment.TAG, R.id.move_to_btn).performClick();
        pick(a, "Hall");
        assertEquals(HALL, stored(A1).getGroupId());
        assertEquals("1" + a.getString(R.string.devices), text(row(a, GROUPS, "Hall"), R.id.total_v_tv));
    }

    @Test
    public void removeLightFromItsGroup() {
        group(KITCHEN, "Kitchen");
        light("LED Light 1", A1, KITCHEN);
        BluetoothLEDListActivity a = listWithLights();
        longPress(a, GROUPS, "LED Light 1");
        // Removing from the group sets the light's group id back to 1, the ungrouped value, and
        // returns it to the added list.
        view(a, BleChildActionDialogFragment.TAG, R.id.remove_from_group_btn).performClick();
        Harness.idle();
        assertEquals(1, stored(A1).getGroupId());
        assertNotNull(row(a, ADDED, "LED Light 1"));
    }

    @Test
    public void renameLightUngroupedAndGrouped() {
        group(KITCHEN, "Kitchen");
        light("LED Light 1", A1, 1);
        light("LED Light 2", A2, KITCHEN);
        BluetoothLEDListActivity a = listWithLights();
        // Both menus, the device menu for ungrouped lights and the child menu for grouped ones,
        // lead to the same RenameDeviceDialogFragment tag.
        longPress(a, ADDED, "LED Light 1");
        view(a, BleDeviceActionDialogFragment.TAG, R.id.rename_btn).performClick();
        type(a, RenameDeviceDialogFragment.TAG, "Desk");
        longPress(a, GROUPS, "LED Light 2");
        view(a, BleChildActionDialogFragment.TAG, R.id.rename_btn).performClick();
        type(a, RenameDeviceDialogFragment.TAG, "Stove");
        assertEquals("Desk", stored(A1).getName());
        assertEquals("Stove", stored(A2).getName());
        assertNotNull(row(a, ADDED, "Desk"));
        assertNotNull(row(a, GROUPS, "Stove"));
    }

    @Test
    public void removeLightDeletesItsRow() {
        light("LED Light 1", A1, 1);
        BluetoothLEDListActivity a = listWithLights();
        longPress(a, ADDED, "LED Light 1");
        view(a, BleDeviceActionDialogFragment.TAG, R.id.remove_btn).performClick();
        // After the stored row is removed, the light advertises again and the looper runs, so the
        // list can show it among not-added lights.
        LedLight.advertiseAll();
        Harness.idle();
        assertNull(stored(A1));
        assertNull(row(a, ADDED, "LED Light 1"));
        assertNotNull(row(a, R.id.not_added_bluetooth_rv, "LED Light 1"));
    }

    @Test
    public void helpShowsAboutWithTheVersion() {
        BluetoothLEDListActivity a = listWithLights();
        a.findViewById(R.id.help_ibtn).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The About screen is built from the captured intent, and its version text must read the
        // version label followed by " 1.0".
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.version) + " 1.0", text(about.getWindow().getDecorView(), R.id.version_tv));
    }

    @Test
    public void newerVersionOnServerIsAnnounced() throws Exception {
        // With the server offering 2.0, exactly one alert is shown. With 1.0 offered, none is.
        assertEquals("[Version 2.0 of EasyLight is available.]", updateMessages("2.0").toString());
    }

    @Test
    public void sameVersionOnServerShowsNothing() throws Exception {
        assertTrue(updateMessages("1.0").isEmpty());
    }

    @Test
    public void bluetoothSwitchedBackOnRescans() {
        BluetoothLEDListActivity a = listWithLights();
        // The light is registered while Bluetooth is off. Switching Bluetooth on makes the list
        // scan again, and Harness.scan lets the light answer.
        bluetooth(BluetoothAdapter.STATE_OFF);
        LedLight.add("LED Light 1", A1);
        bluetooth(BluetoothAdapter.STATE_ON);
        Harness.scan();
        assertNotNull(row(a, R.id.not_added_bluetooth_rv, "LED Light 1"));
    }

    @Test
    public void backTwiceExits() {
        BluetoothLEDListActivity a = listWithLights();
        // The first back press only shows exit_tip. A second press 1000 ms later still counts as
        // the second press and finishes the activity.
        back(a);
        assertEquals(a.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        Harness.later(1000);
        back(a);
        assertTrue(a.isFinishing());
    }

    private static BluetoothLEDListActivity listWithLights() {
        // Bluetooth is enabled before the list opens, so the activity finds the adapter on when it
        // starts.
        Harness.bluetoothOn();
        BluetoothLEDListActivity a = Harness.openList();
        Harness.scan();
        return a;
    }

    private static void group(long groupId, String name) {
        DaoUtils.getBleGroupManagerInstance().insertObject(new BleGroup(null, groupId, name));
    }

    private static void light(String name, String address, long groupId) {
        // A group id of 1 stores the light ungrouped, and LedLight.add makes it answer scans.
        DaoUtils.getBleDeviceManagerInstance().insertObject(new BleDevice(null, name, address, groupId));
        LedLight.add(name, address);
    }

    /** Drops the rows held in memory, as a new start of the app does, so reads come from the database. */
    private static void restart() {
        DaoManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().clear();
    }

    private static BleDevice stored(String address) {
        // Clearing first makes the query return the database's row, or null once the row has been
        // deleted.
        restart();
        return DaoUtils.getBleDeviceManagerInstance().queryByAddress(address);
    }

    /** The row of a list that shows this name. */
    private static View row(FragmentActivity a, int listId, String name) {
        // Lays the window out first so rows exist. A row matches when its name_tv text ends with
        // the name, and null is returned when no row matches.
        Harness.layout(a);
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameTv = (TextView) list.getChildAt(i).findViewById(R.id.name_tv);
            if (nameTv != null && nameTv.getText().toString().endsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void longPress(FragmentActivity a, int listId, String name) {
        // ll is the view within a row that takes the long click. This fails with a
        // NullPointerException if no row shows the name.
        row(a, listId, name).findViewById(R.id.ll).performLongClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View view(FragmentActivity a, String tag, int id) {
        // The idle call lets the pending fragment transaction commit, so the dialog fragment can
        // be found by its tag.
        Harness.idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(id);
    }

    private static void type(FragmentActivity a, String tag, String name) {
        ((EditText) view(a, tag, R.id.name_edit)).setText(name);
        view(a, tag, R.id.confirm_btn).performClick();
        Harness.idle();
    }

    private static void addToGroup(FragmentActivity a, String light, String group) {
        longPress(a, ADDED, light);
        view(a, BleDeviceActionDialogFragment.TAG, R.id.add_to_group_btn).performClick();
        pick(a, group);
    }

    /** Taps a group in the group picker. */
    private static void pick(FragmentActivity a, String group) {
        // The picker lives in its dialog's own window, which Harness.layout never reaches. Its
        // root is therefore measured at 1080 px wide and at most 1920 px high, then laid out at
        // the measured height so the group rows exist.
        ViewGroup list = (ViewGroup) view(a, BleDeviceGroupDialogFragment.TAG, R.id.group_rv);
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        // Every row whose name equals the group is tapped, and the group names in these tests are
        // unique.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.name_tv).equals(group)) {
                list.getChildAt(i).findViewById(R.id.group_ll).performClick();
            }
        }
        Harness.idle();
    }

    /** The messages of the alert dialogs on screen. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Only dialogs still showing that have an android.R.id.message view, as alert dialogs do,
        // add their text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    /** Opens the list against an update server that offers this version; the dialogs it leads to. */
    private static List<String> updateMessages(String version) throws Exception {
        UpdateServer server = new UpdateServer(version).start();
        // The old property value is kept and put back in finally, and the server stopped, even
        // when the check throws.
        String url = System.getProperty(RequestUpdate.URL_PROPERTY);
        try {
            System.setProperty(RequestUpdate.URL_PROPERTY, server.url());
            listWithLights();
            // Waits at most 250 × 20 ms = 5 s while the request runs off the main thread, then
            // idles so the result reaches the main looper and its dialog.
            for (int i = 0; i < 250 && checking(); i++) {
                Thread.sleep(20);
            }
            Harness.idle();
            return messages();
        } finally {
            System.setProperty(RequestUpdate.URL_PROPERTY, url);
            server.stop();
        }
    }

    /** Whether the update check's request is still under way. */
    private static boolean checking() {
        // Scans every live thread's stack. The prefix match also counts nested classes of
        // RequestUpdate, whose names start with the same text.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(RequestUpdate.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void bluetooth(int state) {
        // The adapter's state is set before the broadcast, so a receiver that reads the adapter
        // sees the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Harness.idle();
    }

    private static void back(FragmentActivity a) {
        // Sends only the key-down event of the back key, then runs whatever it posted.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Harness.idle();
    }
}
