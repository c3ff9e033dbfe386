/*
 * Drives the timer list and the timer editor against a LedLight, and checks both what the screens
 * show and the bytes the light kept. setUp stores a light and opens the control screen; openTimers
 * then starts TimerActivity from its clock button, and the editor is started from the intent the
 * list screen leaves behind. preset writes a record into a slot before the list opens, so the
 * screen reads it back from the table. Each helper that acts calls Harness.idle afterwards, and
 * lastSlotWrite returns the newest record sent to the timer-slot characteristic for byte-by-byte
 * comparison.
 */
package com.ralvavio.easylight;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.ralvavio.easylight.activity.EditTimerActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.activity.TimerActivity;
import com.ralvavio.easylight.bean.RepeatTime;
import com.ralvavio.easylight.fragment.dialog.ModelDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RepeatDialogFragment;
import com.ralvavio.easylight.fragment.dialog.SettingTimeDialogFragment;
import com.ralvavio.easylight.fragment.dialog.TimerActionDialogFragment;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Timer screen and timer editor against the stand-in light. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class TimerTest {
    private LedLight light;
    private MainActivity main;
    /**
     * Kept so leavingTimersResumesTheMic can destroy the timer screen and bring the control screen
     * back.
     */
    private ActivityController<TimerActivity> timers;

    @Before
    public void setUp() {
        // Each test starts from a new light with every slot free; LedLight clears its lights when
        // the default adapter changes.
        light = Harness.storedLight("LED Light 1", "C0:00:00:00:00:01");
        main = Harness.openControl(light);
    }

    @Test
    public void openingSetsClockReadsTableAndResendsClock() throws Exception {
        TimerActivity ta = openTimers();
        Calendar shown = Calendar.getInstance();
        shown.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(ta, R.id.cur_time_tv)));
        // Opening the screen writes the clock it shows, so the parsed label, converted by clock,
        // must equal the light's last clock write.
        assertArrayEquals(clock(shown), light.clock());
        // With an empty table the list holds one placeholder row rather than none, and adding
        // stays enabled.
        assertEquals(ta.getString(R.string.you_no_add_timer), text(row(ta, 0), R.id.tv));
        assertTrue(ta.findViewById(R.id.add_timer_tv).isEnabled());

        // A read of another length than 60 leaves the list as it is.
        Intent read = new Intent("action_com.ralvavio.easylight.service.BluetoothService_raed_data");
        broadcast(read.putExtra("key_read_data", new byte[10]));
        assertEquals(1, rows(ta).getChildCount());
        assertEquals(ta.getString(R.string.you_no_add_timer), text(row(ta, 0), R.id.tv));

        // The set-time row sends the clock of the tap, not the one of the opening.
        Thread.sleep(1100);
        // The sleep of over a second makes this clock differ from the opening's; the write may
        // land in the same second as this reading or in the next one, so either value is accepted.
        byte[] tap = clock(Calendar.getInstance());
        click(ta, R.id.setting_time_ll);
        assertEquals(2, light.writes(LedLight.CLOCK).size());
        byte[] sent = light.clock();
        assertTrue(Arrays.equals(tap, sent) || Arrays.equals(clock(Calendar.getInstance()), sent));
    }

    @Test
    public void addsColourTimerThenFunctionTimer() {
        TimerActivity ta = openTimers();
        click(row(ta, 0), R.id.ll);
        EditTimerActivity edit = editor(ta);
        click(edit, R.id.time_ll);
        View time = dialog(edit, SettingTimeDialogFragment.TAG);
        spin((WheelView) time.findViewById(R.id.hh_wv), 7);
        spin((WheelView) time.findViewById(R.id.mm_wv), 30);
        click(time, R.id.confirm_btn);
        assertEquals("07:30", text(edit, R.id.select_time_tv));
        click(edit, R.id.repeat_ll);
        View repeat = dialog(edit, RepeatDialogFragment.TAG);
        click(repeat, R.id.repeat_cb0);
        click(repeat, R.id.repeat_cb2);
        click(repeat, R.id.confirm_btn);
        click(edit, R.id.on_off_sb);
        click(edit, R.id.mode_ll);
        View model = dialog(edit, ModelDialogFragment.TAG);
        ((SeekBar) model.findViewById(R.id.brightness_seekbar)).setProgress(50);
        ((SeekBar) model.findViewById(R.id.ww_brightness_seekbar)).setProgress(40);
        click(model, R.id.confirm_btn);
        click(edit, R.id.save_tv);
        // Slot 0, action 1, 07:30, then 0x85: the on bit 0x80 from the switch plus repeat bits 0
        // and 2 from the two ticked boxes. Mode 0 is colour, and the three 128s and the 102 fit
        // brightness 50 and warm white 40 on a 0–255 scale (255 × 40 / 100 = 102).
        assertArrayEquals(new byte[]{0, 1, 7, 30, (byte) 0x85, 0, (byte) 128, (byte) 128, (byte) 128, 102}, lastSlotWrite());
        assertTrue(edit.isFinishing());
        assertEquals("07:30", text(row(ta, 0), R.id.time_tv));
        assertEquals(ta.getString(R.string.on), text(row(ta, 0), R.id.on_or_off_tv));

        click(ta, R.id.add_timer_tv);
        edit = editor(ta);
        click(edit, R.id.on_off_sb);
        click(edit, R.id.mode_ll);
        model = dialog(edit, ModelDialogFragment.TAG);
        click(model, R.id.func_rb);
        spin((WheelView) model.findViewById(R.id.func_wv), 3);
        ((SeekBar) model.findViewById(R.id.velocity_seekbar)).setProgress(80);
        click(model, R.id.confirm_btn);
        // No time is picked for this timer, so the expected hour and minute are read back from the
        // editor's label.
        String[] hhmm = text(edit, R.id.select_time_tv).split(":");
        click(edit, R.id.save_tv);
        // Eight bytes only: slot 1 (slot 0 is taken), action 1, the time, 0x80 for on with no
        // repeat days, mode 2 for a function, function 3 and velocity 80; LedLight pads the slot
        // to ten bytes with zeros.
        assertArrayEquals(new byte[]{1, 1, Byte.parseByte(hhmm[0]), Byte.parseByte(hhmm[1]), (byte) 0x80, 2, 3, 80},
                lastSlotWrite());
        assertEquals(2, rows(ta).getChildCount());
        assertEquals(ta.getResources().getStringArray(R.array.colorful_gradient)[3], text(row(ta, 1), R.id.mode_tv));
    }

    @Test
    public void editsTimerAndBackLeavesItUnchanged() {
        // Slot 3 holds an on colour timer at 06:05 repeating on day bit 0, with colour bytes 10,
        // 20, 30 and 40.
        preset(3, 1, 6, 5, 0x81, 0, 10, 20, 30, 40);
        TimerActivity ta = openTimers();
        assertEquals("06:05", text(row(ta, 0), R.id.time_tv));
        click(row(ta, 0), R.id.ll);
        click(dialog(ta, TimerActionDialogFragment.TAG), R.id.edit_btn);
        Intent intent = shadowOf(ta).getNextStartedActivity();
        // Counted before the editor opens, so the back press can be shown to write nothing.
        int written = light.writes(LedLight.TIMER_SLOT).size();

        EditTimerActivity edit = Robolectric.buildActivity(EditTimerActivity.class, intent).setup().get();
        click(edit, R.id.back_ibtn);
        assertTrue(edit.isFinishing());
        assertEquals(written, light.writes(LedLight.TIMER_SLOT).size());

        edit = Robolectric.buildActivity(EditTimerActivity.class, intent).setup().get();
        click(edit, R.id.on_off_sb);
        assertEquals(View.GONE, edit.findViewById(R.id.mode_ll).getVisibility());
        click(edit, R.id.save_tv);
        // Switching off clears only the 0x80 bit of byte 4 (0x81 becomes 0x01); the time, repeat
        // and colour bytes are written back unchanged.
        assertArrayEquals(new byte[]{3, 1, 6, 5, 0x01, 0, 10, 20, 30, 40}, lastSlotWrite());
        assertEquals(1, rows(ta).getChildCount());
        assertEquals(ta.getString(R.string.off), text(row(ta, 0), R.id.on_or_off_tv));
    }

    /** The repeat dialog may hand back copies (its arguments after a restore): their days are saved. */
    @Test
    public void repeatDaysHandedBackAsNewListAreSaved() {
        preset(3, 1, 6, 5, 0x81, 0, 10, 20, 30, 40);
        TimerActivity ta = openTimers();
        click(row(ta, 0), R.id.ll);
        click(dialog(ta, TimerActionDialogFragment.TAG), R.id.edit_btn);
        EditTimerActivity edit = editor(ta);
        List<RepeatTime> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(new RepeatTime());
            days.get(i).setRepeat(i == 1);
        }
        edit.onSelectedRepeatDay(days);
        click(edit, R.id.save_tv);
        // 0x82 is the on bit plus bit 1 for the one repeating day, so the handed-back list
        // replaced the stored day bit 0.
        assertEquals((byte) 0x82, lastSlotWrite()[4]);
    }

    @Test
    public void stopsAndStartsFunctionTimerKeepingItsVelocity() {
        // An eight-byte function timer in slot 1: on at 08:15 with repeat bit 1, function 4,
        // velocity 90.
        preset(1, 1, 8, 15, 0x82, 2, 4, 90);
        TimerActivity ta = openTimers();
        click(row(ta, 0), R.id.ll);
        View menu = dialog(ta, TimerActionDialogFragment.TAG);
        assertEquals(ta.getString(R.string.dialog_timer_stop), text(menu, R.id.stop_btn));
        click(menu, R.id.stop_btn);
        // Stop writes action 0 and keeps every other byte, velocity 90 included.
        assertArrayEquals(new byte[]{1, 0, 8, 15, (byte) 0x82, 2, 4, 90}, lastSlotWrite());

        click(row(ta, 0), R.id.ll);
        menu = dialog(ta, TimerActionDialogFragment.TAG);
        assertEquals(ta.getString(R.string.dialog_timer_start), text(menu, R.id.stop_btn));
        click(menu, R.id.stop_btn);
        assertArrayEquals(new byte[]{1, 1, 8, 15, (byte) 0x82, 2, 4, 90}, lastSlotWrite());
    }

    @Test
    public void deletingFreesTheSlot() {
        preset(2, 1, 21, 0, 0x80, 0, 255, 0, 0, 0);
        TimerActivity ta = openTimers();
        click(row(ta, 0), R.id.ll);
        click(dialog(ta, TimerActionDialogFragment.TAG), R.id.del_btn);
        // Deleting writes the record with action 2, LedLight.FREE.
        assertArrayEquals(new byte[]{2, 2, 21, 0, (byte) 0x80, 0, (byte) 255, 0, 0, 0}, lastSlotWrite());
        // Byte 21 of the table is slot 2's action byte: 2 × 10 + 1.
        assertEquals(LedLight.FREE, light.timers()[21]);
        assertEquals(ta.getString(R.string.you_no_add_timer), text(row(ta, 0), R.id.tv));
    }

    @Test
    public void leavingTimersResumesTheMic() {
        // Recording needs this permission; selecting tab 5 then creates Elight.log in external
        // storage, whose presence the test takes as the sign that the mic is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(5).select();
        Harness.idle();
        File recording = new File(Environment.getExternalStorageDirectory(), "Elight.log");
        assertTrue(recording.exists());
        TimerActivity ta = openTimers();
        assertFalse(recording.exists());

        click(ta, R.id.back_ibtn);
        // The timer screen finishes with result code 102, and destroying it lets the control
        // screen resume and record again.
        assertEquals(102, shadowOf(ta).getResultCode());
        timers.destroy();
        Harness.idle();
        assertTrue(recording.exists());
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(0).select();
        Harness.idle();
    }

    private TimerActivity openTimers() {
        main.findViewById(R.id.clock_ibtn).performClick();
        // getNextStartedActivity removes the intent it returns, so each open consumes the request
        // made by this click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        timers = Robolectric.buildActivity(TimerActivity.class, intent).setup();
        Harness.idle();
        return timers.get();
    }

    private static EditTimerActivity editor(TimerActivity ta) {
        Harness.idle();
        Intent intent = shadowOf(ta).getNextStartedActivity();
        return Robolectric.buildActivity(EditTimerActivity.class, intent).setup().get();
    }

    /** Writes a record to a slot of the light through the service, as the timer screens do. */
    private static void preset(int... record) {
        // Each int is cast to a byte, so values above 127 such as 0x81 or 255 keep their low eight
        // bits.
        byte[] data = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            data[i] = (byte) record[i];
        }
        // The service and characteristic go as UUID strings, with the record under key_send_data;
        // the write lands before openTimers, so the screen reads it in the table.
        Intent intent = new Intent("action_com.ralvavio.easylight.activity.TimerActivity_write_data");
        intent.putExtra("key_group_uuid_service", LedLight.SERVICE_E0.toString());
        intent.putExtra("key_child_uuid_service", LedLight.TIMER_SLOT.toString());
        broadcast(intent.putExtra("key_send_data", data));
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        Harness.idle();
    }

    private byte[] lastSlotWrite() {
        List<byte[]> writes = light.writes(LedLight.TIMER_SLOT);
        return writes.get(writes.size() - 1);
    }

    private static byte[] clock(Calendar c) {
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday (2) to 0 and Sunday
        // (1) to 6.
        return new byte[]{(byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static RecyclerView rows(TimerActivity ta) {
        // Idle and layout come first because a RecyclerView makes no child rows until laid out;
        // row indexes children, which match positions only while no row is scrolled off.
        Harness.idle();
        Harness.layout(ta);
        return (RecyclerView) ta.findViewById(R.id.timer_list_rv);
    }

    private static View row(TimerActivity ta, int position) {
        return rows(ta).getChildAt(position);
    }

    private static View dialog(FragmentActivity activity, String tag) {
        Harness.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void click(Object parent, int id) {
        // An activity is searched through its decor view; dialog contents live in their own
        // window, so callers pass the dialog's view instead.
        View root = parent instanceof FragmentActivity ? ((FragmentActivity) parent).getWindow().getDecorView() : (View) parent;
        root.findViewById(id).performClick();
        Harness.idle();
    }

    private static String text(Object parent, int id) {
        View root = parent instanceof FragmentActivity ? ((FragmentActivity) parent).getWindow().getDecorView() : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags the wheel by whole rows until target is in the middle, then lifts the finger. */
    private static void spin(WheelView wheel, int target) {
        float row = 2.2f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                wheel.getResources().getDisplayMetrics());
        // Moving the finger up (negative dy) goes to later rows: from item 0 to target 7 the drag
        // is 7 rows upward.
        float dy = -(target - wheel.getCurrentItem()) * row;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500 + dy, 0));
    }
}
