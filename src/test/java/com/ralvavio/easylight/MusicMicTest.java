/*
 * Drives the music and microphone tabs of the control screen under Robolectric with the phone's
 * audio replaced. Songs answers every media-store query with the three SONGS rows,
 * ShadowMediaPlayer gets a 5000 ms entry for each song path, and the Mic shadow reports whatever
 * amplitude the test stores. Each test opens the control screen for one stored light through open,
 * then selects a tab. It reads results from the RGB writes recorded on that light, from widget
 * text, or from the player, visualizer and recorder pulled out of the fragments by reflection.
 * Music tests first build a play list through the list dialog (listDialog, playList, playFirst)
 * and play from it.
 */
package com.ralvavio.easylight;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.activity.TimerActivity;
import com.ralvavio.easylight.fragment.MicFragment;
import com.ralvavio.easylight.fragment.MusicFragment;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music tab and mic tab: the phone's songs, player and microphone are shadows fed here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLedGatt.class, MusicMicTest.Mic.class})
public class MusicMicTest {

    // Each row follows the column order of Songs.query: id, artist, path, duration, title, display
    // name. The path at index 2 is also the key setUp registers with the player shadow. List rows
    // show the title ("Beta"), while name_tv shows the display name ("a.mp3").
    private static final String[][] SONGS = {
            {"1", "Ann", "/sdcard/Music/a.mp3", "5000", "Alpha", "a.mp3"},
            {"2", "Bob", "/sdcard/Music/b.mp3", "5000", "Beta", "b.mp3"},
            {"3", "Cid", "/sdcard/Music/c.mp3", "5000", "Gamma", "c.mp3"}};

