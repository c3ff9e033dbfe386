/*
 * Shows the light's six timer slots and keeps them in step with a Bluetooth service, using only
 * local broadcasts. On creation it sends the phone's weekday and time, waits for the first
 * characteristic-write broadcast, and then asks for the timer block. The 60-byte reply is cut into
 * six 10-byte records, which parseReadData sorts into mTimers (listed by the adapter) or
 * mDelTimers (free slots marked with action 2). Taps open an action dialog whose callbacks change
 * a timer and send it back through writeData. Timers saved in the editor return through the
 * add-or-update receiver, and the add button is enabled only while a free slot remains.
 */
package com.ralvavio.easylight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.adapter.TimerAdapter;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.bean.RepeatTime;
import com.ralvavio.easylight.bean.Timer;
import com.ralvavio.easylight.fragment.dialog.TimerActionDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.view.RecyclerViewDivider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 定时界面Activity
 */
public class TimerActivity extends BaseActivity implements View.OnClickListener, TimerAdapter.OnItemClickLitener
        , TimerActionDialogFragment.OnActionListener {
    private static final String TAG = TimerActivity.class.getSimpleName();

    private ImageButton mBackIbtn;
    private TextView mTitleTv;
    private TextView mSaveTv;
    private LinearLayout mSettingTimeLl;
    private TextView mAddTimerTv;
    private TextView mCurTimeTv;
    private RecyclerView mTimerListRv;

    /**
     * Formats the clock text set once in initTitle; the text is not refreshed afterward.
     */
    private SimpleDateFormat mSdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds the time that setData sends; it is replaced with a fresh instance on the set-time tap
     * and in toEditTimerActivity.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private TimerAdapter mTimerAdapter;

    /**
     * The same list instance is handed to TimerAdapter, so changes show after
     * notifyDataSetChanged. When all six slots are free it holds only a type -1 placeholder.
     */
    private List<Timer> mTimers;
    /**
     * Free slots, each with action 2, kept out of the list; toEditTimerActivity reuses the first
     * one.
     */
    private List<Timer> mDelTimers;
    private TimerActionDialogFragment mTimerActionDialogFragment;

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Merges a timer saved elsewhere, broadcast under "action_" plus this class name, into the
     * lists by its slot number.
     */
    private BroadcastReceiver mAddOrUpdataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("action_"+TimerActivity.class.getName())) {
                Timer timer = intent.getParcelableExtra("key_timer");
                // Six free slots means mTimers holds only the placeholder, so it is cleared before
                // the timer is added.
                if (mDelTimers.size() == 6) {
                    mTimers.clear();
                }
                // A listed timer with the same number is replaced in place, which is the edit
                // case.
                for (int i=0; i<mTimers.size(); i++) {
                    if (mTimers.get(i).getNum() == timer.getNum()) {
                        mTimers.set(i, timer);
                        mTimerAdapter.notifyDataSetChanged();
                    }
                }

                // A number that matches a free slot makes that slot used, so it moves from
                // mDelTimers into mTimers.
                for (int i=0; i<mDelTimers.size(); i++) {
                    if (mDelTimers.get(i).getNum() == timer.getNum()) {
                        mTimers.add(timer);
                        mTimerAdapter.notifyDataSetChanged();
                        mDelTimers.remove(i);
                    }
                }

                // Enabled only while at least one free slot exists, because toEditTimerActivity
                // needs one to fill.
                if (mDelTimers.size() == 0) {
                    mAddTimerTv.setEnabled(false);
                } else {
                    mAddTimerTv.setEnabled(true);
                }
            }
        }
    };
    /**
     * Handles the reply to the request sent by readData.
     */
    private BroadcastReceiver mReadDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("action_com.ralvavio.easylight.service.BluetoothService_raed_data")) {
                byte[] readData = intent.getByteArrayExtra("key_read_data");
                // Any reply, even one of the wrong length, cancels the 10-second timeout and
                // dismisses the loading dialog at once through message 1.
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(1, 0);
                // Only exactly 60 bytes, six records of 10, are parsed; any other reply leaves
                // both lists as they were.
                if (null != readData && readData.length == 60) {
                    LogUtils.i("readData.length = " + readData.length);
                    mTimers.clear();
                    mDelTimers.clear();
                    byte[] childData = new byte[10];
                    for (int i = 0; i < readData.length; i++) {
                        LogUtils.i("readData" + i + " = " + readData[i]);
                        // Fills the reused 10-byte buffer; when i % 10 == 9 (i = 9, 19, … 59) it
                        // is full and gets parsed, six calls in all. parseReadData copies the
                        // values out before the buffer is overwritten.
                        childData[i % 10] = readData[i];

                        if (i % 10 == 9) {
                            parseReadData(childData);
                        }
                    }

                    // With every slot free, a placeholder with type -1 and num -1 is listed so a
                    // tap on it still reaches toEditTimerActivity.
                    if (mDelTimers.size() == 6) {
                        Timer diyTimer = new Timer();
                        diyTimer.setType(-1);
                        diyTimer.setNum(-1);
                        mTimers.add(diyTimer);
                        mTimerAdapter.notifyDataSetChanged();
                    }

                    if (mDelTimers.size() == 0) {
                        mAddTimerTv.setEnabled(false);
                    } else {
                        mAddTimerTv.setEnabled(true);
                    }
                } else {
                    LogUtils.i("read data fail");
                }
            }
        }
    };
    /**
     * Both codes only dismiss the loading dialog: 0 is the timeout posted by initData, and 1 is
     * posted when a read reply arrives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    dismissLoadingDialog();
                    break;
                case 1:
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    /**
     * Ensures that only the first characteristic-write broadcast after initData triggers readData;
     * later writes do not reload the list.
     */
    private boolean mIsFirst = true;
    private BroadcastReceiver mCharacteristicWrite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same string as the filter in initBroadcastReceiver, leading space included; the
            // action must match it exactly.
            if (intent != null && intent.getAction().equals(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_services_characteristic_write")) {
                if (mIsFirst) {
                    readData();
                    mIsFirst = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // Views and lists are built first because the receivers use them, and the receivers are
        // registered before initData sends its first write, so a broadcast that follows it is not
        // missed.
        initTitle();
        initBroadcastReceiver();
        initData();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mBackIbtn.setOnClickListener(this);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mTitleTv.setText(R.string.timer);
        mSaveTv = (TextView) findViewById(R.id.save_tv);
        // No save button is shown, since each action writes its timer immediately.
        mSaveTv.setVisibility(View.GONE);
        mSettingTimeLl = (LinearLayout) findViewById(R.id.setting_time_ll);
        mSettingTimeLl.setOnClickListener(this);
        mAddTimerTv = (TextView) findViewById(R.id.add_timer_tv);
        mAddTimerTv.setOnClickListener(this);
        mCurTimeTv = (TextView) findViewById(R.id.cur_time_tv);
        Date date = new Date();
        mCalendar.setTime(date);
        mCurTimeTv.setText(mSdformat.format(date));
        mTimerListRv = (RecyclerView) findViewById(R.id.timer_list_rv);
        mTimerListRv.setLayoutManager(new LinearLayoutManager(this));
        mTimerListRv.setItemAnimator(new DefaultItemAnimator());
        // Draws a divider of line_height pixels in line_bg colour between rows.
        mTimerListRv.addItemDecoration(new RecyclerViewDivider(this, LinearLayoutManager.HORIZONTAL, getResources().getDimensionPixelSize(R.dimen.line_height), getResources().getColor(R.color.line_bg)));
        mTimers = new ArrayList<>();
        mDelTimers = new ArrayList<>();
        mTimerListRv.setAdapter(mTimerAdapter = new TimerAdapter(this, mTimers));
        mTimerAdapter.setOnItemClickLitener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mIsFirst = true;
        // The lists are still empty here, so the add button starts disabled until data is read.
        if (mDelTimers.size() == 0) {
            mAddTimerTv.setEnabled(false);
        } else {
            mAddTimerTv.setEnabled(true);
        }
        setData();
        // The loading dialog stays up until a read reply arrives or message 0 fires after 10
        // seconds.
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(0, 10000);
    }

    /**
     * 初始化广播接收器
     */
    private void initBroadcastReceiver() {
        // Uses the application context so the manager is not tied to this activity.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        registerConnectionStateReceiver();
        IntentFilter addOrUpdataFilter = new IntentFilter();
        addOrUpdataFilter.addAction("action_"+ TimerActivity.class.getName());
        mLocalBroadcastManager.registerReceiver(mAddOrUpdataReceiver, addOrUpdataFilter);
        IntentFilter readDataFilter = new IntentFilter();
        readDataFilter.addAction("action_com.ralvavio.easylight.service.BluetoothService_raed_data");
        mLocalBroadcastManager.registerReceiver(mReadDataReceiver, readDataFilter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(" com.ralvavio.easylight.service.BluetoothServiceaction_gatt_services_characteristic_write");
        mLocalBroadcastManager.registerReceiver(mCharacteristicWrite, intentFilter);
    }

    /**
     * 设置时间
     */
    private void setData() {
        // Sends four bytes, weekday, hour, minute and second, for the UUID_E0 group and UUID_EC
        // child.
        Intent timerIntent = new Intent("action_" + TimerActivity.class.getName() + "_write_data");
        timerIntent.putExtra("key_group_uuid_service", Global.UUID_E0.toString());
        timerIntent.putExtra("key_child_uuid_service", Global.UUID_EC.toString());
        byte[] data = new byte[4];
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting 2 gives Monday 0 through
        // Saturday 5 and Sunday -1, which the next line turns into 6. For example, Wednesday is 4
        // - 2 = 2.
        int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK) - 2;
        weekDay = -1 == weekDay ? 6 : weekDay;
        int hh = mCalendar.get(Calendar.HOUR_OF_DAY);
        int mm = mCalendar.get(Calendar.MINUTE);
        int ss = mCalendar.get(Calendar.SECOND);
        data[0] = (byte) weekDay;
        data[1] = (byte) hh;
        data[2] = (byte) mm;
        data[3] = (byte) ss;
        LogUtils.i("weekDay == " + weekDay);
        LogUtils.i("hh == " + hh);
        LogUtils.i("mm == " + mm);
        LogUtils.i("ss == " + ss);
        timerIntent.putExtra("key_send_data", data);
        mLocalBroadcastManager.sendBroadcast(timerIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ibtn:
                // Returns result code 102 to the caller.
                setResult(102);
                finish();
                break;
            case R.id.setting_time_ll:
                // Sends the clock as it is at the tap.
                mCalendar = Calendar.getInstance();
                setData();
                break;
            case R.id.add_timer_tv:
                toEditTimerActivity();
                break;
        }
    }

    /**
     * 跳转到添加定时器界面
     */
    private void toEditTimerActivity() {
        // Does nothing without a free slot; the add button is disabled in that case anyway.
        if (mDelTimers.size() > 0) {
            Intent intent = new Intent(this, EditTimerActivity.class);
            Timer timer = mDelTimers.get(0);
            // Resets the free slot to defaults: current hour and minute, brightness 100, white,
            // warm-white 125, model 0, velocity 50, closed, and no repeat days. Its number is
            // kept, so the saved timer comes back through the add-or-update receiver into the same
            // slot.
            if (timer.getAction() == 2) {
                mCalendar = Calendar.getInstance();
                int hh = mCalendar.get(Calendar.HOUR_OF_DAY);
                int mm = mCalendar.get(Calendar.MINUTE);
                timer.setType(0);
                timer.setHh(hh);
                timer.setMm(mm);
                timer.setBrightness(100);
                timer.setRgb(Color.rgb(255, 255, 255));
                timer.setWwBrightness(125);
                timer.setModel(0);
                timer.setVelocity(50);
                timer.setOpen(false);
                // Changes the slot's RepeatTime objects in place; the timer stays in mDelTimers
                // until the receiver moves it.
                for (RepeatTime repeatTime : timer.getRepeatTimes()) {
                    repeatTime.setRepeat(false);
                }
            }
            intent.putExtra("key_timer", timer);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Timer timer = mTimers.get(position);
        // Type -1 is the placeholder, 0 and 2 open the action dialog, and any other type is
        // ignored.
        switch (timer.getType()) {
            case -1:
                toEditTimerActivity();
                break;
            case 0:
            case 2:
                // The dialog is created once and reused, with this activity as its listener;
                // onActionCancel relies on it existing.
                if (null == mTimerActionDialogFragment) {
                    mTimerActionDialogFragment = new TimerActionDialogFragment();
                    mTimerActionDialogFragment.setOnActionListener(this);
                }
                // The dialog receives the row position and current action, and hands the position
                // back to the callbacks below.
                mTimerActionDialogFragment.setPosition(position, timer.getAction());
                mTimerActionDialogFragment.show(getSupportFragmentManager(), TimerActionDialogFragment.TAG);
                break;
        }
    }

    /**
     * 将读出的数据解析到Timer对象
     */
    private void parseReadData(byte[] childData) {
        // Record layout: 0 num, 1 action, 2 hour, 3 minute, 4 repeat and open bits, 5 type, and 6
        // to 9 colour or model data.
        Timer timer = new Timer();
        timer.setTimerId(System.currentTimeMillis());
        timer.setNum(childData[0]);
        timer.setAction(childData[1]);
        timer.setHh(childData[2]);
        timer.setMm(childData[3]);

        // Bits 0 to 6 are the days, in the order of R.array.week, and bit 7 is the open flag. For
        // example, 0x85 means days 0 and 2 repeat and the timer is open. Sign extension on a
        // negative byte leaves these low eight bits unchanged.
        byte repeatTimedata = childData[4];
        List<RepeatTime> repeatTimes = new ArrayList<>();
        String[] week = getResources().getStringArray(R.array.week);
        for (int i=0; i<7; i++) {
            RepeatTime repeatTime = new RepeatTime();
            repeatTime.setTimerId(timer.getTimerId());
            repeatTime.setPos(i);
            byte isRepeat = (byte) (repeatTimedata >> i & 0x1);
            if (isRepeat == 1) {
                repeatTime.setRepeat(true);
            }
            repeatTime.setDay(week[i]);
            repeatTimes.add(repeatTime);
            LogUtils.i("repeatTime.toString = " + repeatTime.toString());
        }
        byte isOpenBit = (byte) (repeatTimedata >> 7 & 0x1);
        timer.setRepeatTimes(repeatTimes);
        timer.setOpen(isOpenBit == 1);
        // For type 0, bytes 6 to 9 are made unsigned by byteToInt; other types keep model and
        // velocity as signed bytes.
        int type = childData[5];
        int byte6 = childData[6];
        int byte7 = childData[7];
        int byte8 = childData[8];
        int byte9 = childData[9];
        timer.setType(type);
        if (type == 0) {
            int r = byteToInt(byte6);
            int g = byteToInt(byte7);
            int b = byteToInt(byte8);
            timer.setRgb(Color.rgb(r, g, b));
            timer.setWwBrightness(byteToInt(byte9));
        } else {
            timer.setModel(byte6);
            timer.setVelocity(byte7);
        }

        // Action 2 marks a free slot, which is kept off the list.
        if (timer.getAction() == 2) {
            mDelTimers.add(timer);
        } else {
            mTimers.add(timer);
            mTimerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 将byte转换成int
     */
    private int byteToInt(int b) {
        // Maps the signed byte range to 0 to 255; for example, -1 becomes 255, -56 becomes 200,
        // and 100 stays 100.
        return b<0 ? (b+256) : b;
    }

    @Override
    public void onActionEdit(int position) {
        // The edited timer comes back through the add-or-update receiver, which replaces it by
        // number.
        Intent intent = new Intent(this, EditTimerActivity.class);
        intent.putExtra("key_timer", mTimers.get(position));
        startActivity(intent);
        onActionCancel(position);
    }

    @Override
    public void onActionStop(int position) {
        Timer timer = mTimers.get(position);
        // Toggles the action between 0 and 1, with any value other than 0 becoming 0, and writes
        // it straight to the device.
        if (timer.getAction() == 0) {
            timer.setAction(1);
        } else {
            timer.setAction(0);
        }
        mTimerAdapter.notifyDataSetChanged();
        writeData(timer);
        onActionCancel(position);
    }

    @Override
    public void onActionDel(int position) {
        // Deleting marks the timer with action 2, writes it, and moves it to the free list.
        Timer timer = mTimers.get(position);
        timer.setAction(2);
        writeData(timer);
        mTimers.remove(position);
        mDelTimers.add(timer);
        // The sixth free slot empties the list, so a placeholder is added for the add-new row.
        if (mDelTimers.size() == 6) {
            Timer diyTimer = new Timer();
            diyTimer.setType(-1);
            mTimers.add(diyTimer);
        }

        if (mDelTimers.size() == 0) {
            mAddTimerTv.setEnabled(false);
        } else {
            mAddTimerTv.setEnabled(true);
        }
        mTimerAdapter.notifyDataSetChanged();
        onActionCancel(position);
    }

    @Override
    public void onActionCancel(int position) {
        // Assumes onItemClick has already created the dialog.
        mTimerActionDialogFragment.dismiss();
    }

    /**
     * 写入Timer数据
     */
    private void writeData(Timer timer) {
        LogUtils.i("timer.toString = " + timer.toString());
        // Writes one record to the UUID_ED child, in the layout parseReadData reads.
        Intent timerIntent = new Intent("action_" + TimerActivity.class.getName() + "_write_data");
        timerIntent.putExtra("key_group_uuid_service", Global.UUID_E0.toString());
        timerIntent.putExtra("key_child_uuid_service", Global.UUID_ED.toString());
        int type = timer.getType();
        byte[] data;
        // Type 0 sends 10 bytes ending in r, g, b and warm-white brightness. Other types send 8
        // bytes ending in model and velocity.
        if (type == 0) {
            data = new byte[10];
            int color = timer.getRgb();
            data[6] = (byte) Color.red(color);
            data[7] = (byte) Color.green(color);
            data[8] = (byte) Color.blue(color);
            data[9] = (byte) timer.getWwBrightness();
        } else {
            data = new byte[8];
            data[6] = (byte) timer.getModel();
            data[7] = (byte) timer.getVelocity();
        }
        // Header bytes match parseReadData: num, action, hour and minute, each cast to a byte.
        data[0] = (byte) timer.getNum();
        data[1] = (byte) timer.getAction();
        data[2] = (byte) timer.getHh();
        data[3] = (byte) timer.getMm();
        List<RepeatTime> repeatTimes = timer.getRepeatTimes();
        int repeat = 0;
        // Builds the day mask from list positions. For example, days 0 and 2 plus open give 1 + 4
        // + 128 = 133, sent as byte -123, which parseReadData decodes back.
        for (int i=0; i<repeatTimes.size(); i++) {
            if (repeatTimes.get(i).isRepeat()) {
                repeat += 1<<i;
            }
        }
        if (timer.isOpen()) {
            repeat += 128;
        }
        data[4] = (byte) repeat;
        data[5] = (byte) type;

        timerIntent.putExtra("key_send_data", data);
        mLocalBroadcastManager.sendBroadcast(timerIntent);
        for (int i = 0; i < data.length; i++) {
            LogUtils.i("data" + i + " = " + data[i]);
        }
    }

    /**
     * 读取Timer数据
     */
    private void readData() {
        // Asks for the timer block from the UUID_EB child; the reply is expected under the
        // service's raed_data action handled by mReadDataReceiver.
        Intent timerIntent = new Intent("action_" + TimerActivity.class.getName() + "_raed_data");
        timerIntent.putExtra("key_group_uuid_service", Global.UUID_E0.toString());
        timerIntent.putExtra("key_child_uuid_service", Global.UUID_EB.toString());
        mLocalBroadcastManager.sendBroadcast(timerIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the service that this screen is closing.
        Intent timerIntent = new Intent("action_" + TimerActivity.class.getName() + "_close");
        mLocalBroadcastManager.sendBroadcast(timerIntent);
        unregisterConnectionStateReceiver();
        // Drops pending dismiss messages so none run after the activity is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        // Unregisters all three local receivers registered in initBroadcastReceiver.
        if (null != mLocalBroadcastManager) {
            mLocalBroadcastManager.unregisterReceiver(mCharacteristicWrite);
            mLocalBroadcastManager.unregisterReceiver(mAddOrUpdataReceiver);
            mLocalBroadcastManager.unregisterReceiver(mReadDataReceiver);
        }
    }
}
