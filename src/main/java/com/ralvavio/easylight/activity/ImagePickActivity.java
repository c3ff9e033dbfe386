/*
 * Lets the user pick a colour from a scene image and adjust its brightness, sending each result to
 * the light as a local broadcast and storing the scene in the database. The intent action chooses
 * the mode: ACTION_NEW_IMAGE decodes an image file into a new Scene, and ACTION_EDIT_IMAGE loads a
 * stored one by id. Touches on ImagePickView set mRgb, mX, mY and the luma in lDcolor, and move
 * the seek bar to that luma; dragging the bar then scales mRgb into tempColor. On save, tempColor
 * is used over mRgb when set, and the scene is either inserted after a naming dialog or updated,
 * followed by a refresh broadcast.
 */
package com.ralvavio.easylight.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.db.SceneManager;
import com.ralvavio.easylight.fragment.dialog.SceneNameDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.ImageUtils;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ImagePickView;

/**
 * 拾色器
 */
public class ImagePickActivity extends BaseActivity implements View.OnClickListener, ImagePickView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener {

    public static final String ACTION_NEW_IMAGE = "action_new_image";
    public static final String ACTION_EDIT_IMAGE = "action_edit_image";

    private ImageButton mBackIbtn;
    private TextView mTitleTv;
    private TextView mSaveTv;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Intent mIntent;
    private ImagePickView mImagePickIv;
    private SeekBar mProgressSeekBar;
    /**
     * Colour and point of the last pick, which stay 0 for a new scene until the image is touched.
     */
    private int mRgb;
    private int mX;
    private int mY;
    private Scene mScene;
    /**
     * Luma of the picked colour. The weights sum to 1, so it stays within 0 to 255 and matches the
     * seek bar maximum.
     */
    private int lDcolor;
    private SceneManager mSceneManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pick);
        initView();
        initData();
    }

    private void initView() {
        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mBackIbtn.setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mTitleTv.setText(R.string.timer);
        mSaveTv = (TextView) findViewById(R.id.save_tv);
        mSaveTv.setOnClickListener(this);
        mImagePickIv = (ImagePickView) findViewById(R.id.image_pick);
        mImagePickIv.setOnColorChangedListener(this);
        mProgressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        mProgressSeekBar.setOnSeekBarChangeListener(this);
        // A maximum of 255 matches the luma scale, so progress equal to lDcolor reproduces the
        // picked colour.
        mProgressSeekBar.setMax(255);
    }

    private void initData() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mSceneManager = DaoUtils.getmSceneManagerInstance();
        mIntent = getIntent();
        // The intent must carry one of the two actions, because a null action makes the String
        // switch throw and any other action leaves mScene null.
        switch (mIntent.getAction()) {
            case ACTION_NEW_IMAGE:
                Uri imageUri = getIntent().getParcelableExtra("imageUri");
                // decodeFile returns null when the file cannot be decoded, which ends the activity
                // instead of creating a scene.
                Bitmap bitmap = BitmapFactory.decodeFile(imageUri.getPath());
                mScene = new Scene();
                if (bitmap != null) {
                    mTitleTv.setText(R.string.new_scene);
                    mScene.setImageData(ImageUtils.Bitmap2Bytes(bitmap));
                    mImagePickIv.setImageBitmap(ImageUtils.bytes2Bimap(mScene.getImageData()), mScene.getX(), mScene.getY());
                    mScene.setImageName("");
                    mScene.setIsLast(false);
                    // mRgb, mX and mY still hold their defaults here, and the real colour and
                    // point are written again on save.
                    mScene.setRgb(mRgb);
                    mScene.setX(mX);
                    mScene.setY(mY);
                } else {
                    finish();
                }
                break;
            case ACTION_EDIT_IMAGE:
                // -1 serves as the marker for a missing id.
                long id = mIntent.getLongExtra("sceneId", -1);
                if (id == -1) {
                    finish();
                } else {
                    mScene = mSceneManager.querBySceneId(id);
                    if (mScene != null) {
                        // Saving without a new pick keeps the scene's colour and point.
                        mRgb = mScene.getRgb();
                        mX = mScene.getX();
                        mY = mScene.getY();
                        mTitleTv.setText(mScene.getImageName());
                        mImagePickIv.setImageBitmap(ImageUtils.bytes2Bimap(mScene.getImageData()), mScene.getX(), mScene.getY());
                    } else {
                        finish();
                    }
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ibtn:
                finish();
                break;
            case R.id.save_tv:
                switch (mIntent.getAction()) {
                    case ACTION_NEW_IMAGE:
                        SceneNameDialogFragment sceneNameDialogFragment = new SceneNameDialogFragment();
                        sceneNameDialogFragment.setSceneName(0, getResources().getString(R.string.new_scene));
                        sceneNameDialogFragment.setOnConfirmListener(onConfirmListener);
                        sceneNameDialogFragment.show(getSupportFragmentManager(), SceneNameDialogFragment.TAG);
                        break;
                    case ACTION_EDIT_IMAGE:
                        // tempColor stays 0 until the brightness bar is moved after the last pick,
                        // so 0 means the picked colour is saved unchanged.
                        if (tempColor == 0) {
                            mScene.setRgb(mRgb);
                        } else {
                            mScene.setRgb(tempColor);
                        }
                        mScene.setX(mX);
                        mScene.setY(mY);
                        if (mSceneManager.updateObject(mScene)) {
                            mLocalBroadcastManager.sendBroadcast(new Intent("action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata"));
                            finish();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Runs only for a new scene, after the user names it; the activity closes only if the insert
     * succeeds.
     */
    private SceneNameDialogFragment.OnConfirmListener onConfirmListener = new SceneNameDialogFragment.OnConfirmListener() {
        @Override
        public void onConfirm(int pos, String sceneName) {
            mScene.setImageName(sceneName);
            if (tempColor == 0) {
                mScene.setRgb(mRgb);
            } else {
                mScene.setRgb(tempColor);
            }
            mScene.setX(mX);
            mScene.setY(mY);
            if (mSceneManager.insertObject(mScene)) {
                mLocalBroadcastManager.sendBroadcast(new Intent("action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata"));
                finish();
            }
        }
    };
    /**
     * True while progress is set from code, so onProgressChanged ignores it, and false only while
     * the user drags the bar.
     */
    private boolean isisAuto = true;

    @Override
    public void onColorChange(int eventAction, int x, int y, int color) {
        // A new pick discards any brightness adjustment made to the previous colour.
        tempColor = 0;
        isisAuto = true;
        mX = x;
        mY = y;
        mRgb = color;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        LogUtils.i("r = " + r);
        LogUtils.i("g = " + g);
        LogUtils.i("b = " + b);
        // Each channel is weighted and rounded separately, so pure red (255, 0, 0) gives 76 + 0 +
        // 0 = 76.
        lDcolor = Math.round(0.299f * r) + Math.round(0.587f * g) + Math.round(0.114f * b);
        LogUtils.i("lDcolor = " + lDcolor);
        // isisAuto is true here, so this move made from code does not trigger updateColor.
        mProgressSeekBar.setProgress(lDcolor);
        // The end of a touch is always sent, while moves in between are sent only when
        // Utils.isFastDoubleSpace returns false, which limits how often packets go out.
        if (eventAction == MotionEvent.ACTION_UP) {
            sendColorData(r, g, b);
        } else {
            if (!Utils.isFastDoubleSpace()) {
                sendColorData(r, g, b);
            }
        }
    }

    private void sendColorData(int r, int g, int b) {
        // The packet holds red, green and blue, followed by a fixed 0x07 byte.
        byte[] data = new byte[4];
        data[0] = (byte) r;
        data[1] = (byte) g;
        data[2] = (byte) b;
        data[3] = 0x07;
        Intent intent = new Intent("action_com.ralvavio.easylight.activity.ImagePickActivity_write_data");
        intent.putExtra("key_group_uuid_service", Global.UUID_E5.toString());
        intent.putExtra("key_child_uuid_service", Global.UUID_WIRE_RGB.toString());
        intent.putExtra("key_send_data", data);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!isisAuto) {
            updateColor(true, seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isisAuto = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final position once more, then restores isisAuto so later moves made from code
        // are ignored.
        updateColor(true, seekBar.getProgress());
        isisAuto = true;
    }

    /**
     * Color.rgb sets alpha to 0xFF, so any colour from updateColor is non-zero, even black, and 0
     * can mark an unadjusted colour.
     */
    private int tempColor = 0;

    private void updateColor(boolean isSend, int progress) {
        // Scales each channel by progress over the pick's luma: for pure red with lDcolor 76,
        // progress 38 gives 127.5, rounded to 128, and progress 152 gives 510, clamped to 255.
        int r = Math.round((float) (Color.red(mRgb) * progress) / lDcolor);
        int g = Math.round((float) (Color.green(mRgb) * progress) / lDcolor);
        int b = Math.round((float) (Color.blue(mRgb) * progress) / lDcolor);
        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }
        tempColor = Color.rgb(r, g, b);
        mImagePickIv.setColorPick(tempColor);
        // With isSend true the colour is sent at once; otherwise it is throttled like a touch
        // move.
        if (isSend) {
            sendColorData(r, g, b);
        } else {
            if (!Utils.isFastDoubleSpace()) {
                sendColorData(r, g, b);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImagePickIv.recycle();
    }
}
