/*
 * Tests the Custom tab of MainActivity and the DIYModeActivity and DIYColorSelectActivity editors,
 * checking the bytes written to the CUSTOM and MODE characteristics and the DIYMode and DIYColor
 * rows stored. seed writes a mode and its 16 colour rows straight through the DAO managers,
 * openCustomTab opens the screen and waits for the list, because the modes load on a worker
 * thread, and await polls a condition while running pending work. Started activities are not
 * launched by Robolectric, so each test builds an editor from the intent it captured. stored and
 * the row checks read the database after clearing the DAO session.
 */
package com.ralvavio.easylight;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.activity.DIYColorSelectActivity;
import com.ralvavio.easylight.activity.DIYModeActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom tab and the DIY editor against the stand-in light. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class CustomModeTest {

    /**
     * Colour write for a mode seeded red, empty, blue: 0x50, a count of 6 colour bytes, then red
     * and blue; the empty slot is left out.
     */
    private static final byte[] RED_BLUE = {0x50, 6, (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF};
    private LedLight light;
    private MainActivity main;
    /**
     * The Custom tab's list, set by openCustomTab and read inside await conditions.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        light = Harness.storedLight("LED Light", "C0:00:00:00:00:0A");
    }

    @Test
    public void customTabWritesItsModeListsStoredModesAndRefusesA21st() {
        // Twenty stored modes; the add button must then refuse a twenty-first.
        for (int i = 0; i < 20; i++) {
            seed(i, "Mode " + i, 65, 30, 0xFFFF0000);
        }
        openCustomTab(20);
        // Selecting the Custom tab writes 4 to MODE.
        assertArrayEquals(new byte[]{4}, last(LedLight.MODE));
        View row = list.getChildAt(0);
        assertEquals("Mode 0", text(row, R.id.name_tv));
        // Gradient 65 is shown as the R.string.tb label, and the speed as the velocity label, a
        // colon and 30.
        assertEquals(main.getString(R.string.tb), text(row, R.id.gradient_mode_tv));
        assertEquals(main.getString(R.string.velocity) + ":30", text(row, R.id.velocity_tv));

        main.findViewById(R.id.add_new_mode).performClick();
        assertEquals(main.getString(R.string.add_custom_tip), ShadowToast.getTextOfLatestToast());
        // No editor was started by the refused add; openCustomTab emptied the queue, so this null
        // comes from the click alone.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void addedModeStartsRedGreenBlueAndSavingStoresItWithSixteenColours() {
        openCustomTab(0);
        main.findViewById(R.id.add_new_mode).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("action_add_diymode", intent.getAction());
        DIYModeActivity editor = Robolectric.buildActivity(DIYModeActivity.class, intent).setup().get();
        // Lets the editor's opening preview reach the light before the first write is read.
        Harness.idle();
        // Opening previews the new mode: red, green and blue.
        assertArrayEquals(new byte[]{0x50, 9, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF},
                light.writes(LedLight.CUSTOM).get(0));

        // The list refreshes asynchronously after saving, so await polls until one row appears.
        editor.findViewById(R.id.save_tv).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(editor.isFinishing());
        DIYMode mode = stored().get(0);
        // A newly added mode is stored as the applied one.
        assertTrue(mode.getIsApply());
        // The three preview colours are stored with 13 empty slots, 16 rows in all.
        assertEquals(16, mode.getDiyColorBeens().size());
        // Slot 1 holds green, the second of the red, green, blue start.
        assertEquals(0xFF00FF00, mode.getDiyColorBeens().get(1).getColor());
        assertEquals(mode.getDiyName(), text(list.getChildAt(0), R.id.name_tv));
    }

    @Test
    public void applyingAModeSendsItsColoursThenTransitionAndSpeedASecondLater() {
        seed(1, "Sunset", 65, 30, 0xFFFF0000, 0, 0xFF0000FF);
        openCustomTab(1);
        // Applying writes the colours at once and the transition and speed a second later.
        list.getChildAt(0).findViewById(R.id.apply_tv).performClick();
        Harness.idle();
        assertArrayEquals(RED_BLUE, last(LedLight.CUSTOM));
        Harness.later(1000);
        // 0xA1, then the seeded gradient 65 and velocity 30.
        assertArrayEquals(new byte[]{(byte) 0xA1, 65, 30}, last(LedLight.CUSTOM));
    }

    @Test
    public void transitionAndSpeedPreviewAndCancelSendsTheAppliedModeAgain() {
        seed(1, "Sunset", 65, 30, 0xFFFF0000, 0, 0xFF0000FF);
        openCustomTab(1);
        list.getChildAt(0).findViewById(R.id.apply_tv).performClick();
        // The editor is opened after an apply, so leaving it has an applied mode to send again.
        main.findViewById(R.id.add_new_mode).performClick();
        DIYModeActivity editor = Robolectric.buildActivity(DIYModeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the apply's delayed write and the editor's opening run before the checks below.
        Harness.later(1000);

        editor.findViewById(R.id.ps_rb).performClick();
        Harness.idle();
        // ps_rb previews transition 66 at the default speed 50 under the header 0x61.
        assertArrayEquals(new byte[]{0x61, 66, 50}, last(LedLight.CUSTOM));
        SeekBar speed = (SeekBar) editor.findViewById(R.id.velocity_seekbar);
        speed.setProgress(80);
        // setProgress alone is not a touch, so the stop-tracking callback is fired by hand; the
        // speed is sent from there.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        Harness.idle();
        assertArrayEquals(new byte[]{0x61, 66, 80}, last(LedLight.CUSTOM));

        editor.findViewById(R.id.back_ibtn).performClick();
        Harness.idle();
        assertTrue(editor.isFinishing());
        // back_ibtn finishes without saving and sends the applied mode's colours again.
        assertArrayEquals(RED_BLUE, last(LedLight.CUSTOM));
    }

    @Test
    public void editedNameColoursTransitionAndSpeedAreSaved() {
        seed(1, "Sunset", 65, 30, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        openCustomTab(1);
        // Tapping the row body, not its apply button, opens the editor in update mode.
        list.getChildAt(0).findViewById(R.id.diy_ll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("action_update_diymode", intent.getAction());
        DIYModeActivity editor = Robolectric.buildActivity(DIYModeActivity.class, intent).setup().get();
        Harness.later(1000);

        // Slot 1: picker at the disc's right edge (red) at half brightness.
        editor.findViewById(R.id.color_view1).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals("action_diymode_activity", pick.getAction());
        DIYColorSelectActivity picker = Robolectric.buildActivity(DIYColorSelectActivity.class, pick).setup().get();
        Harness.layout(picker);
        View disc = picker.findViewById(R.id.color_picker_view);
        // Only ACTION_DOWN is sent; the write below shows the disc picked red from it.
        disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                disc.getWidth() - 1, disc.getHeight() / 2f, 0));
        ((SeekBar) picker.findViewById(R.id.progress_seekbar)).setProgress(50);
        picker.findViewById(R.id.save_tv).performClick();
        Harness.idle();
        assertTrue(picker.isFinishing());
        // Slot 1 is now 255 at 50 % = 0x80 red; all three slots are filled, so the count stays 9.
        assertArrayEquals(new byte[]{0x50, 9, (byte) 0xFF, 0, 0, (byte) 0x80, 0, 0, 0, 0, (byte) 0xFF},
                last(LedLight.CUSTOM));

        // Slot 0 cleared with a long press.
        editor.findViewById(R.id.color_view0).performLongClick();
        Harness.idle();
        // Clearing slot 0 sets its colour to 0, so it drops out of the write and the count falls
        // to 6.
        assertArrayEquals(new byte[]{0x50, 6, (byte) 0x80, 0, 0, 0, 0, (byte) 0xFF}, last(LedLight.CUSTOM));

        ((EditText) editor.findViewById(R.id.name_edit)).setText("Dawn");
        // jb_rb is stored as gradient mode 64, as checked below.
        editor.findViewById(R.id.jb_rb).performClick();
        ((SeekBar) editor.findViewById(R.id.velocity_seekbar)).setProgress(10);
        editor.findViewById(R.id.save_tv).performClick();
        // Waits for the row to show the new name, which happens once the save has reached the
        // list.
        await(() -> "Dawn".equals(text(list.getChildAt(0), R.id.name_tv)));
        DIYMode mode = stored().get(0);
        assertEquals(64, mode.getGradientMode());
        assertEquals(10, mode.getVelocity());
        // Slot 0 is kept as a row with colour 0 after being cleared.
        assertEquals(0, mode.getDiyColorBeens().get(0).getColor());
        assertEquals(0xFF800000, mode.getDiyColorBeens().get(1).getColor());
        assertEquals(50, mode.getDiyColorBeens().get(1).getBrightness());
    }

    /** A colour saved at half brightness opens as saved, and the bar scales its undimmed colour. */
    @Test
    public void pickerOpensADimmedColourAsSavedAndRescalesIt() {
        // Colour 0xFF640000 (red 100) saved at brightness 50.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), DIYColorSelectActivity.class)
                .setAction(DIYColorSelectActivity.ACTION_DIYMODE_ACTIVITY)
                .putExtra("key_DiyColor", new DIYColor(null, 1, "color0", 0, 0, 0xFF640000, 50));
        DIYColorSelectActivity picker = Robolectric.buildActivity(DIYColorSelectActivity.class, pick).setup().get();
        View root = picker.findViewById(android.R.id.content);
        // The red field shows the saved value 100 unchanged.
        assertEquals("100", text(root, R.id.r_color_tv));
        ((SeekBar) picker.findViewById(R.id.progress_seekbar)).setProgress(100);
        // At 100 % the bar scales the undimmed colour: 100 at 50 % comes from 200, so the field
        // shows 200.
        assertEquals("200", text(root, R.id.r_color_tv));
    }

    @Test
    public void deletingAModeRemovesItAndItsColours() {
        seed(1, "Sunset", 65, 30, 0xFFFF0000);
        openCustomTab(1);
        list.getChildAt(0).findViewById(R.id.del_tv).performClick();
        Harness.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(stored().isEmpty());
        // The mode's colour rows, keyed by mode id 1, are deleted with it.
        assertTrue(DaoUtils.getDIYColorManngerInstance().queryByDIYId(1).isEmpty());
    }

    /** Stores a mode as the editor does: the mode row and its 16 colours (missing ones empty). */
    private static void seed(long id, String name, int gradient, int velocity, int... colours) {
        // Fields in order: no key yet, mode id, not applied, name, gradient, velocity.
        DaoUtils.getDIYModeManngerInstance().insertObject(new DIYMode(null, id, false, name, gradient, velocity));
        List<DIYColor> slots = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Slots are named color0 to color15; slots past the given colours get 0, and every
            // slot has brightness 100.
            slots.add(new DIYColor(null, id, "color" + i, 0, 0, i < colours.length ? colours[i] : 0, 100));
        }
        // All 16 colour rows are inserted in one transaction.
        DaoUtils.getDIYColorManngerInstance().insertInTx(slots);
    }

    /** The rows as stored now, not as cached by the session. */
    private static List<DIYMode> stored() {
        DaoManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().clear();
        return DaoUtils.getDIYModeManngerInstance().queryAll(DIYMode.class);
    }

    /** Opens the control screen and taps the Custom tab; its modes load on a worker thread. */
    private void openCustomTab(int rows) {
        main = Harness.openControl(light);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(4).performClick();
        list = (RecyclerView) main.findViewById(R.id.mode_rv);
        await(() -> list.getAdapter().getItemCount() == rows);
        // Each call removes one started intent, so the loop empties the queue and later
        // getNextStartedActivity calls see only what the test itself starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The neighbouring Mic tab asks for its permission: not this tab's business.
        }
    }

    private void await(BooleanSupplier done) {
        // At most 300 rounds with a 10 ms sleep, about 3 s, while idle and layout let the worker's
        // result reach the list.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Harness.idle();
            Harness.layout(main);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle and layout apply a condition met during the final sleep before asserting it.
        Harness.idle();
        Harness.layout(main);
        assertTrue(done.getAsBoolean());
    }

    private byte[] last(java.util.UUID uuid) {
        List<byte[]> writes = light.writes(uuid);
        // Returns null when nothing was written; assertArrayEquals then fails against the expected
        // bytes.
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