    /** The phone's media store. */
    public static class Songs extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order, so every query gets all three rows
            // in SONGS order, as strings, however the fragment asks.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME});
            for (String[] row : SONGS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's microphone: its loudness is what the test sets. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Static, so a value set by a test reaches whichever recorder the fragment creates; setUp
         * resets silent but leaves amplitude at whatever a test last set.
         */
        static int amplitude;
        static boolean silent;

        @Implementation
        protected int getMaxAmplitude() {
            // The mic test expects 16384 here to come out as light level 128.
            return amplitude;
        }

        /** A recorder that got no audio yet fails its stop, as a phone's does. */
        @Implementation
        protected void stop() {
            // Throws before the base stop runs; hidingTheMicTabBeforeAnyAudioStillStopsIt checks
            // that the recorder still ends up STATE_RELEASED.
            if (silent) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    // Fragment tag under which the music-list dialog is looked up, both to open it and to prove it
    // was never shown.
    private static final String TAG = "MusicListDialogFragment";
    private LedLight light;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // LedLight.reset() and Mic.silent are static, so both are cleared before each test builds
        // its light and screen.
        LedLight.reset();
        Mic.silent = false;
        // Registers Songs under the media-store authority, so the app's MediaStore queries land in
        // Songs.query.
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        for (String[] song : SONGS) {
            // ShadowMediaPlayer needs media info for each data source it is handed. A 5000 ms
            // duration matches the DURATION column and gives the "00:05" total; 10 is the
            // preparation delay in ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[2]), new ShadowMediaPlayer.MediaInfo(5000, 10));
        }
        light = Harness.storedLight("LED Light 1", "C0:00:00:00:00:01");
    }

    /** The mic polls on a thread of its own: leave its tab so it stops, as the user would. */
    @After
    public void tearDown() {
        if (activity != null) {
            ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(0).select();
            Harness.idle();
        }
    }

    private void open(int tab, String... permissions) throws Exception {
        // Grants only the listed permissions; with none listed, storage and audio stay ungranted,
        // which the tip and rationale tests rely on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity = Harness.openControl(light);
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(tab).select();
        Harness.idle();
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of that type; a missing one fails at once, with the
        // class as the message, instead of giving a null later.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    private View music(int id) {
        // Searches only inside the music fragment's own view, so ids reused by other tabs can't
        // match.
        return fragment(MusicFragment.class).getView().findViewById(id);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, so owner must be of the exact declaring class; setAccessible opens private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private MediaPlayer player() throws Exception {
        // Follows the fragment's mMediaPlayerManager field to its mMediaPlayer. The result is
        // whatever player the manager holds at call time, so tests keep a reference when they need
        // an earlier one.
        return (MediaPlayer) field(field(fragment(MusicFragment.class), "mMediaPlayerManager"), "mMediaPlayer");
    }

    private ShadowVisualizer visualizer() throws Exception {
        // Same path to mVisualizer, wrapped in its Robolectric shadow so the test can feed FFT
        // bytes and fire captures.
        return Shadow.extract(field(field(fragment(MusicFragment.class), "mMediaPlayerManager"), "mVisualizer"));
    }

    private String name() {
        return ((TextView) music(R.id.name_tv)).getText().toString();
    }

    /** Opens the music-list dialog and returns its layed-out window. */
    private View listDialog() throws Exception {
        // The songs are read on a thread of the fragment's own, which posts them back.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Waits up to 500 × 2 ms while the main looper has nothing queued, which lasts until
            // the song thread posts its result.
            Thread.sleep(2);
        }
        Harness.idle();
        music(R.id.all_music_btn).performClick();
        Harness.idle();
        // Looked up only after idling, because a DialogFragment's show commits its transaction
        // asynchronously.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG)).getDialog();
        // The dialog's window is given a size here so its RecyclerViews bind the rows that row()
        // looks up.
        return lay(dialog.getWindow().getDecorView());
    }

    private static View lay(View root) {
        // 972 × 1536 px, both EXACTLY. findViewHolderForAdapterPosition returns null for a
        // position with no bound holder, so a layout too small to bind the rows would make row()
        // throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(972, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1536, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 972, 1536);
        return root;
    }

    private static View row(View root, int list, int position, int id) {
        RecyclerView rv = (RecyclerView) root.findViewById(list);
        // Works only for rows bound by the most recent layout, so callers lay the root out again
        // after the lists change.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Puts the given songs of the phone into the play list, in that order. */
    private View playList(int... songs) throws Exception {
        View root = listDialog();
        for (int i : songs) {
            // Each click adds that phone song to the play list; for example, playList(2, 0) yields
            // Gamma, then Alpha.
            row(root, R.id.all_music_rv, i, R.id.all_music_ll).performClick();
        }
        // select_rb shows the play list; the root is laid out again so play_music_rv binds its new
        // rows.
        root.findViewById(R.id.select_rb).performClick();
        Harness.idle();
        return lay(root);
    }

    /** Opens the music tab, puts the first song in the play list and plays it from there. */
    private void playFirst(String... permissions) throws Exception {
        open(3, permissions);
        // Plays play-list row 0; the following 100 ms leaves room for the player's 10 ms
        // preparation delay.
        row(playList(0), R.id.play_music_rv, 0, R.id.play_music_ll).performClick();
        Harness.later(100);
    }

    private static String message() {
        // Reads the body text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutStoragePermissionButtonsOnlyTip() throws Exception {
        // No permissions are granted, so the play button must show only the tip dialog and never
        // add the list dialog under TAG.
        open(3);
        music(R.id.play_music_btn).performClick();
        Harness.idle();
        assertEquals(activity.getString(R.string.music_permission_tip), message());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(TAG));
    }

    @Test
    public void songsAreListedAndOneIsPickedFromThePlayList() throws Exception {
        open(3, READ_EXTERNAL_STORAGE);
        // The play list becomes Gamma, Alpha, so play_music_rv position 1 is Alpha (a.mp3).
        // all_music_rv keeps the phone's order, with Beta at position 1.
        View root = playList(2, 0);
        RecyclerView all = (RecyclerView) root.findViewById(R.id.all_music_rv);
        assertEquals(3, all.getAdapter().getItemCount());
        assertEquals("Beta", ((TextView) row(root, R.id.all_music_rv, 1, R.id.name_tv)).getText().toString());
        assertEquals("Gamma", ((TextView) row(root, R.id.play_music_rv, 0, R.id.name_tv)).getText().toString());

        row(root, R.id.play_music_rv, 1, R.id.play_music_ll).performClick();
        Harness.later(100);
        assertEquals("a.mp3", name());
        assertTrue(player().isPlaying());
        // The 5000 ms duration from setUp, shown as minutes and seconds.
        assertEquals("00:05", ((TextView) music(R.id.total_time_tv)).getText().toString());
    }

    @Test
    public void playPausePreviousNextSeek() throws Exception {
        open(3, READ_EXTERNAL_STORAGE);
        // back_ibtn closes the dialog with a, b, c as the play list, so the play button starts
        // a.mp3.
        playList(0, 1, 2).findViewById(R.id.back_ibtn).performClick();
        Harness.idle();
        View play = music(R.id.play_or_pause_ibtn);
        play.performClick();
        Harness.later(100);
        assertEquals("a.mp3", name());
        assertTrue(player().isPlaying());
        play.performClick();
        assertFalse(player().isPlaying());
        play.performClick();
        assertTrue(player().isPlaying());

        // Previous from the first song wraps to the last (c.mp3); next from the last wraps back to
        // the first (a.mp3).
        music(R.id.prev_ibtn).performClick();
        Harness.later(100);
        assertEquals("c.mp3", name());
        music(R.id.next_ibtn).performClick();
        Harness.later(100);
        assertEquals("a.mp3", name());

        SeekBar bar = (SeekBar) music(R.id.progress_bar);
        bar.setProgress(3000);
        // The listener's onStopTrackingTouch is called by hand, as a released drag would call it;
        // afterwards the player must be at 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Harness.idle();
        assertEquals(3000, player().getCurrentPosition());

        // From 3000 ms, 2100 ms more passes the 5000 ms duration by 100 ms, so completion moves on
        // to b.mp3, the song after a.mp3.
        Harness.later(2100);   // the song ends: the next one plays
        assertEquals("b.mp3", name());
    }

    private static int level(byte b) {
        // Expected level for one FFT byte: read unsigned, scaled so that 120 maps to 255, capped
        // at 255. For example, 60 gives 127.5, rounded to 128; 30 gives 63.75, rounded to 64;
        // (byte) 240 is 240 and gives 510, capped to 255.
        return Math.min(255, Math.round((b & 0xff) / 120f * 255f));
    }

    @Test
    public void lightFollowsTheMusic() throws Exception {
        playFirst(READ_EXTERNAL_STORAGE, RECORD_AUDIO);
        // The test computes levels only from bytes 1 to 3, which give 128, 64 and 255.
        final byte[] fft = {0, 60, 30, (byte) 240};
        ShadowVisualizer shadow = visualizer();
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] out) {
                // Copies the four bytes to the start of the visualizer's buffer and leaves the
                // rest untouched; 0 is returned as the status.
                System.arraycopy(fft, 0, out, 0, fft.length);
                return 0;
            }
        });
        int before = light.writes(LedLight.RGB).size();
        shadow.triggerDataCapture();
        Harness.idle();
        List<byte[]> writes = light.writes(LedLight.RGB);
        // One capture must cause exactly one RGB write.
        assertEquals(before + 1, writes.size());
        byte[] sent = writes.get(writes.size() - 1);
        byte c1 = (byte) level(fft[1]), c2 = (byte) level(fft[2]), c3 = (byte) level(fft[3]);
        // The three levels may arrive in any of these three orders, each followed by 5. The first,
        // [128, 64, 255, 5], prints as the signed bytes [-128, 64, -1, 5].
        List<String> expected = Arrays.asList(Arrays.toString(new byte[]{c1, c2, c3, 5}),
                Arrays.toString(new byte[]{c2, c1, c3, 5}), Arrays.toString(new byte[]{c2, c3, c1, 5}));
        assertTrue(Arrays.toString(sent), expected.contains(Arrays.toString(sent)));
    }

    @Test
    public void timerScreenPausesTheMusicAndClosingItResumes() throws Exception {
        playFirst(READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.clock_ibtn).performClick();
        // The click only records the start intent; the timer activity is built by hand below from
        // that intent.
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertFalse(player().isPlaying());
        // Takes the timer activity through to destroy; the music must be paused while it is up and
        // playing again once it is gone.
        Robolectric.buildActivity(TimerActivity.class, timer).setup().pause().stop().destroy();
        Harness.idle();
        assertTrue(player().isPlaying());
    }

    @Test
    public void musicTabBuiltAgainReleasesItsOldPlayer() throws Exception {
        playFirst(READ_EXTERNAL_STORAGE);
        // Kept because player() reads the manager's current field, which a rebuilt tab may
        // replace.
        MediaPlayer old = player();
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(0).select();
        Harness.idle();
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(3).select();
        Harness.idle();
        // END is the shadow state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }

    @Test
    public void hidingTheMusicTabStopsIt() throws Exception {
        playFirst(READ_EXTERNAL_STORAGE, RECORD_AUDIO);
        MediaPlayer player = player();
        ShadowVisualizer visualizer = visualizer();
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(0).select();
        Harness.idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        int before = light.writes(LedLight.RGB).size();
        // A capture on a released Visualizer may throw IllegalStateException. Either way, no new
        // RGB write may follow.
        try {
            visualizer.triggerDataCapture();
        } catch (IllegalStateException released) {
            // a released Visualizer captures nothing
        }
        Harness.idle();
        assertEquals(before, light.writes(LedLight.RGB).size());
    }

    /** Waits for the recording thread's next tick that reaches the light, and returns its bytes. */
    private byte[] tick() throws Exception {
        List<byte[]> writes = light.writes(LedLight.RGB);
        int before = writes.size();
        // Polls up to 100 rounds, each sleeping 20 ms for the recording thread and then calling
        // Harness.later(100), until the RGB write count grows.
        for (int i = 0; i < 100 && light.writes(LedLight.RGB).size() == before; i++) {
            Thread.sleep(20);
            Harness.later(100);
        }
        writes = light.writes(LedLight.RGB);
        assertTrue("no tick", writes.size() > before);
        // Returns the newest write, so a tick taken after a sensitivity change shows the new
        // setting.
        return writes.get(writes.size() - 1);
    }

    private static void assertLevel(int level, byte[] sent) {
        int max = 0;
        for (int i = 0; i < 3; i++) {
            // Takes the highest of the three colour bytes, read unsigned, so the check holds
            // whichever channel carries the level; the fourth byte must be 3.
            max = Math.max(max, sent[i] & 0xff);
        }
        assertEquals(Arrays.toString(sent), level, max);
        assertEquals(3, sent[3]);
    }

    @Test
    public void micDrivesTheLightAndSensitivityScalesIt() throws Exception {
        Mic.amplitude = 16384;
        open(5, RECORD_AUDIO);
        // 255 × 16384 / 32767 ≈ 127.5039, which rounds to 128.
        int level = (int) Math.round(255 * 16384 / 32767.0);
        assertLevel(level, tick());

        SeekBar bar = (SeekBar) activity.findViewById(R.id.micro_sensitivity_seekbar);
        bar.setProgress(75);
        // At 75% the level must grow by half: 128 + round(64.0) = 192. The label must end with
        // ":75%".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(((TextView) activity.findViewById(R.id.micro_sensitivity_tv)).getText().toString().endsWith(":75%"));
        assertLevel(level + Math.round(level * 0.5f), tick());
        bar.setProgress(25);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // At 25% the level must be halved: round(128 × 0.5) = 64.
        assertLevel(Math.round(level * 0.5f), tick());
    }

    @Test
    public void hidingTheMicTabStopsTheRecording() throws Exception {
        open(5, RECORD_AUDIO);
        // Read from MicFragment's mMediaRecorder while it is recording, before the tab is left.
        MediaRecorder recorder = (MediaRecorder) field(fragment(MicFragment.class), "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        ((TabLayout) activity.findViewById(R.id.tab)).getTabAt(0).select();
        Harness.idle();
        // Leaving the tab must release the recorder, and Elight.log under external storage must
        // not exist afterwards.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Elight.log").exists());
    }

    @Test
    public void hidingTheMicTabBeforeAnyAudioStillStopsIt() throws Exception {
        Mic.silent = true;
        // Runs the same checks with Mic.stop throwing, so release must still happen when stop
        // fails.
        hidingTheMicTabStopsTheRecording();
    }

    @Test
    public void micAllowedAfterARationaleResumesAfterTheTimers() throws Exception {
        // Makes a RECORD_AUDIO rationale due; tab 5 then opens with no permission granted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        open(5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // Delivers the grant by hand, with request code 2 and result 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        fragment(MicFragment.class).onRequestPermissionsResult(2, new String[]{RECORD_AUDIO}, new int[]{0});
        File recording = new File(Environment.getExternalStorageDirectory(), "Elight.log");
        activity.findViewById(R.id.clock_ibtn).performClick();
        // The file must not exist while the timer screen is being started; it must appear only
        // after the timer activity is destroyed.
        assertFalse(recording.exists());
        Robolectric.buildActivity(TimerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();
        Harness.idle();
        assertTrue(recording.exists());
    }
}
