/*
 * Exercises the scene tab and the ImagePickActivity colour picker under Robolectric, checking the
 * RGB writes recorded on a stored light and the scenes stored through DaoUtils. Before each test,
 * openSceneTab waits for three stored scenes and then a grid of four tiles, the last being the add
 * tile. New scenes go add tile, AddSceneDialogFragment, gallery or camera, crop, then picker;
 * picture and crop supply two-colour PNG files, and cropHandler makes the crop intent resolvable.
 * Existing scenes are edited, renamed or deleted through the long-press dialog via action. await
 * polls with sleeps and idling because scene loads return from worker threads.
 */
package com.ralvavio.easylight;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.activity.ImagePickActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;
import com.ralvavio.easylight.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scene tab (tab 7) and the colour picker that makes and edits scenes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
public class SceneTest {
    /**
     * The two halves of every test picture: the picker must start on LEFT, and a drag to the right
     * half must give RIGHT.
     */
    private static final int LEFT = Color.rgb(200, 200, 200);
    private static final int RIGHT = Color.rgb(30, 60, 240);

    private LedLight light;
    private MainActivity main;
    private ShadowActivity shadow;

    @Before
    public void openSceneTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        light = Harness.storedLight("LED", "C0:00:00:00:00:07");
        main = Harness.openControl(light);
        shadow = shadowOf(main);
        // Three scenes must be stored before the tab is selected, so the grid loads them all.
        await(() -> scenes().size() == 3);
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(7).select();
        // Three scenes plus the add tile.
        await(() -> grid().getAdapter().getItemCount() == 4);
    }

    @Test
    public void firstStartShowsThreeScenesAndAddTile() {
        assertEquals(main.getString(R.string.scene_coral), name(0));
        assertEquals(main.getString(R.string.scene_dusk), name(1));
        assertEquals(main.getString(R.string.scene_steppe), name(2));
        // Position 3 is the add tile, which carries an empty name.
        assertEquals("", name(3));
    }

    @Test
    public void tappingSceneSendsItsColour() {
        tile(0).performClick();
        Harness.idle();
        assertArrayEquals(new byte[]{(byte) 255, 28, (byte) 134, 7}, lastRgb());
    }

    @Test
    public void galleryPictureIsCroppedIntoPicker() throws Exception {
        ImagePickActivity picker = picker();
        assertEquals(main.getString(R.string.new_scene), ((TextView) picker.findViewById(R.id.title_tv)).getText());
        assertTrue(!picker.isFinishing());
    }

    @Test
    public void cameraPictureIsCroppedIntoPicker() throws Exception {
        // Replaces the media store, so the camera flow's insert is recorded in store.
        Photos store = Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        tile(3).performClick();
        Harness.idle();
        click(dialog(main, "AddSceneDialogFragment"), R.id.take_photo_btn);
        ShadowActivity.IntentForResult shot = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera must be told to write to exactly the Uri that the insert returned.
        assertEquals(store.inserted, photo);
        String path = store.values.getAsString(MediaStore.Images.Media.DATA);
        assertTrue(path.startsWith(Constants.RESULTPATH + "/elights_"));
        // Writes the two-colour picture at the stored DATA path before the camera result is
        // delivered.
        picture(new File(path));
        cropHandler();
        // The camera result comes with no data Intent, leaving only the EXTRA_OUTPUT Uri to find
        // the photo by.
        shadow.receiveResult(shot.intent, Activity.RESULT_OK, null);
        Harness.idle();
        assertEquals("action_new_image", crop(photo).getAction());
    }

    @Test
    public void draggingMarkerSendsPixelColour() throws Exception {
        ImagePickActivity picker = picker();
        // Right after the first draw, the last write must be the left half's colour.
        assertRgb(LEFT, lastRgb());
        View image = picker.findViewById(R.id.image_pick);
        Harness.later(100);
        // Moves the marker to x 900 and 100 px above the image's bottom, after 100 ms on the
        // clock; the picker is drawn again before the write is checked.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 900, image.getHeight() - 100, 0));
        draw(picker);
        assertRgb(RIGHT, lastRgb());
    }

    @Test
    public void brightnessBarScalesPickedColour() throws Exception {
        ImagePickActivity picker = picker();
        SeekBar bar = (SeekBar) picker.findViewById(R.id.progress_seekbar);
        // The bar starts at 200, the value of every LEFT channel; moving it to 100 must send 100,
        // 100, 100.
        assertEquals(200, bar.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking are called around setProgress, as a drag would call them.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(100);
        listener.onStopTrackingTouch(bar);
        Harness.idle();
        assertArrayEquals(new byte[]{100, 100, 100, 7}, lastRgb());
    }

    @Test
    public void savingNamedSceneStoresItAndReloadsGrid() throws Exception {
        ImagePickActivity picker = picker();
        picker.findViewById(R.id.save_tv).performClick();
        Harness.idle();
        rename(dialog(picker, "SceneNameDialogFragment"), "Sea");
        assertTrue(picker.isFinishing());
        // The new scene must be the fourth row from queryAll, after the three first-start scenes.
        Scene added = scenes().get(3);
        assertEquals("Sea", added.getImageName());
        assertEquals(LEFT, added.getRgb());
        // Four scenes plus the add tile.
        await(() -> grid().getAdapter().getItemCount() == 5);
        assertEquals("Sea", name(3));
    }

    @Test
    public void editingSceneStoresPickedColour() {
        action(0, R.id.edit_btn);
        Intent edit = shadow.getNextStartedActivity();
        // The scene id travels as the long extra sceneId; the -1 default makes a missing extra
        // fail the match.
        assertEquals(scenes().get(0).getId().longValue(), edit.getLongExtra("sceneId", -1));
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, edit).setup().get();
        // After drawing, the last write is the colour the picker picked, which save must then
        // store.
        draw(picker);
        byte[] picked = lastRgb();
        picker.findViewById(R.id.save_tv).performClick();
        Harness.idle();
        assertTrue(picker.isFinishing());
        // The bytes are read unsigned before being packed back into a colour int.
        assertEquals(Color.rgb(picked[0] & 0xFF, picked[1] & 0xFF, picked[2] & 0xFF),
                DaoUtils.getmSceneManagerInstance().querBySceneId(scenes().get(0).getId()).getRgb());
    }

    @Test
    public void savingEditedSceneWithoutPickKeepsItsColour() {
        int rgb = scenes().get(0).getRgb();
        action(0, R.id.edit_btn);
        // With no draw, nothing is picked before save, so the stored colour must stay as it was.
        Robolectric.buildActivity(ImagePickActivity.class, shadow.getNextStartedActivity()).setup().get()
                .findViewById(R.id.save_tv).performClick();
        assertEquals(rgb, DaoUtils.getmSceneManagerInstance().querBySceneId(scenes().get(0).getId()).getRgb());
    }

    /** Scrolling reuses rows for other tiles: the highlight and the long press stay with their scene. */
    @Test
    public void highlightAndLongPressFollowTheSceneNotTheReusedRow() {
        // Adds 15 scenes using scene 0's image data: 18 scenes plus the add tile make 19 tiles,
        // enough to scroll.
        for (int i = 0; i < 15; i++) {
            DaoUtils.getmSceneManagerInstance().insertObject(new Scene(null, "S" + i, scenes().get(0).getImageData(), 0, 0, 0));
        }
        // Tells the tab to reload after the direct database inserts.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata"));
        await(() -> grid().getAdapter().getItemCount() == 19);
        tile(2).performClick();
        for (int i = 0; i < 10; i++) {
            // Ten scrolls of 100 px move tile 2 off screen, so its row is rebound to other scenes.
            grid().scrollBy(0, 100);
        }
        for (int i = 0; i < grid().getChildCount(); i++) {
            // No visible row may keep the highlight that belongs to tile 2.
            assertNull(grid().getChildAt(i).findViewById(R.id.selected_fl).getBackground());
        }
        // A long press on the last visible row must open no action dialog.
        grid().getChildAt(grid().getChildCount() - 1).performLongClick();
        Harness.idle();
        assertNull(dialog(main, "AddSceneDialogFragment"));
        // Scrolling back to the top makes child 2 tile 2 again, and its highlight must come back
        // with it.
        grid().scrollBy(0, -1000);
        assertNotNull(tile(2).findViewById(R.id.selected_fl).getBackground());
    }

    @Test
    public void renameRefusesEmptyNameThenStoresNewOne() {
        action(1, R.id.rename_btn);
        DialogFragment dialog = dialog(main, "SceneNameDialogFragment");
        // A single space is refused with a toast, and the stored name stays the first-start one.
        rename(dialog, " ");
        assertEquals(main.getString(R.string.dialog_please_type_scene_name), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.scene_dusk), scenes().get(1).getImageName());
        rename(dialog, "Night");
        await(() -> "Night".equals(name(1)));
        assertEquals("Night", scenes().get(1).getImageName());
    }

    @Test
    public void deletingSceneRemovesIt() {
        action(2, R.id.delete_btn);
        // Two scenes plus the add tile.
        await(() -> grid().getAdapter().getItemCount() == 3);
        assertEquals(2, scenes().size());
    }

    /** Add tile → gallery → crop → the picker for the new scene, drawn once. */
    private ImagePickActivity picker() throws Exception {
        tile(3).performClick();
        Harness.idle();
        // choose_photo_btn starts the gallery pick, which is answered below with a saved PNG.
        click(dialog(main, "AddSceneDialogFragment"), R.id.choose_photo_btn);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = picture(new File(main.getCacheDir(), "photo.png"));
        // Registered before the result arrives, because the crop is started while that result is
        // handled.
        cropHandler();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Harness.idle();
        Intent edit = crop(photo);
        assertEquals("action_new_image", edit.getAction());
        // Built from the intent started after the crop, then drawn once so its first colour
        // reaches the light.
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, edit).setup().get();
        draw(picker);
        return picker;
    }

    /** Answers the crop of {@code photo} as the crop activity does; returns what the fragment starts next. */
    private Intent crop(Uri photo) throws Exception {
        // The crop must be asked for the photo just delivered.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        // Writes the picture at the crop's EXTRA_OUTPUT path; the result Intent below is empty, so
        // that file is all the crop yields.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        Harness.idle();
        return shadow.getNextStartedActivity();
    }

    private void cropHandler() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "com.android.camera.CropImage";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), info);
    }

    /** A picture with a LEFT and a RIGHT half, as the gallery or the crop leaves it. */
    private static Uri picture(File file) throws Exception {
        // A 100 × 100 bitmap: columns 0 to 49 stay LEFT, and columns 50 to 99 are set to RIGHT.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LEFT);
        for (int x = 50; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, RIGHT);
            }
        }
        // Creates missing parent directories, such as the RESULTPATH folder for the camera path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the pixels are stored
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The phone's media store as far as the camera needs it: records the one row it is given. */
    public static class Photos extends ContentProvider {
        /**
         * Values and Uri of the last insert, which the camera test compares with the capture
         * intent.
         */
        ContentValues values;
        Uri inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            // Appends id 1 to the given Uri and keeps the result for the test.
            return inserted = ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private static void draw(Activity activity) {
        Harness.layout(activity);
        // Draws the whole decor onto a 1080 × 1920 bitmap so the picker's drawing code runs, then
        // idles for whatever it posts.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        Harness.idle();
    }

    private void action(int position, int button) {
        // The long press opens AddSceneDialogFragment for that tile; button chooses edit, rename
        // or delete.
        tile(position).performLongClick();
        Harness.idle();
        click(dialog(main, "AddSceneDialogFragment"), button);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        Harness.idle();
    }

    private static void rename(DialogFragment dialog, String name) {
        ((EditText) dialog.getView().findViewById(R.id.name_edit)).setText(name);
        click(dialog, R.id.confirm_btn);
    }

    private RecyclerView grid() {
        return (RecyclerView) main.findViewById(R.id.custom_image_rv);
    }

    private View tile(int position) {
        // Lays out first, because getChildAt returns only laid-out rows. The index is a child
        // index, which equals the adapter position only while the grid is scrolled to the top.
        Harness.layout(main);
        return grid().getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) tile(position).findViewById(R.id.scene_name_tv)).getText().toString();
    }

    private static List<Scene> scenes() {
        return DaoUtils.getmSceneManagerInstance().queryAll(Scene.class);
    }

    private byte[] lastRgb() {
        List<byte[]> writes = light.writes(LedLight.RGB);
        // Newest RGB write; get throws when none has been recorded yet.
        return writes.get(writes.size() - 1);
    }

    /** JPEG storage may move a channel by a step or two. */
    private static void assertRgb(int color, byte[] write) {
        // Channels are read unsigned and may differ by up to 3 from the expected colour; the
        // fourth byte must be 7.
        assertEquals(7, write[3]);
        assertEquals(Color.red(color), write[0] & 0xFF, 3);
        assertEquals(Color.green(color), write[1] & 0xFF, 3);
        assertEquals(Color.blue(color), write[2] & 0xFF, 3);
    }

    /** Scenes load on worker threads that post back to the main looper. */
    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of a 10 ms sleep plus idling, about 5 s in all; the final assert fails
        // the test if done never becomes true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
            Harness.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
