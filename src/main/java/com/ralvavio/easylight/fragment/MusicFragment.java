/*
 * Plays audio files found in the media store and turns the playing sound into colour bytes that
 * are sent through MainActivity.writeData. Once the read-storage permission is granted, a worker
 * thread queries the songs and passes the list to mHandler, which fills mSongs on the handler's
 * thread. The list dialog then picks what to play, and play() hands the file path to
 * MediaPlayerManager. Player callbacks drive the play/pause icon, the isPlay flag and a
 * once-a-second progress tick. Visibility changes, the timer-screen broadcast and onDestroy stop,
 * pause, resume or release the player.
 */
package com.ralvavio.easylight.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.bean.Artist;
import com.ralvavio.easylight.bean.Song;
import com.ralvavio.easylight.fragment.dialog.MusicListDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.service.MediaPlayerManager;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 音乐播放
 */

@RuntimePermissions
public class MusicFragment extends BaseFragment implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MusicListDialogFragment.OnItemOnClickListener, Visualizer.OnDataCaptureListener {

    private static final String TAG = MusicFragment.class.getSimpleName();
    /**
     * Set in onAttach by casting the context, so the fragment can only attach to a MainActivity;
     * null until then.
     */
    private MainActivity mMainActivity;
    /**
     * Inflated once and kept, so later onCreateView calls return the same view tree with its
     * widgets already bound.
     */
    private View mView;
    private TextView mCurTimeTv;
    private TextView mTotalTimeTv;
    private TextView mNameTv;
    private SeekBar mProgressbar;
    private ImageButton mPlayOrPauseIbtn;
    private ImageButton mNextIbtn;
    private ImageButton mPrevIbtn;
    private Button mAllMusicBtn;
    private Button mPlayMusicBtn;
    private MusicListDialogFragment mMusicListDialogFragment;
    private MediaPlayerManager mMediaPlayerManager;

    /**
     * Mirrors whether the pause icon is shown; play, onPrepared, onCompletion, onError, sendMode
     * and the play/pause button keep it in step with the player.
     */
    private boolean isPlay;
    /**
     * Index into mPlaySongs of the current track; prevVideo and nextVideo wrap it around both ends
     * of the list.
     */
    private int mCurrentPos = 0;

