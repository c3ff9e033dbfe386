/*
 * Edits one timer passed in through the launching intent under "key_timer": initView binds the
 * widgets and the seven repeat-day labels, initData reads the timer, and setDataView paints its
 * hour, minute, repeat days, on/off state and light settings. The time, repeat and light dialogs
 * report back through the listener callbacks, which write straight into the shared mTimer and
 * refresh the views. Saving broadcasts the edited timer locally, then packs it into a byte array
 * and broadcasts that with two service UUIDs before finishing. A connection-state receiver is
 * registered during init and unregistered in onDestroy.
 */
package com.ralvavio.easylight.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.bean.RepeatTime;
import com.ralvavio.easylight.bean.Timer;
import com.ralvavio.easylight.fragment.dialog.ModelDialogFragment;
import com.ralvavio.easylight.fragment.dialog.RepeatDialogFragment;
import com.ralvavio.easylight.fragment.dialog.SettingTimeDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ColorView;
import com.ralvavio.easylight.view.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditTimerActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SettingTimeDialogFragment.OnSelectedTimeListener, RepeatDialogFragment.OnSelectedRepeatDayListener, ModelDialogFragment.OnSelectedTypeListener {

    private static final String TAG = EditTimerActivity.class.getSimpleName();
    private ImageButton mBackIbtn;
    private TextView mTitleTv;
    private TextView mSaveTv;
    private TextView mSelectTimeTv;
    private LinearLayout mTimeLl;
    private LinearLayout mRepeatLl;
    private List<TextView> mRepeatTvs;
    private LinearLayout mModeLl;
    private TextView mModeTv;
    private TextView mVelocityTv;
    private TextView mOnOff_tvTv;
    private SwitchButton mOnOrOffSb;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Intent mIntent;
    /**
     * Formats the current time as a two-digit 24-hour label, which is shown only until setDataView
     * replaces it with the timer's own time.
     */
    private SimpleDateFormat mSdformat = new SimpleDateFormat("HH:mm");
    private Timer mTimer;
    private List<RepeatTime> mRepeatTimes;
    private SettingTimeDialogFragment mSettingTimeDialogFragment;
    private RepeatDialogFragment mRepeatDialogFragment;
    private ModelDialogFragment mModelDialagFragment;
    private LinearLayout mType0Ll;
    private ColorView mColorView;
    private TextView mWwBrightnessTv;

    private LinearLayout mType1Ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_timer);
        // Views must be bound before initData, because setDataView writes into them and into
        // mRepeatTvs.
        init();
    }

    private void init() {
        initView();
        initData();
        initBroadcastReceiver();
    }

    private void initView() {
        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mSaveTv = (TextView) findViewById(R.id.save_tv);
        mSelectTimeTv = (TextView) findViewById(R.id.select_time_tv);
        mTimeLl = (LinearLayout) findViewById(R.id.time_ll);
        mRepeatLl = (LinearLayout) findViewById(R.id.repeat_ll);
        mModeLl = (LinearLayout) findViewById(R.id.mode_ll);

        mType0Ll = (LinearLayout) findViewById(R.id.type0_ll);
        mType1Ll = (LinearLayout) findViewById(R.id.type1_ll);
        mColorView = (ColorView) findViewById(R.id.color_view);
        mWwBrightnessTv = (TextView) findViewById(R.id.ww_brightness_tv);
        mModeTv = (TextView) findViewById(R.id.mode_tv);
        mVelocityTv = (TextView) findViewById(R.id.velocity_tv);

        mOnOff_tvTv = (TextView) findViewById(R.id.onoff_tv);
        mOnOrOffSb = (SwitchButton) findViewById(R.id.on_off_sb);
        mTitleTv.setText(R.string.edit_timer);
        mSelectTimeTv.setText(mSdformat.format(new Date()));
        mBackIbtn.setOnClickListener(this);
        mSaveTv.setOnClickListener(this);
        mTimeLl.setOnClickListener(this);
        mRepeatLl.setOnClickListener(this);
        mModeLl.setOnClickListener(this);
        mOnOrOffSb.setOnCheckedChangeListener(this);
        mRepeatTvs = new ArrayList<>();
        Resources res = getResources();
        // Must hold at least seven labels, one for each repeat view, because they are read by
        // index 0 to 6.
        String[] weekNum = getResources().getStringArray(R.array.week_num);
        for (int i = 0; i < 7; i++) {
            // Repeat views are found by resource name, repeat_tv0 to repeat_tv6, so the layout
            // must define all seven or findViewById returns null and setText fails.
            int id = res.getIdentifier("repeat_tv" + i, "id", getPackageName());
            TextView repeatTv = (TextView) findViewById(id);
            mRepeatTvs.add(repeatTv);
            repeatTv.setText(weekNum[i]);
        }
    }

    private void initData() {
        mIntent = getIntent();
        // The launching intent must carry a Timer under this key, because mTimer is used below
        // without a null check.
        mTimer = mIntent.getParcelableExtra("key_timer");
        // mRepeatTimes must have at least seven entries, since setDataView reads indices 0 to 6.
        mRepeatTimes = mTimer.getRepeatTimes();
        setDataView();
    }

    private void setDataView() {
        // Pads single digits, so hour 7 and minute 5 show as "07:05".
        String hh = mTimer.getHh() < 10 ? "0" + mTimer.getHh() : "" + mTimer.getHh();
        String mm = mTimer.getMm() < 10 ? "0" + mTimer.getMm() : "" + mTimer.getMm();
        mSelectTimeTv.setText(hh + ":" + mm);
        for (int i = 0; i < 7; i++) {
            mRepeatTvs.get(i).setEnabled(mRepeatTimes.get(i).isRepeat());
        }
        mOnOrOffSb.setChecked(mTimer.isOpen());
        // The mode row is shown only for a timer that turns the light on, matching the same branch
        // in onCheckedChanged.
        if (mTimer.isOpen()) {
            mOnOff_tvTv.setText(R.string.timer_on_light);
            mModeLl.setVisibility(View.VISIBLE);
        } else {
            mOnOff_tvTv.setText(R.string.timer_off_light);
            mModeLl.setVisibility(View.GONE);
        }

        // Type 0 shows a fixed colour and a warm-white level, and any other type shows a gradient
        // mode and speed instead.
        if (mTimer.getType() == 0) {
            mType0Ll.setVisibility(View.VISIBLE);
            mType1Ll.setVisibility(View.GONE);
            mColorView.setColor(mTimer.getRgb());
            // Warm-white brightness is kept as 0 to 255 and divided by 255.0 before Utils.ww2Int,
            // so a stored 255 is passed as 1.0.
            mWwBrightnessTv.setText(getResources().getString(R.string.ww) + Utils.ww2Int(mTimer.getWwBrightness() / 255.0) + "%");
        } else {
            mType0Ll.setVisibility(View.GONE);
            mType1Ll.setVisibility(View.VISIBLE);
            String[] colorfulGradient = getResources().getStringArray(R.array.colorful_gradient);
            // The model value is used directly as an index into the colorful_gradient array.
            mModeTv.setText(colorfulGradient[mTimer.getModel()]);
            mVelocityTv.setText(getResources().getString(R.string.velocity) + ":" + mTimer.getVelocity());
            mVelocityTv.setVisibility(View.VISIBLE);
        }
    }

    private void initBroadcastReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        registerConnectionStateReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ibtn:
                finish();
                break;
            case R.id.time_ll:
                // Each dialog is created once and reused, and only its arguments are replaced
                // before each show so that it opens with the timer's current values.
                if (mSettingTimeDialogFragment == null) {
                    mSettingTimeDialogFragment = new SettingTimeDialogFragment();
                    mSettingTimeDialogFragment.setOnSelectedTimeListener(this);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("key_hh", mTimer.getHh());
                bundle.putInt("key_mm", mTimer.getMm());
                mSettingTimeDialogFragment.setArguments(bundle);
                mSettingTimeDialogFragment.show(getSupportFragmentManager(), SettingTimeDialogFragment.TAG);

                break;
            case R.id.repeat_ll:
                if (mRepeatDialogFragment == null) {
                    mRepeatDialogFragment = new RepeatDialogFragment();
                    mRepeatDialogFragment.setOnSelectedRepeatDayListener(this);
                }
                bundle = new Bundle();
                // The cast needs mRepeatTimes to be an ArrayList of Parcelable items, or it throws
                // ClassCastException.
                bundle.putParcelableArrayList("key_repeattime_list", (ArrayList<? extends Parcelable>) mRepeatTimes);
                mRepeatDialogFragment.setArguments(bundle);
                mRepeatDialogFragment.show(getSupportFragmentManager(), RepeatDialogFragment.TAG);
                break;
            case R.id.mode_ll:
                if (mModelDialagFragment == null) {
                    mModelDialagFragment = new ModelDialogFragment();
                    mModelDialagFragment.setOnSelectedTypeListener(this);
                }
                bundle = new Bundle();
                bundle.putInt("key_type", mTimer.getType());
                bundle.putInt("key_rgb", mTimer.getRgb());
                // Brightness goes to the dialog and comes back through onSelectedType, but
                // writeData does not put it in the packet.
                bundle.putInt("key_brightness", mTimer.getBrightness());
                bundle.putInt("key_wwBrightness", mTimer.getWwBrightness());
                bundle.putInt("key_mode", mTimer.getModel());
                bundle.putInt("key_velocity", mTimer.getVelocity());
                mModelDialagFragment.setArguments(bundle);
                mModelDialagFragment.show(getSupportFragmentManager(), ModelDialogFragment.TAG);
                break;
            case R.id.save_tv:
                saveData();
                break;
        }
    }

    private void saveData() {
        // The action is set before both broadcasts, so the timer extra and byte 1 of the packet
        // built in writeData carry the same value.
        mTimer.setAction(1);
        Intent intent = new Intent("action_com.ralvavio.easylight.activity.TimerActivity");
        intent.putExtra("key_timer", mTimer);
        mLocalBroadcastManager.sendBroadcast(intent);
        LogUtils.i("mTimer.toString() = " + mTimer.toString());
        writeData();
        finish();
    }

    private void writeData() {
        byte[] data = null;
        Intent intent = new Intent("action_com.ralvavio.easylight.activity.TimerActivity_write_data");
        intent.putExtra("key_group_uuid_service", Global.UUID_E0.toString());
        intent.putExtra("key_child_uuid_service", Global.UUID_ED.toString());
        // Packet layout: bytes 0 to 5 hold number, action, hour, minute, repeat mask and type.
        // Type 0 appends red, green, blue and warm white for 10 bytes, and any other type appends
        // mode and velocity for 8 bytes.
        int type = mTimer.getType();
        if (type == 0) {
            data = new byte[10];
            int rgb = mTimer.getRgb();
            data[6] = (byte) Color.red(rgb);
            data[7] = (byte) Color.green(rgb);
            data[8] = (byte) Color.blue(rgb);
            data[9] = (byte) mTimer.getWwBrightness();
        } else {
            data = new byte[8];
            data[6] = (byte) mTimer.getModel();
            data[7] = (byte) mTimer.getVelocity();
        }
        data[0] = (byte) mTimer.getNum();
        data[1] = (byte) mTimer.getAction();
        data[2] = (byte) mTimer.getHh();
        data[3] = (byte) mTimer.getMm();
        List<RepeatTime> repeatTimes = mTimer.getRepeatTimes();
        // one bit per repeat day, highest bit marks the timer as switched on
        int repeat = 0;
        // Bit i is set for day i, so days 0 and 2 repeating on an enabled timer give 1 + 4 + 0x80
        // = 0x85.
        for (int i = 0; i < repeatTimes.size(); i++) {
            if (repeatTimes.get(i).isRepeat()) {
                repeat += 1 << i;
            }
        }
        if (mTimer.isOpen()) {
            repeat += 0x80;
        }
        // The cast keeps only the low 8 bits, which hold the seven day bits plus the on flag.
        data[4] = (byte) repeat;
        data[5] = (byte) type;
        intent.putExtra("key_send_data", data);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is stored at once, so a later save sends the new state in bit 7 of the repeat
        // byte.
        mTimer.setOpen(isChecked);
        if (isChecked) {
            mOnOff_tvTv.setText(R.string.timer_on_light);
            mModeLl.setVisibility(View.VISIBLE);
        } else {
            mOnOff_tvTv.setText(R.string.timer_off_light);
            mModeLl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelectedTime(String hh, String mm) {
        // Integer.valueOf throws NumberFormatException if the dialog returns non-numeric text, and
        // the label shows the strings exactly as received.
        mTimer.setHh(Integer.valueOf(hh));
        mTimer.setMm(Integer.valueOf(mm));
        mSelectTimeTv.setText(hh + ":" + mm);
    }

    @Override
    public void onSelectedType(int type, int rgb, int brightness, int wwBrightness, int mode, int velocity) {
        mTimer.setType(type);
        mTimer.setRgb(rgb);
        mTimer.setBrightness(brightness);
        mTimer.setWwBrightness(wwBrightness);
        mTimer.setModel(mode);
        mTimer.setVelocity(velocity);
        // Redraws the whole timer view so the panel switches between the colour and gradient
        // layouts when the type changes.
        setDataView();
    }

    @Override
    public void onSelectedRepeatDay(List<RepeatTime> repeatTimes) {
        // A list whose size differs from the seven repeat views is ignored. The days are copied
        // into the timer's own list, which writeData reads.
        if (repeatTimes.size() == mRepeatTvs.size()) {
            for (int i = 0; i < repeatTimes.size(); i++) {
                mRepeatTimes.get(i).setRepeat(repeatTimes.get(i).isRepeat());
                mRepeatTvs.get(i).setEnabled(repeatTimes.get(i).isRepeat());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initBroadcastReceiver.
        unregisterConnectionStateReceiver();
    }
}
