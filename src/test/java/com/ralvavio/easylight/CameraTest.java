/*
 * Drives the camera tab of MainActivity for one stored light and checks what colour reaches the
 * light's RGB characteristic. setUp grants the camera permission, opens the control screen,
 * selects tab 6, finds the CameraFragment's view and reports a 640×480 surface to its CameraView.
 * Each test then pushes NV21 frames built by frame() through the ShadowCamera that camera() reads
 * from the view, and calls Harness.idle before reading light.writes.
 */
package com.ralvavio.easylight;

import android.Manifest;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.fragment.CameraFragment;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;
import com.ralvavio.easylight.view.camera.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera tab (tab 6): the light follows the colour at the centre of the preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class CameraTest {
    /** NV21 of Y 81, U 90, V 240: the view turns it into (238, 14, 14). */
    private static final byte[] RED_FRAME = frame(81, 90, 240);
    /**
     * Expected RGB write for one RED_FRAME: the three channels the view derives from the frame,
     * then the fourth byte 0x06 that this write carries.
     */
    private static final byte[] RED_WRITE = {(byte) 238, 14, 14, 0x06};

    private LedLight light;
    private MainActivity main;
    private View root;
    private CameraView view;

    @Before
    public void openCameraTab() {
        // Granted before the control screen is built, so the permission is already in place when
        // the camera tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        light = Harness.storedLight("LED", "C0:00:00:00:00:06");
        main = Harness.openControl(light);
        tab(6);
        // Scans every attached fragment instead of taking a fixed index; if no CameraFragment is
        // attached, root stays null and the next line throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment) {
                root = f.getView();
            }
        }
        view = (CameraView) root.findViewById(R.id.camera_texture_view);
        // Surface availability is reported by hand at 640×480, the same size frame() fills; after
        // this the view holds the Camera that camera() reads.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    @Test
    public void autoModeSendsFrameColourAndShowsIt() {
        // auto_rb switches to auto mode, in which a frame is sent without holding the touch
        // button.
        root.findViewById(R.id.auto_rb).performClick();
        camera().invokePreviewCallback(RED_FRAME);
        Harness.idle();

        // last() reads only the newest write, so earlier writes cannot affect the check.
        assertArrayEquals(RED_WRITE, last(light.writes(LedLight.RGB)));
        // color_view keeps its colour in the private field mColor, read by reflection;
        // Color.rgb(238, 14, 14) is 0xFFEE0E0E.
        assertEquals(Color.rgb(238, 14, 14),
                (int) ReflectionHelpers.getField(root.findViewById(R.id.color_view), "mColor"));
        assertEquals("238", text(R.id.r_color_tv));
        assertEquals("14", text(R.id.g_color_tv));
        assertEquals("14", text(R.id.b_color_tv));
    }

    @Test
    public void manualModeSendsOnlyWhileTouchButtonHeld() {
        // No mode button is clicked, so this frame arrives in the default manual mode and must
        // produce no RGB write.
        camera().invokePreviewCallback(RED_FRAME);
        Harness.idle();
        assertEquals(0, light.writes(LedLight.RGB).size());

        touch(MotionEvent.ACTION_DOWN);
        camera().invokePreviewCallback(RED_FRAME);
        Harness.idle();
        assertArrayEquals(RED_WRITE, last(light.writes(LedLight.RGB)));

        // After ACTION_UP and 500 ms of scheduled work, a third frame must leave the count at the
        // one write made while the button was down.
        touch(MotionEvent.ACTION_UP);
        Harness.later(500);
        camera().invokePreviewCallback(RED_FRAME);
        Harness.idle();
        assertEquals(1, light.writes(LedLight.RGB).size());
    }

    @Test
    public void hidingTabOrPowerClosesCamera() {
        ShadowCamera first = camera();
        // Switching to tab 7 hides the camera tab, which releases its camera.
        tab(7);
        assertTrue(first.isReleased());

        tab(6);
        // Back on tab 6 a new Camera is opened, so its shadow must differ from the released one.
        ShadowCamera second = camera();
        assertNotSame(first, second);
        // power_ibtn belongs to MainActivity, not to the fragment, so it is looked up on main.
        main.findViewById(R.id.power_ibtn).performClick();
        Harness.idle();
        assertTrue(second.isReleased());
    }

    private ShadowCamera camera() {
        // mCamera is private in CameraView and holds whichever Camera is open now, so after a tab
        // switch this returns the new one.
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        return shadowOf(camera);
    }

    private void tab(int index) {
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(index).select();
        Harness.idle();
    }

    private void touch(int action) {
        // Down time and event time are both 0 and the point (10, 10) lies inside the button; only
        // the action differs between calls.
        root.findViewById(R.id.touch_color_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static byte[] last(List<byte[]> writes) {
        // On an empty list get(-1) throws, which fails the test when nothing was written.
        return writes.get(writes.size() - 1);
    }

    private static byte[] frame(int y, int u, int v) {
        // NV21 size: 640×480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, 0, 640 * 480, (byte) y);
        // The chroma plane interleaves V then U, so the loop writes 76800 VU pairs and every pixel
        // gets the same colour.
        for (int i = 640 * 480; i < data.length; i += 2) {
            data[i] = (byte) v;
            data[i + 1] = (byte) u;
        }
        return data;
    }
}
