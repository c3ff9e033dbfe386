/*
 * Lets the user pick a colour and brightness for a DIYColor that arrives in the launching intent
 * under "key_DiyColor". Both changes from the picker view and moves of the brightness seek bar go
 * through setColorViewAndWriteData, which scales the chosen RGB by the brightness percentage,
 * shows the result and stores it in mDiyColor. Save broadcasts mDiyColor locally to a receiver
 * chosen by the launch action and closes the screen; back closes it without sending. A
 * connection-state receiver is registered in initData and unregistered in onDestroy.
 */
package com.ralvavio.easylight.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.view.ColorPickView;
import com.ralvavio.easylight.view.ColorView;

public class DIYColorSelectActivity extends BaseActivity implements View.OnClickListener, ColorPickView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The launcher sets one of these two actions; saveDiyColor uses it to pick the broadcast
     * action.
     */
    public static final String ACTION_DIYMODE_ACTIVITY = "action_diymode_activity";
    public static final String ACTION_COLOUR_FRAGMENT = "action_colour_fragment";
    private static final String TAG = DIYColorSelectActivity.class.getSimpleName();

    private ImageButton mBackIbtn;
    private TextView mTitleTv;
    private TextView mSaveTv;

    private ColorView mColorView;
    private TextView mRColorTv;
    private TextView mGColorTv;
    private TextView mBColorTv;
    private ColorPickView mColorPickView;
    private TextView mProgressTv;
    private SeekBar mProgressSeekBar;

    /**
     * The undimmed colour the user chose; brightness is applied to it only when it is shown and
     * stored.
     */
    private int mColor;
    /**
     * Brightness as a percentage, taken from the seek bar progress; it scales each channel as a
     * multiplier over 100.
     */
    private int mBrightness;
    private Intent mIntent;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * The colour being edited and sent back on save; after any change, its colour holds the dimmed
     * value.
     */
    private DIYColor mDiyColor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_color_select);
        init();
        initData();
    }

    private void init() {

        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mSaveTv = (TextView) findViewById(R.id.save_tv);

        mTitleTv.setText(R.string.select_color);
        mBackIbtn.setOnClickListener(this);
        mSaveTv.setOnClickListener(this);

        mColorView = (ColorView) findViewById(R.id.color_view);
        mRColorTv = (TextView) findViewById(R.id.r_color_tv);
        mGColorTv = (TextView) findViewById(R.id.g_color_tv);
        mBColorTv = (TextView) findViewById(R.id.b_color_tv);
        mColorPickView = (ColorPickView) findViewById(R.id.color_picker_view);
        mProgressTv = (TextView) findViewById(R.id.progress_tv);
        mProgressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);

        mProgressSeekBar.setOnSeekBarChangeListener(this);
        mColorPickView.setOnColorChangedListener(this);
    }

    private void initData() {
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerConnectionStateReceiver();
        mIntent = getIntent();

        // Default entry at full brightness (100); it is replaced by the extra whenever a launch
        // intent exists.
        mDiyColor = new DIYColor(0L, 0L, "", 0, 0, 0, 100);

        if (mIntent != null) {
            mDiyColor = mIntent.getParcelableExtra("key_DiyColor");

            mBrightness = mDiyColor.getBrightness();
            mProgressTv.setText(getResources().getString(R.string.brightness) + ":"
                    + mBrightness + "%");

            mColor = mDiyColor.getColor();

            // Transparent (0) means no colour was chosen, so white is shown. The stored mDiyColor
            // keeps 0 until a change (setting a brightness other than 100 below is one) or a save.
            if (mColor == Color.TRANSPARENT){
                mColor = getResources().getColor(R.color.white);
            } else {
                // The stored colour is already dimmed by its brightness; mColor takes the undimmed
                // colour back, so the slider does not dim it twice.
                mColor = Color.rgb(Math.min(255, Math.round(Color.red(mColor) * 100f / mBrightness)),
                        Math.min(255, Math.round(Color.green(mColor) * 100f / mBrightness)),
                        Math.min(255, Math.round(Color.blue(mColor) * 100f / mBrightness)));
            }

            // Until a seek bar or picker change calls setColorViewAndWriteData, the view and the
            // RGB labels show the undimmed mColor. For example, a stored rgb(100,50,0) at 50 shows
            // as rgb(200,100,0).
            mColorView.setColor(mColor);
            mRColorTv.setText(String.valueOf(Color.red(mColor)));
            mGColorTv.setText(String.valueOf(Color.green(mColor)));
            mBColorTv.setText(String.valueOf(Color.blue(mColor)));
            // Set once mColor is loaded: a change of progress calls onProgressChanged, which shows
            // and stores mColor at this brightness.
            mProgressSeekBar.setProgress(mBrightness);

                switch (mIntent.getAction()) {
                    case DIYColorSelectActivity.ACTION_DIYMODE_ACTIVITY:

                        break;
                    case DIYColorSelectActivity.ACTION_COLOUR_FRAGMENT:

                        break;
                    default:

                        break;
                }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ibtn:
                finish();
                break;
            case R.id.save_tv:
                saveDiyColor();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the reply broadcast from the action this screen was launched with, attaches
     * mDiyColor, sends it through LocalBroadcastManager and closes the screen.
     */
    private void saveDiyColor() {
        Intent intent = new Intent();
        switch (mIntent.getAction()) {
            case DIYColorSelectActivity.ACTION_DIYMODE_ACTIVITY:

                intent.setAction("action_" + DIYModeActivity.class.getName());

                // The DIY mode path passes back the position it was given at launch, or 0 if there
                // was none.
                intent.putExtra("key_diycolor_position",
                        mIntent.getIntExtra("key_diycolor_position", 0));
                break;
            case DIYColorSelectActivity.ACTION_COLOUR_FRAGMENT:
                intent.setAction("action_com.ralvavio.easylight.fragment.ColourFragment_save");
                break;
            // For any other action, the broadcast goes out with no action set.
            default:

                break;
        }

        // A colour that was never changed is still transparent, so it is saved as the white
        // resource, as shown on screen, with no brightness applied.
        if (mDiyColor.getColor() == Color.TRANSPARENT) {
            mDiyColor.setColor(getResources().getColor(R.color.white));
        }

        intent.putExtra("key_DiyColor", mDiyColor);
        mBroadcastManager.sendBroadcast(intent);
        finish();
    }


    /**
     * SeekBar
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user moves and for setProgress in initData alike, since fromUser is not
        // checked; either way mDiyColor's brightness is updated.
        mBrightness = progress;//亮度
        mDiyColor.setBrightness(mBrightness);
        mProgressTv.setText(getResources().getString(R.string.brightness) + ":"
                + mBrightness + "%");
        setColorViewAndWriteData();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    // ColorPickView
    @Override
    public void onColorChange(int action, int color) {
        // The picker supplies the full colour; the current brightness is applied in
        // setColorViewAndWriteData.
        mColor = color;
        setColorViewAndWriteData();

    }

    private void setColorViewAndWriteData() {

        // Each channel becomes round(channel × brightness / 100); for example rgb(200,100,0) at 50
        // gives rgb(100,50,0). The int product stays at most 255 × progress before the float
        // division.
        int r = Math.round((Color.red(mColor) * mBrightness / 100f));
        int g = Math.round((Color.green(mColor) * mBrightness / 100f));
        int b = Math.round((Color.blue(mColor) * mBrightness / 100f));

        int color = Color.rgb(r, g, b);

        mColorView.setColor(color);
        mDiyColor.setColor(color);

        mRColorTv.setText(String.valueOf(r));
        mGColorTv.setText(String.valueOf(g));
        mBColorTv.setText(String.valueOf(b));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerConnectionStateReceiver in initData.
        unregisterConnectionStateReceiver();
        mColorPickView.recycle();
    }
}
