/*
 * Samples colours from a camera preview, shows each colour as a swatch with its red, green and
 * blue values, and sends it to the host activity as a four-byte write. CameraView reports colours
 * through onColorChange, which posts them to mHandler. The handler then updates the views and
 * performs the write on its looper's thread. A radio group switches between continuous sampling
 * and a manual mode that samples only while the touch button is held. The camera is opened or
 * closed from resume and pause while visible, and through sendMode once the permission check
 * grants the camera.
 */
package com.ralvavio.easylight.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.view.ColorView;
import com.ralvavio.easylight.view.camera.CameraView;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CameraFragment extends BaseFragment implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener, CameraView.OnColorChangedListener {
    private static final String TAG = CameraFragment.class.getSimpleName();

    private View mView;
    private RadioGroup mRg;
    private CameraView mCameraView;
    private ColorView mColorView;
    private TextView mRColorTv;
    private TextView mGColorTv;
    private TextView mBColorTv;
    private Button mTouchColorBtn;

    private MainActivity mMainActivity;
    private boolean mIsVisibleToUser;

    /**
     * Built without a looper argument, so it binds to the looper of the thread that constructs the
     * fragment. Each message's obj must hold the Integer colour that onColorChange puts there;
     * msg.what is never read.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int color = (int) msg.obj;
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            mColorView.setColor(color);
            mRColorTv.setText(String.valueOf(r));
            mGColorTv.setText(String.valueOf(g));
            mBColorTv.setText(String.valueOf(b));

            // Each channel (0..255) is cast to a signed byte but keeps its bit pattern, e.g. red
            // 200 becomes -56, which is 0xC8. The write needs onAttach to have set mMainActivity.
            byte[] data = new byte[]{(byte) r, (byte) g, (byte) b, (byte) 0x06};
            mMainActivity.writeData(Global.UUID_E5.toString(), Global.UUID_WIRE_RGB.toString(), data);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity or this cast throws. The reference serves both as the
        // write target and as the "attached" test in setUserVisibleHint.
        mMainActivity = (MainActivity) context;
        LogUtils.i("onAttach");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        // The view is inflated only once and reused if the view is recreated, so init later looks
        // up the same child views again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_camaer, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");

        // init must run first, because a granted check reaches sendMode, which uses mCameraView.
        init();

        CameraFragmentPermissionsDispatcher.doNeedsPermissionWithCheck(this);
    }

    private void init() {
        mRg = (RadioGroup) mView.findViewById(R.id.rg);
        mCameraView = (CameraView) mView.findViewById(R.id.camera_texture_view);
        mColorView = (ColorView) mView.findViewById(R.id.color_view);
        mRColorTv = (TextView) mView.findViewById(R.id.r_color_tv);
        mGColorTv = (TextView) mView.findViewById(R.id.g_color_tv);
        mBColorTv = (TextView) mView.findViewById(R.id.b_color_tv);


        mTouchColorBtn = (Button) mView.findViewById(R.id.touch_color_btn);

        mCameraView.setOnColorChangedListener(this);
        mRg.setOnCheckedChangeListener(this);
        mTouchColorBtn.setOnTouchListener(this);

        // check() may notify the listener set above; the explicit isAuto(false) keeps manual mode
        // either way.
        mRg.check(R.id.manual_rb);
        mCameraView.isAuto(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Works as press-and-hold: DOWN starts sampling and UP stops it. Without permission, DOWN
        // shows the tip and returns true, which consumes the gesture. Every other path returns
        // false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mIsNeedsPermission) {
                    cameraPermissionTip();
                    return true;
                } else {
                    mCameraView.isAuto(true);
                }
                break;

            case MotionEvent.ACTION_UP:
                mCameraView.isAuto(false);
                break;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Auto hides the button and samples continuously; manual shows the button and stops
        // sampling until the button is pressed.
        switch (checkedId) {
            case R.id.auto_rb:
                mTouchColorBtn.setVisibility(View.GONE);
                mCameraView.isAuto(true);
                break;

            case R.id.manual_rb:
                mTouchColorBtn.setVisibility(View.VISIBLE);
                mCameraView.isAuto(false);
                break;
        }
    }

    /**
     * Before onAttach, mMainActivity is null, so only the flag is stored and onActivityCreated
     * runs the check later. After attach, each visibility change reruns the check, whose grant
     * path opens or closes the camera through sendMode.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;

        if (mMainActivity != null) {
            CameraFragmentPermissionsDispatcher.doNeedsPermissionWithCheck(this);
        }
    }

    @Override
    public void onColorChange(int color) {
        // Hands the colour to mHandler instead of touching the views directly. The what value is
        // set but not inspected.
        Message msg = new Message();
        msg.obj = color;
        msg.what = 1001;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("onResume");

        // A fragment that is not marked visible leaves the camera untouched on resume and pause.
        if (mIsVisibleToUser) {
            if (mCameraView != null) {
                mCameraView.openCamera();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i("onPause");
        if (mIsVisibleToUser) {
            if (mCameraView != null) {
                mCameraView.colseCamera();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.i("onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        // Closes the camera whatever the visibility flag says.
        mCameraView.colseCamera();
    }

    /**
     * Reached only from doNeedsPermission. It opens the camera when the fragment is visible and
     * closes it otherwise, so a visibility change routed through the permission check toggles the
     * camera.
     */
    private void sendMode() {
        if (mMainActivity != null) {
            if (mIsVisibleToUser) {
                if (mCameraView != null) {
                    mCameraView.openCamera();
                }
            } else {
                if (mCameraView != null) {
                    mCameraView.colseCamera();
                }
            }
        }
    }

    /**
     * Lets callers close the camera; the null check allows calling before init has run.
     */
    public void stop() {
        if (mCameraView != null) {
            mCameraView.colseCamera();
        }
    }


    //-----------------------------权限处理---------------------------------------
    private boolean mIsNeedsPermission = false;

    /**
     * The only place mIsNeedsPermission becomes true. onTouch reads it to decide whether manual
     * sampling may start.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void doNeedsPermission() {
        mIsNeedsPermission = true;
        sendMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    void doOnShowRationale(PermissionRequest request) {
        // No rationale is shown: the flag is cleared and the system request is made again at once.
        mIsNeedsPermission = false;
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void doOnPermissionDenied() {
        mIsNeedsPermission = false;
        // Plain denial and never-ask-again both lead to the same tip dialog.
        cameraPermissionTip();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void doOnNeverAskAgain() {
        mIsNeedsPermission = false;
        cameraPermissionTip();
    }

    private void cameraPermissionTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.camera_permission_tip);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
