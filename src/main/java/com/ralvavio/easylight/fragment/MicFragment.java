/*
 * Turns live microphone loudness into four-byte colour packets while this page is shown. Recording
 * starts through the permission check in onActivityCreated and setUserVisibleHint, which leads to
 * sendMode. initMediaRecorder then records into a scratch file and starts a thread that posts a
 * message every 100 ms to mHandler. The handler reads the peak amplitude, scales it by the seek
 * bar sensitivity and sends the bytes through MainActivity.writeData. Hiding the page, destroying
 * the fragment or a timer click stops the recorder and clears isAlive, which ends the polling
 * loop. A local broadcast later restarts recording if a timer click had stopped it.
 */
package com.ralvavio.easylight.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.RecordView;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MicFragment extends BaseFragment implements Runnable, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = MicFragment.class.getSimpleName();

    private MainActivity mMainActivity;

    private TextView mMicroSensitivityTv;
    private SeekBar mMicroSensitivitySeekbar;
    private int mMicrophoneSensitivity;
    private float mMicrophoneSensitivityF;


    private MediaRecorder mMediaRecorder;
    private File mSaveFile;
    private RecordView rv;
    private View mView;
    private LocalBroadcastManager mLocalBroadcastManager;
    private boolean mIsVisibleToUser;
    /**
     * Restarts recording when the timer-close broadcast arrives, but only if the page is visible
     * and clickTimerListener had stopped a running recording; tempIsAlive is then cleared, so a
     * repeated broadcast does nothing.
     */
    private BroadcastReceiver mTimeractivityCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.i("来了");
            if (mIsVisibleToUser&&tempIsAlive) {
                initMediaRecorder();
                tempIsAlive = false;
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment, so the recorder reads and
     * the RecordView update run there rather than on the polling thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mMediaRecorder != null) {
                // getMaxAmplitude gives the peak since the previous call, 0 to 32767, so each tick
                // sees the loudest sample of roughly the last 100 ms.
                int ratio = mMediaRecorder.getMaxAmplitude();
                // When Utils.isFastDoubleSpace() returns true the whole tick is skipped and
                // nothing is sent.
                if (!Utils.isFastDoubleSpace()) {
                    // Maps the peak onto 0..255, e.g. 16384 gives round(255 × 0.50002) = 128.
                    int rgbMax = (int) Math.round(255 * (Math.abs(ratio) / 32767.0));
                    // At the midpoint 50 the level is used unscaled. Above it the factor is added
                    // on top, so sensitivity 75 (factor 0.5) turns 128 into 128 + 64 = 192; below
                    // it the level is multiplied, so 25 (factor 0.5) turns 128 into 64.
                    if (mMicrophoneSensitivity != 50) {
                        if (mMicrophoneSensitivity > 50) {
                            int tempRgbMax = Math.round(rgbMax * mMicrophoneSensitivityF);
                            rgbMax += tempRgbMax;
                        } else {
                            rgbMax = Math.round(rgbMax * mMicrophoneSensitivityF);
                        }
                        // Only boosting can pass 255, e.g. sensitivity 100 doubles 200 to 400,
                        // which is clamped here.
                        if (rgbMax > 255) {
                            rgbMax = 255;
                        }
                    }
                    // rv.setVolume receives the scaled level times 50, so 0 to 12750.
                    rv.setVolume(rgbMax * 50);
                    LogUtils.i("rgbMax = "+rgbMax);
                    byte[] data = new byte[4];
                    final Random random = new Random();
                    // 0, 1, 2 权值相同
                    final int dRgb = random.nextInt(3);
                    // The chosen channel gets the full level; the byte cast keeps the low 8 bits,
                    // so 200 goes out as 0xC8.
                    data[dRgb] = (byte) rgbMax;
                    if (dRgb == 0) {
                        // 随机给另两个位置写值，范围[0, rgbMax 且不可大于rgbMax],
                        // nextInt(x) [0, x),支持0
                        data[1] = (byte) random.nextInt(rgbMax + 1);
                        data[2] = (byte) random.nextInt(rgbMax + 1);
                    } else if (dRgb == 1) {
                        data[0] = (byte) random.nextInt(rgbMax + 1);
                        data[2] = (byte) random.nextInt(rgbMax + 1);
                    } else if (dRgb == 2) {
                        data[0] = (byte) random.nextInt(rgbMax + 1);
                        data[1] = (byte) random.nextInt(rgbMax + 1);
                    }
                    data[3] = 3;
                    // A packet goes out on every tick that passes the check above, about ten per
                    // second while recording.
                    mMainActivity.writeData(Global.UUID_E5.toString(), Global.UUID_WIRE_RGB.toString(), data);
                }

            }
        }
    };

    /**
     * 声音模式是否活跃
     */
    private boolean isAlive = false;
    /**
     * Remembers whether recording was running when clickTimerListener stopped it, for the
     * broadcast receiver to restore.
     */
    private boolean tempIsAlive = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i("onAttach");
        // The cast requires the host to be MainActivity; setUserVisibleHint and sendMode treat
        // this reference being non-null as the sign the fragment is attached.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        // The view is inflated once and reused when the fragment's view is rebuilt, so init and
        // the receiver registration in onActivityCreated run again on the same widgets.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_mic, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        init();
        initBroadcastReceiver();
        // If the permission is already granted this goes straight to sendMode, which starts
        // recording when the page is visible.
        MicFragmentPermissionsDispatcher.doNeedsPermissionWithCheck(this);
        LogUtils.i("  MicFragmentPermissionsDispatcher.doNeedsPermissionWithCheck(this)");

    }


    private void init() {
        rv = (RecordView) mView.findViewById(R.id.record_view);
        mMicroSensitivityTv = (TextView) mView.findViewById(R.id.micro_sensitivity_tv);
        mMicroSensitivitySeekbar = (SeekBar) mView.findViewById(R.id.micro_sensitivity_seekbar);
        mMicroSensitivitySeekbar.setOnSeekBarChangeListener(this);

        // Range 0 to 100 with 50 as the neutral point; setting the progress after registering the
        // listener lets onProgressChanged compute mMicrophoneSensitivityF when the value changes.
        mMicroSensitivitySeekbar.setMax(100);
        mMicrophoneSensitivity = 50;
        mMicroSensitivitySeekbar.setProgress(mMicrophoneSensitivity);
        mMicroSensitivityTv.setText(getResources().getString(R.string.microphone_sensitivity) + ":" + mMicrophoneSensitivity + "%");
    }

    /**
     * 初始化 MediaRecorder
     */
    private void initMediaRecorder() {
        // isAlive is set before the thread starts so the loop in run() does not exit at once.
        isAlive = true;
        LogUtils.i("initMediaRecorder");
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        // MediaRecorder needs source, then format, then encoder, then output file before
        // prepare(); another order makes these calls throw IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // The recording goes to a scratch file in the external storage root that stopMediaRecorder
        // deletes; only the amplitude is used.
        mSaveFile = new File(Environment.getExternalStorageDirectory().getPath(), "Elight.log");
        if (!mSaveFile.exists()) {
            try {
                mSaveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mMediaRecorder.setOutputFile(mSaveFile.getAbsolutePath());
        try {
            // If prepare() fails the exception is only logged, and start() below then throws and
            // takes the release path.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mMediaRecorder.start();
            LogUtils.i("mMediaRecorder.start()");
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The polling thread still starts. Releasing and dropping the recorder frees the
            // microphone and makes the handler skip amplitude reads.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        // Each call starts a new polling thread, so callers reach this through sendMode's isAlive
        // check or after a stop.
        Thread thread = new Thread(this);
        thread.start();
    }

    private void initBroadcastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mMainActivity);
        // A view built again registers again, so the earlier registration is dropped first.
        mLocalBroadcastManager.unregisterReceiver(mTimeractivityCloseReceiver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_com.ralvavio.easylight.activity.TimerActivity_close");
        mLocalBroadcastManager.registerReceiver(mTimeractivityCloseReceiver, intentFilter);
    }

    @Override
    public void run() {
        // Posts one tick every 100 ms until isAlive is cleared; the flag is checked only between
        // sleeps, so a stop can let one more tick through, which the handler skips once the
        // recorder is null.
        while (isAlive) {
            mHandler.sendEmptyMessage(0);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
        // Before onAttach mMainActivity is null and the check is skipped; onActivityCreated runs
        // it later.
        if (mMainActivity != null) {
            MicFragmentPermissionsDispatcher.doNeedsPermissionWithCheck(this);
        }
    }

    /**
     * Starts recording when the page is visible and not already recording, and stops it when
     * hidden; a visible page that is already recording is left alone.
     */
    private void sendMode() {
        if (mMainActivity != null) {
            if (mIsVisibleToUser) {
                if (!isAlive) {
                    initMediaRecorder();
                }
            } else {
                 isAlive = false;
                stopMediaRecorder();
            }

        }
    }

    /**
     * On a timer click, if the page is visible, records in tempIsAlive whether recording was on
     * and stops it; the timer-close receiver restarts it.
     */
    public void clickTimerListener(){
        if(mIsVisibleToUser){
            tempIsAlive = isAlive;
            if(tempIsAlive){
                stopMediaRecorder();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        isAlive = false;
        if (mHandler != null) {
            // Pending ticks are dropped so none reach the handler after the fragment is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        mLocalBroadcastManager.unregisterReceiver(mTimeractivityCloseReceiver);
        stopMediaRecorder();
    }

    public void stopMediaRecorder() {
        LogUtils.i("stopMediaRecorder");
        isAlive = false;
        if (mMediaRecorder != null) {
            try {
                // stop() throws if the recorder never started or got no audio yet; release() still
                // runs afterwards.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();     // 将麦克风释放
            mMediaRecorder = null;
        }
        // The scratch recording is deleted each time recording stops.
        if (mSaveFile != null && mSaveFile.exists()) {
            mSaveFile.delete();
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The handler reads this value live, so the scale factor follows it while dragging too.
        mMicrophoneSensitivity = seekBar.getProgress();
        mMicroSensitivityTv.setText(getResources().getString(R.string.microphone_sensitivity) + ":" + mMicrophoneSensitivity);
        // Recomputes the scale factor on every change rather than only on release.
        onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mMicrophoneSensitivity = seekBar.getProgress();
        mMicroSensitivityTv.setText(getResources().getString(R.string.microphone_sensitivity) + ":" + mMicrophoneSensitivity + "%");
        // Factor mapping: 50 gives 1; above 50 gives (s - 50) / 50, which the handler adds on top
        // of the level, so 100 doubles it; below 50 gives s / 50 as a plain multiplier, so 0
        // silences it.
        if (mMicrophoneSensitivity == 50) {
            mMicrophoneSensitivityF = 1;
        } else {
            if (mMicrophoneSensitivity > 50) {
                mMicrophoneSensitivityF = (mMicrophoneSensitivity - 50) / (float) 50;
            } else {
                mMicrophoneSensitivityF = (float) mMicrophoneSensitivity / (float) 50;
            }
        }
    }

    // **************** MicFragment 启用录音权限 Start********

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    void doNeedsPermission() {
        // Reached only once RECORD_AUDIO is granted, from the dispatcher's check or from the
        // permission result.
        LogUtils.i("doNeedsPermission");
        sendMode();
    }

    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void doOnShowRationale(PermissionRequest request) {
        // Recording is stopped and the system request is made at once, without showing any
        // rationale.
        stopMediaRecorder();
        LogUtils.i("doOnShowRationale");
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    void doOnPermissionDenied() {
        LogUtils.i("doOnPermissionDenied");
        // Denial and never-ask-again show the same dialog, and recording stays off.
        recordAudioPermissionTip();
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void doOnNeverAskAgain() {
        LogUtils.i("doOnNeverAskAgain");
        recordAudioPermissionTip();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher reacts only to its own request code and ignores others.
        MicFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void recordAudioPermissionTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.mic_permission_tip);
        // The only button just closes the dialog; it does not ask for the permission again.
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    // **************** MicFragment 启用录音权限 End********
}
