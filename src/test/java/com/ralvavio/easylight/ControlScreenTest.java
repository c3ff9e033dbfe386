/*
 * Exercises MainActivity's control screen for one stored light named "Desk" and checks the bytes
 * each gesture writes to the MODE, RGB, WW and FUNC characteristics, the activity's result codes
 * and the DIY rows it stores. The helpers share one flow: tab selects a tab and lets queued and
 * delayed work run, page lays the activity out and returns one fragment's view, touch replays a
 * down-move-up gesture at one point, and last runs pending work before returning the newest write
 * for a UUID. stored clears the DAO session first, so rows are read back from the database rather
 * than from cached objects.
 */
package com.ralvavio.easylight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.activity.DIYColorSelectActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.db.DaoManager;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.fragment.ColourFragment;
import com.ralvavio.easylight.fragment.FuncFragment;
import com.ralvavio.easylight.fragment.WwFragment;
import com.ralvavio.easylight.fragment.dialog.ModelDialogFragment;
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

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen (MainActivity) and its Colour, Warm-white and Function tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class ControlScreenTest {

    /**
     * Created anew in setUp before each test, so each test starts from its own write lists.
     */
    private LedLight light;

    @Before
    public void setUp() {
        // The name "Desk" is what the first test expects in the title bar.
        light = Harness.storedLight("Desk", "C0:00:00:00:00:07");
    }

    @Test
    public void opensWithTheLightsNameAndTabsSendTheirMode() {
        MainActivity main = Harness.openControl(light);
        assertEquals("Desk", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        // Each tab writes a one-byte value to MODE: index 1 gives 0x01, 2 gives 0x02, and going
        // back to 0 gives 0x00.
        tab(main, 1);
        assertArrayEquals(new byte[]{0x01}, last(LedLight.MODE));
        tab(main, 2);
        assertArrayEquals(new byte[]{0x02}, last(LedLight.MODE));
        tab(main, 0);
        assertArrayEquals(new byte[]{0x00}, last(LedLight.MODE));
    }

    @Test
    public void listButtonReturnsWithoutResult() {
        MainActivity main = Harness.openControl(light);
        main.findViewById(R.id.list_ibtn).performClick();
        // The list button finishes without setting a result, so the code is RESULT_CANCELED, and
        // the light is left on.
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
        assertTrue(light.isOn());
    }

    @Test
    public void powerButtonSwitchesTheLightOffAndReturns102() {
        MainActivity main = Harness.openControl(light);
        // Power writes 0x08 to MODE, switches the light off and finishes with the result code 102.
        main.findViewById(R.id.power_ibtn).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x08}, last(LedLight.MODE));
        assertFalse(light.isOn());
        assertTrue(main.isFinishing());
        assertEquals(102, shadowOf(main).getResultCode());
    }

    @Test
    public void pickedColourIsSentAndScaledByBrightness() {
        View colour = page(Harness.openControl(light), ColourFragment.class);
        View picker = colour.findViewById(R.id.color_picker_view);
        // The disc's rim to the right of the centre is pure red.
        touch(picker, picker.getWidth() - 1, picker.getHeight() / 2f);
        // Writes from this tab end with a fourth byte 0.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0}, last(LedLight.RGB));

        SeekBar brightness = (SeekBar) colour.findViewById(R.id.progress_seekbar);
        // Touched at 30 % of the bar's width; the exact progress depends on padding, so it is read
        // back instead of assumed.
        touch(brightness, brightness.getWidth() * 0.3f, brightness.getHeight() / 2f);
        int percent = brightness.getProgress();
        assertTrue(percent > 0 && percent < 100);
        // Each channel is scaled by percent / 100 and rounded: at 30 %, 255 × 30 / 100 = 76.5,
        // which Math.round makes 77, so the write would be {77, 0, 0, 0}.
        assertArrayEquals(new byte[]{(byte) Math.round(255 * percent / 100f), 0, 0, 0}, last(LedLight.RGB));
        assertEquals(main(colour).getString(R.string.brightness) + ":" + percent + "%",
                ((TextView) colour.findViewById(R.id.progress_tv)).getText().toString());
    }

    @Test
    public void savedSwatchIsSentAndAnEmptyOneOnlyHints() {
        // Row with mode id 11 and name "ColourDIYColor11", which swatch color_view1 reads in this
        // test; colour 0xFF102030 goes out as 0x10, 0x20, 0x30.
        DaoUtils.getDIYColorManngerInstance().insertObject(
                new DIYColor(null, 11L, "ColourDIYColor11", 0, 0, 0xFF102030, 100));
        View colour = page(Harness.openControl(light), ColourFragment.class);
        colour.findViewById(R.id.color_view1).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30, 0}, last(LedLight.RGB));

        // color_view0 has no stored row, so a click only shows the long-press hint.
        colour.findViewById(R.id.color_view0).performClick();
        Harness.idle();
        // Still one write, the swatch-1 colour; the empty swatch sent nothing.
        assertEquals(1, light.writes(LedLight.RGB).size());
        assertEquals(main(colour).getString(R.string.long_press_to_customize_color), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customisedSwatchIsStoredAndSent() {
        MainActivity main = Harness.openControl(light);
        View colour = page(main, ColourFragment.class);
        // A long press on a swatch opens the colour selector instead of sending a colour.
        colour.findViewById(R.id.color_view2).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DIYColorSelectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("action_colour_fragment", intent.getAction());

        // Robolectric does not launch a started activity, so the selector is built from the
        // captured intent.
        DIYColorSelectActivity select = Robolectric.buildActivity(DIYColorSelectActivity.class, intent).setup().get();
        Harness.layout(select);
        View picker = select.findViewById(R.id.color_picker_view);
        touch(picker, picker.getWidth() - 1, picker.getHeight() / 2f);
        ((SeekBar) select.findViewById(R.id.progress_seekbar)).setProgress(50);
        select.findViewById(R.id.save_tv).performClick();
        Harness.idle();
        assertTrue(select.isFinishing());

        // The picker's red at 50 % is stored already dimmed and sent at the tab's full brightness.
        assertArrayEquals(new byte[]{(byte) 128, 0, 0, 0}, last(LedLight.RGB));
        // Swatch color_view2 stores under mode id 12 and name "ColourDIYColor12"; 255 at 50 % is
        // 127.5, rounded to 128 = 0x80, giving 0xFF800000.
        DIYColor stored = stored(12L, "ColourDIYColor12");
        assertEquals(0xFF800000, stored.getColor());
        assertEquals(50, stored.getBrightness());
    }

    @Test
    public void warmWhitePickerAndPresetsSendTheLevel() {
        MainActivity main = Harness.openControl(light);
        tab(main, 1);
        View ww = page(main, WwFragment.class);
        View picker = ww.findViewById(R.id.color_picker_nuanbai_view);
        // Black is at the top of the ring, yellow at the bottom: the right side is half way.
        touch(picker, picker.getWidth() - 1, picker.getHeight() / 2f);
        // WW writes start with 0x01, followed by the warm level.
        assertArrayEquals(new byte[]{0x01, (byte) 128}, last(LedLight.WW));
        // black_view and yellow_view are presets for the two ends, levels 0 and 255.
        ww.findViewById(R.id.black_view).performClick();
        assertArrayEquals(new byte[]{0x01, 0}, last(LedLight.WW));
        ww.findViewById(R.id.yellow_view).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x01, (byte) 255}, last(LedLight.WW));
        assertEquals("255", ((TextView) ww.findViewById(R.id.w_color_tv)).getText().toString());
    }

    @Test
    public void warmWhiteSlotIsSavedAndApplied() {
        MainActivity main = Harness.openControl(light);
        tab(main, 1);
        View ww = page(main, WwFragment.class);
        ww.findViewById(R.id.color_view3).performClick();
        Harness.idle();
        assertEquals(main.getString(R.string.long_press_to_customize_color), ShadowToast.getTextOfLatestToast());
        assertEquals(0, light.writes(LedLight.WW).size());

        ww.findViewById(R.id.yellow_view).performClick();
        // The long press saves the level last picked, yellow at 255, into slot 3; the black click
        // then drops the light to 0, so the later 255 can only come from the slot.
        ww.findViewById(R.id.color_view3).performLongClick();
        ww.findViewById(R.id.black_view).performClick();
        Harness.idle();
        // 0x17 is 23, the number that ends the row's name; yellow is stored as 0xFFFFFF00.
        assertEquals(0xFFFFFF00, stored(0x17L, "ColourDIYColor23").getColor());
        ww.findViewById(R.id.color_view3).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x01, (byte) 255}, last(LedLight.WW));
    }

    @Test
    public void effectWheelAndButtonsSendTheEffect() {
        MainActivity main = Harness.openControl(light);
        tab(main, 2);
        View func = page(main, FuncFragment.class);
        String[] effects = main.getResources().getStringArray(R.array.colorful_gradient);
        View wheel = func.findViewById(R.id.func_wv);
        // Dragging up by one row brings the next effect to the centre.
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and x; only y changes, 40 px upward.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - 40, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y - 40, 0));
        Harness.idle();
        // A FUNC write is 0x02, the effect index, then the speed, here the default 50 because the
        // speed bar was not touched.
        assertArrayEquals(new byte[]{0x02, 1, 50}, last(LedLight.FUNC));
        assertEquals(effects[1], ((TextView) func.findViewById(R.id.type_tv)).getText().toString());

        // As coded, plus (jia) goes to the previous effect and minus (jian) to the next, both wrapping.
        func.findViewById(R.id.jia_btn).performClick();
        // From index 1 the first plus goes to 0 and the second wraps to effects.length − 1.
        func.findViewById(R.id.jia_btn).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x02, (byte) (effects.length - 1), 50}, last(LedLight.FUNC));
        // Minus from the last index wraps back to 0.
        func.findViewById(R.id.jian_btn).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{0x02, 0, 50}, last(LedLight.FUNC));
    }

    @Test
    public void effectSpeedIsSentOnRelease() {
        MainActivity main = Harness.openControl(light);
        tab(main, 2);
        View func = page(main, FuncFragment.class);
        SeekBar velocity = (SeekBar) func.findViewById(R.id.velocity_seekbar);
        // A programmatic progress change writes nothing to FUNC; the write comes from the touch
        // sequence below.
        velocity.setProgress(80);
        Harness.idle();
        assertEquals(0, light.writes(LedLight.FUNC).size());
        touch(velocity, velocity.getWidth() * 0.3f, velocity.getHeight() / 2f);
        int speed = velocity.getProgress();
        // 30 % of the width lands below 50 on this bar, so the written speed differs from both 80
        // and the default 50.
        assertTrue(speed > 0 && speed < 50);
        // The effect index stays 0 because the wheel was not moved in this test.
        assertArrayEquals(new byte[]{0x02, 0, (byte) speed}, last(LedLight.FUNC));
    }

    @Test
    public void modeDialogReopenedWithItsDimmedColourKeepsIt() {
        MainActivity main = Harness.openControl(light);
        final int[] rgb = new int[1];
        ModelDialogFragment dialog = new ModelDialogFragment();
        // The listener records only the colour and ignores the other values.
        dialog.setOnSelectedTypeListener((type, colour, brightness, ww, mode, velocity) -> rgb[0] = colour);
        Bundle args = new Bundle();
        // Arguments as a reopened mode passes them: a colour already dimmed to 50 %, with that
        // brightness.
        args.putInt(ModelDialogFragment.KEY_RGB, 0xFF804020);
        args.putInt(ModelDialogFragment.KEY_BRIGHTNESS, 50);
        dialog.setArguments(args);
        dialog.show(main.getSupportFragmentManager(), ModelDialogFragment.TAG);
        Harness.idle();
        dialog.getDialog().findViewById(R.id.confirm_btn).performClick();
        // Confirming must return 0xFF804020 as given, not halved again to 0xFF402010.
        assertEquals(0xFF804020, rgb[0]);
    }

    /** The slot's row as the database holds it, not the session's cached copy. */
    private static DIYColor stored(long modeId, String name) {
        // Clearing the session drops cached entities, so the query below reads the row from the
        // database.
        DaoManager.getInstance(RuntimeEnvironment.getApplication()).getDaoSession().clear();
        return DaoUtils.getDIYColorManngerInstance().quyByDIYIdAndDIYName(modeId, name);
    }

    private byte[] last(UUID uuid) {
        // Pending work runs first, so writes posted by the last gesture are in the list.
        Harness.idle();
        List<byte[]> writes = light.writes(uuid);
        // Fails naming the UUID instead of with an index error when nothing was written.
        assertFalse("no write to " + uuid, writes.isEmpty());
        return writes.get(writes.size() - 1);
    }

    private static void tab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(index).select();
        // idle runs what the selection posted, later(1000) lets work delayed by up to a second
        // run, and layout gives the new page its sizes before views are touched.
        Harness.idle();
        Harness.later(1000);
        Harness.layout(main);
    }

    private static View page(MainActivity main, Class<? extends Fragment> type) {
        // Laid out first because touch coordinates are computed from getWidth and getHeight.
        Harness.layout(main);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Reached when no fragment of that type is attached, for example when its tab was never
        // selected.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static Activity main(View view) {
        // The fragment's views carry the activity as their context, which the tests use for
        // getString.
        return (Activity) view.getContext();
    }

    /** A finger put down, moved and lifted at one point of the view; streaming writes are spaced out. */
    private static void touch(View view, float x, float y) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All three events share one down time, as one gesture does; each gets the current event
        // time.
        long down = SystemClock.uptimeMillis();
        for (int action : actions) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
            Harness.idle();
            // idle and later(100) after every event give each step's write its own time slot.
            Harness.later(100);
        }
    }
}