    /**
     * Last value given to setUserVisibleHint; it gates the timer pause/resume and the stop in
     * sendMode.
     */
    private boolean mIsVisibleToUser;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Resumes playback only if clickTimerListener paused a playing track while this page was
     * visible; clearing tempIsPlay keeps a second broadcast from restarting it.
     */
    private BroadcastReceiver mTimeractivityCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsVisibleToUser && mMediaPlayerManager != null)
                if (tempIsPlay) {
                    mMediaPlayerManager.start();
                    tempIsPlay = false;
                }

        }
    };


    private static final int HANDLER_ALL_MUSIC = 1;
    private static final int HANDLER_PLAY_MUSIC = 2;
    /**
     * Refreshes the elapsed time and seek bar, then reposts itself one second later until it is
     * removed.
     */
    public static final int UPDATE_PROGREE = 3;

    /**
     * Every song found in the media store; the whole list is replaced each time a query result
     * arrives.
     */
    private List<Song> mSongs = new ArrayList<>();
    /**
     * Play queue indexed by mCurrentPos; passed to the list dialog together with mSongs.
     */
    private List<Song> mPlaySongs = new ArrayList<>();

    /**
     * Built with the default constructor, so it runs on the thread that created the fragment;
     * getMusic posts its result here from the worker thread, so mSongs is only changed in this
     * handler.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_ALL_MUSIC:
                    List<Song> songs = (List<Song>) msg.obj;
                    mSongs.clear();
                    mSongs.addAll(songs);
                    break;
                case UPDATE_PROGREE:
                    updateCurTime(mMediaPlayerManager.getCurrentPosition());
                    mProgressbar.setProgress(mMediaPlayerManager.getCurrentPosition());
                    // Reposting keeps the tick alive; removeMessages in onError and
                    // removeCallbacksAndMessages in sendMode and stop end the loop.
                    mHandler.sendEmptyMessageDelayed(UPDATE_PROGREE, 1000);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Audio table on shared storage, read with songColumn and sorted by id.
     */
    final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    String orderById = MediaStore.Audio.Media._ID;

    /**
     * getMusic reads these by index: 0 id, 1 artist, 2 file path, 3 duration, 4 title, 5 display
     * name; reordering the array changes which field each setter receives.
     */
    String[] songColumn = {
            MediaStore.Audio.Media._ID,     //id
            MediaStore.Audio.Media.ARTIST,  //artist, 作者
            MediaStore.Audio.Media.DATA,    //_data, 文件全路径
            MediaStore.Audio.Media.DURATION,  //duration, 时长
            MediaStore.Audio.Media.TITLE,  //title, 显示的名字
            MediaStore.Audio.Media.DISPLAY_NAME,  //_display_name,  显示的名字
    };

    /**
     * onAttach调用这个
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i("onAttach");
        mMainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_music, container, false);
        }
        return mView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        // init must run before the permission check, because the check may call
        // doReadOnNeedsPermission at once, and playback needs the views and the manager in place.
        init();
        MusicFragmentPermissionsDispatcher.doReadOnNeedsPermissionWithCheck(this);

    }

    /**
     * 一些初始化
     */
    private void init() {
        initView();
        initDate();
        initBroadcastReceiver();
        // Stops the new player at once if the page is already hidden when the view is built.
        sendMode();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mCurTimeTv = (TextView) mView.findViewById(R.id.cur_time_tv);
        mTotalTimeTv = (TextView) mView.findViewById(R.id.total_time_tv);
        mNameTv = (TextView) mView.findViewById(R.id.name_tv);
        mProgressbar = (SeekBar) mView.findViewById(R.id.progress_bar);
        mProgressbar.setOnSeekBarChangeListener(this);
        mPlayOrPauseIbtn = (ImageButton) mView.findViewById(R.id.play_or_pause_ibtn);
        mNextIbtn = (ImageButton) mView.findViewById(R.id.next_ibtn);
        mPrevIbtn = (ImageButton) mView.findViewById(R.id.prev_ibtn);
        mAllMusicBtn = (Button) mView.findViewById(R.id.all_music_btn);
        mPlayMusicBtn = (Button) mView.findViewById(R.id.play_music_btn);

        mPlayOrPauseIbtn.setOnClickListener(this);
        mNextIbtn.setOnClickListener(this);
        mPrevIbtn.setOnClickListener(this);
        mAllMusicBtn.setOnClickListener(this);
        mPlayMusicBtn.setOnClickListener(this);
    }

    /**
     * 初始化一些数据
     */
    private void initDate() {
        // A view built again gets a new manager, so the old one's player is released first.
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.release();
        }
        mMediaPlayerManager = new MediaPlayerManager(getActivity());
        mMediaPlayerManager.setOnPreparedListener(this);
        mMediaPlayerManager.setOnCompletionListener(this);
        mMediaPlayerManager.setOnErrorListener(this);
        // Registers this fragment for the visualizer callbacks handled further down.
        mMediaPlayerManager.setDataCaptureListener(this);
    }

    /**
     * 初始化广播接收器，
     * 当音乐播放页面被关闭后，继续播放
     */
    private void initBroadcastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mMainActivity);
        // A view built again registers again, so the earlier registration is dropped first.
        mLocalBroadcastManager.unregisterReceiver(mTimeractivityCloseReceiver);
        IntentFilter mIntentFilter = new IntentFilter();
        // Only broadcasts carrying exactly this action reach the receiver.
        mIntentFilter.addAction("action_com.ralvavio.easylight.activity.TimerActivity_close");
        mLocalBroadcastManager.registerReceiver(mTimeractivityCloseReceiver, mIntentFilter);
    }


    @Override
    public void onClick(View v) {
        // Until the storage permission is granted, no control works; a tip dialog says why.
        if (!isReadOnNeedsPermission) {
            musicPermissionTip();
            return;
        }
        switch (v.getId()) {
            case R.id.play_or_pause_ibtn:
                // States -1 and 0 are treated as no track loaded; any other state toggles pause
                // and resume on the current track.
                if (mMediaPlayerManager.getCurrentState() != -1 && mMediaPlayerManager.getCurrentState() != 0) {
                    if (isPlay) {
                        mMediaPlayerManager.pause();
                        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.play_selector));
                        isPlay = false;
                    } else {
                        mMediaPlayerManager.start();
                        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.pause_selector));
                        isPlay = true;
                    }
                } else if (mPlaySongs.size() > 0) {
                    if (!mMediaPlayerManager.isPlaying()) {
                        mCurrentPos = 0;
                        play();
                        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.pause_selector));
                        isPlay = true;
                    }

                }
                break;
            case R.id.all_music_btn:  //全部音乐按钮
                // The dialog is built once and reused, and both buttons pass it the current lists
                // before showing it.
                if (mMusicListDialogFragment == null) {
                    mMusicListDialogFragment = new MusicListDialogFragment();
                    mMusicListDialogFragment.setOnItemOnClickListener(this);
                }
                mMusicListDialogFragment.setData(mSongs, mPlaySongs);
                mMusicListDialogFragment.show(getFragmentManager(), MusicListDialogFragment.TAG);

                break;
            case R.id.play_music_btn: //播放音乐按钮
                if (mMusicListDialogFragment == null) {
                    mMusicListDialogFragment = new MusicListDialogFragment();
                    mMusicListDialogFragment.setOnItemOnClickListener(this);
                }
                mMusicListDialogFragment.setData(mSongs, mPlaySongs);
                mMusicListDialogFragment.show(getFragmentManager(), MusicListDialogFragment.TAG);
                break;
            case R.id.prev_ibtn:
                prevVideo();
                break;
            case R.id.next_ibtn:
                nextVideo();
                break;
            default:
                break;

        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * 当手指触碰时触发
     *
     * @param seekBar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 当手指放开时触发
     *
     * @param seekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in the player's milliseconds, because onPrepared set the bar's max to the
        // track duration.
        mMediaPlayerManager.seekTo(seekBar.getProgress());
    }


    /**
     * Starts the progress tick at once, sizes the seek bar to the duration and flags only the
     * current queue entry as playing. mCurrentPos must still point at the song that was prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtils.i("onPrepared");
        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.pause_selector));
        isPlay = true;
        mHandler.sendEmptyMessageDelayed(UPDATE_PROGREE, 0);
        mProgressbar.setMax(mp.getDuration());
        updateCurTime(mMediaPlayerManager.getCurrentPosition());
        updateTotalTime(mp.getDuration());
        for (Song song : mPlaySongs) {
            song.setPlay(false);
        }
        mPlaySongs.get(mCurrentPos).setPlay(true);
    }

    /**
     * Advances to the next queue entry, wrapping to the first after the last, so the queue
     * repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.i("onCompletion");
        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.play_selector));
        isPlay = false;
        nextVideo();

    }

    /**
     * Stops the tick and resets the labels and bar to zero, so no stale position stays on screen.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mHandler.removeMessages(UPDATE_PROGREE);
        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.play_selector));
        isPlay = false;
        mProgressbar.setMax(0);
        updateCurTime(0);
        updateTotalTime(0);
        return false;
    }

    /**
     * 更新现在音乐的时间
     *
     * @param curTime
     */
    private void updateCurTime(int curTime) {
        mCurTimeTv.setText(Utils.toTime(curTime));
    }

    /**
     * 更新音乐的总时间
     *
     * @param totalTime
     */
    private void updateTotalTime(int totalTime) {
        mTotalTimeTv.setText(Utils.toTime(totalTime));
    }

    /**
     * With 3 songs and mCurrentPos 0, pos becomes -1 and wraps to 2; an empty queue does nothing.
     */
    protected void prevVideo() {
        int count = mPlaySongs.size();
        if (count > 0) {
            int pos = mCurrentPos - 1;
            if (pos == -1) {
                pos = count - 1;
            }
            mCurrentPos = pos;
            play();
        }
    }

    /**
     * With 3 songs and mCurrentPos 2, pos 3 is not below count, so it wraps to 0.
     */
    public void nextVideo() {
        int count = mPlaySongs.size();
        if (count > 0) {
            int pos = mCurrentPos + 1;
            if (count <= pos) {
                pos = 0;
            }
            mCurrentPos = pos;
            play();
        }
    }


    /**
     * Sets the pause icon and isPlay before the player is prepared; onPrepared later fills in the
     * times. mCurrentPos must be a valid index in mPlaySongs, or get throws.
     */
    private void play() {
        mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.pause_selector));
        isPlay = true;
        Song song = mPlaySongs.get(mCurrentPos);
        mMediaPlayerManager.play(song.getFilePath());
        mNameTv.setText(song.getDisplayName());
    }


    /**
     * Runs on the worker thread started by doReadOnNeedsPermission. It builds a fresh list and
     * posts it through mHandler instead of touching mSongs, so the handler's thread receives a
     * complete list in one step.
     */
    private void getMusic() {
        LogUtils.i("getMusic");
        Cursor c = mContext.getContentResolver().query(mediaUri, songColumn, null, null, orderById);
        // querying music here

        List<Song> songs = new ArrayList<>();
        while (c.moveToNext()) {
            Song song = new Song();
            song.setDurationTime(getColumnIndex(c, songColumn[3]));
            song.setFilePath(getColumnString(c, songColumn[2]));
            song.setName(getColumnString(c, songColumn[4]));
            song.setDisplayName(getColumnString(c, songColumn[5]));
            String artistName = getColumnString(c, songColumn[1]);
            // Only the artist name comes from the row; -1 and null are passed for the other
            // fields.
            song.setArtist(new Artist(-1, artistName, null));
            song.setId(getColumnIndex(c, songColumn[0]));
            songs.add(song);

        }
        c.close();
        LogUtils.i("songs.size = " + songs.size());
        Message msg = new Message();
        msg.what = HANDLER_ALL_MUSIC;
        msg.obj = songs;
        mHandler.sendMessage(msg);


    }

    /**
     * Reads the named column of the current row as an int; used here for id and duration.
     */
    protected int getColumnIndex(Cursor cursor, String coloumnName) {
        return cursor.getInt(cursor.getColumnIndex(coloumnName));
    }

    protected String getColumnString(Cursor cursor, String coloumnName) {
        return cursor.getString(cursor.getColumnIndex(coloumnName));
    }

    /**
     * Whether a track was playing when the timer was clicked; set by clickTimerListener and
     * consumed by the close receiver.
     */
    private boolean tempIsPlay = false;

    /**
     * 当点击Timer的时候
     */
    public void clickTimerListener() {
        // Pauses only when this page is visible and a track is playing, and records that so the
        // close broadcast can resume it.
        if (mIsVisibleToUser) {
            if (mMediaPlayerManager != null) {
                tempIsPlay = mMediaPlayerManager.isPlaying();
                if (tempIsPlay) {
                    mMediaPlayerManager.pause();
                }
            }
        }
    }


    /**
     * 判断页面是否可见
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
        // Each time the page becomes visible after attach, the permission check runs again, which
        // reloads the song list when permission is held.
        if (mMainActivity != null && mIsVisibleToUser) {
            MusicFragmentPermissionsDispatcher.doReadOnNeedsPermissionWithCheck(this);
        }

        // Becoming hidden stops playback through sendMode.
        sendMode();

    }

    /**
     * 页面不可见时停止播放
     */
    private void sendMode() {
        // While attached but hidden, clears every pending handler message and stops the player.
        // The icon reset relies on initView having run, which holds whenever the manager exists,
        // because init creates the views first.
        if (mMainActivity != null) {
            if (!mIsVisibleToUser) {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                if (mMediaPlayerManager != null) {
                    mMediaPlayerManager.stop();
                    mPlayOrPauseIbtn.setBackground(getResources().getDrawable(R.drawable.play_selector));
                    isPlay = false;
                }
            }
        }
    }

    /**
     * 当界面销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        // mLocalBroadcastManager is set in initBroadcastReceiver, so this relies on
        // onActivityCreated having run.
        mLocalBroadcastManager.unregisterReceiver(mTimeractivityCloseReceiver);
        stop();

    }

    /**
     * Clears the handler first so no tick touches the player, then releases the visualizer before
     * stopping and releasing the player.
     */
    public void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.releaseVisualizer();
            mMediaPlayerManager.stop();
            mMediaPlayerManager.release();
        }
    }


    @Override
    public void onItemAllOnClick(int position) {
    }

    @Override
    public void onItemPlayOnClick(int position) {
        // position is taken as an index into mPlaySongs.
        mCurrentPos = position;
        play();
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

    }

    /**
     * Reads the byte as unsigned (0..255), scales it so 120 reaches full brightness and caps it at
     * 255. For example, -56 becomes 200, 200/120*255 = 425, capped to 255; 60 gives 127.5, rounded
     * to 128.
     */
    private int getRGB(byte b) {
        int rgb = b;
        if (rgb < 0) {
            rgb = b + 256;
        }
        rgb = Math.round(rgb / 120f * 255f);
        if (rgb > 255) {
            rgb = 255;
        }
        LogUtils.i("rgb == " + rgb);
        return rgb;
    }

    /**
     * A random channel gets fft[1], and the other two get fft[2] and fft[3] in channel order. With
     * dRgb 1 the bytes are getRGB(fft[2]), getRGB(fft[1]), getRGB(fft[3]), then the fixed fourth
     * byte; all four go to writeData with the two Global ids.
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        /**获取颜色通道**/
        Random random = new Random();
        int dRgb = random.nextInt(3);
        byte[] data = new byte[4];

        data[dRgb] = (byte) getRGB(fft[1]);
        if (dRgb == 0){
            data[1] = (byte) getRGB(fft[2]);
            data[2] = (byte) getRGB(fft[3]);
        } else if (dRgb == 1) {
            data[0] = (byte) getRGB(fft[2]);
            data[2] = (byte) getRGB(fft[3]);
        } else if (dRgb == 2) {
            data[0] = (byte) getRGB(fft[2]);
            data[1] = (byte) getRGB(fft[3]);
        }

        data[3] = (byte) 0x05;
        mMainActivity.writeData(Global.UUID_E5, Global.UUID_WIRE_RGB, data);
    }

    /***************权限**********************/
    private boolean isReadOnNeedsPermission = false;    //isReadOnNeedsPermission == false  表示请求权限有问题
    /**
     * Runs once READ_EXTERNAL_STORAGE is held, either at once or after a granted request result.
     * It unlocks the controls and starts a new query thread on every call.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void doReadOnNeedsPermission() {
        LogUtils.i("doReadOnNeedsPermission");
        isReadOnNeedsPermission = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getMusic();
            }
        }).start();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which calls the granted, denied or never-ask
        // handler.
        MusicFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    void doReadOnShowRationale(PermissionRequest request) {
        // proceed requests the permission at once without showing an explanation; the flag stays
        // false until a granted result sets it.
        request.proceed();
        isReadOnNeedsPermission = false;

    }


    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    void doReadOnPermissionDenied() {
        isReadOnNeedsPermission = false;
        musicPermissionTip();

    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void doReadOnNeverAskAgain() {
        isReadOnNeedsPermission = false;
        musicPermissionTip();
    }

    /**
     * Shown on denial and whenever a control is pressed without permission; its single button only
     * dismisses it.
     */
    private void musicPermissionTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.music_permission_tip);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
