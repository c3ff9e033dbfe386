/*
 * Hosts the light controller's eight tabbed control fragments in a pager whose swipe paging is
 * turned off. It binds to BluetoothService and sends device writes through the bound binder.
 * mIBluetoothService is set on connect and cleared on disconnect, so any write made outside that
 * window is dropped without error. The title buttons work as follows: list closes the screen,
 * clock notifies the music and mic fragments and then opens TimerActivity, and power stops the
 * music, mic and camera fragments, writes a mode byte, sets result 102 and finishes. The init
 * order matters because views must be looked up before the tabs are labelled and before the title
 * is filled.
 */
package com.ralvavio.easylight.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.fragment.CameraFragment;
import com.ralvavio.easylight.fragment.ColourFragment;
import com.ralvavio.easylight.fragment.CustomFragment;
import com.ralvavio.easylight.fragment.FuncFragment;
import com.ralvavio.easylight.fragment.MicFragment;
import com.ralvavio.easylight.fragment.MusicFragment;
import com.ralvavio.easylight.fragment.SceneFragment;
import com.ralvavio.easylight.fragment.WwFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.service.BluetoothService;
import com.ralvavio.easylight.service.IBluetoothService;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.view.NoViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private Intent mIntent;
    private NoViewPager mContentVp;
    private TabLayout mTab;

    /**
     * mTabTitles, mTabImage and mBaseFragments are parallel by index: position i gives one tab's
     * label, its icon and its fragment. Adding a tab therefore needs an entry in all three, in the
     * same order.
     */
    private String[] mTabTitles;
    private int[] mTabImage;

    private MyFragmentPagerAdapter mAdapter;
    private List<BaseFragment> mBaseFragments;

    /**
     * This stays null until onServiceConnected runs. Binding is asynchronous, so it is still null
     * for the whole of onCreate, and it returns to null if the service disconnects.
     */
    private IBluetoothService mIBluetoothService;

    private TextView mTitleTv;
    private ImageButton mListIbtn;
    private ImageButton mClockIbtn;
    private ImageButton mPowerIbtn;

    /**
     * These three are kept as fields, unlike the other fragments, because the clock and power
     * buttons in onClick must reach them.
     */
    private MicFragment mMicFragment;
    private MusicFragment mMusicFragment;
    private CameraFragment mCameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        // initTitle must run before initData, because initData writes into mTitleTv, which
        // initTitle looks up.
        initTitle();
        initTab();
        initService();// 这个方法只绑定了蓝牙连接的服务
        initBroadcastReceiver();// 初始化回调
        initData();

        //umeng 统计
        MobclickAgent.setCatchUncaughtExceptions(true);
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mIntent = this.getIntent();
        // getStringExtra returns null when the launching intent has no such extra.
        String title = mIntent.getStringExtra("key_title_name");
        mTitleTv.setText(title);
    }

    /**
     * 初始化标题的各个控件
     */
    private void initTitle() {
        mListIbtn = (ImageButton) findViewById(R.id.list_ibtn);
        mClockIbtn = (ImageButton) findViewById(R.id.clock_ibtn);
        mPowerIbtn = (ImageButton) findViewById(R.id.power_ibtn);
        mTitleTv = (TextView) findViewById(R.id.title_tv);

        mListIbtn.setOnClickListener(this);
        mClockIbtn.setOnClickListener(this);
        mPowerIbtn.setOnClickListener(this);
    }

    /**
     * 初始化各个fragment以及切换tab的效果等
     */
    private void initTab() {
        mContentVp = (NoViewPager) findViewById(R.id.content_vp);
        mTab = (TabLayout) findViewById(R.id.tab);
        mTabTitles = new String[]{getString(R.string.colour),//单色
                getString(R.string.warm),//双色
                getString(R.string.func),//功能
                getString(R.string.music),//音乐
                getString(R.string.custom),//自定义
                getString(R.string.mic),//话筒
                getString(R.string.camera),//摄像
                getString(R.string.scene)};//情景
        mTabImage = new int[]{R.drawable.tab_colour_selector,//单色
                R.drawable.tab_ww_selector,//双色
                R.drawable.tab_func_selector,//功能
                R.drawable.tab_music_selector,//音乐
                R.drawable.tab_custom_selector,//自定义
                R.drawable.tab_mic_selector,//话筒
                R.drawable.tab_webcam_selector,//摄像
                R.drawable.tab_scene_selector};//情景

        ColourFragment colourFragment = new ColourFragment();
        WwFragment wwFragment = new WwFragment();
        FuncFragment funcFragment = new FuncFragment();
        mMusicFragment = new MusicFragment();
        CustomFragment customFragment = new CustomFragment();
        mMicFragment = new MicFragment();
        mCameraFragment = new CameraFragment();
        SceneFragment sceneFragment = new SceneFragment();

        mBaseFragments = new ArrayList<>();
        mBaseFragments.add(colourFragment);
        mBaseFragments.add(wwFragment);
        mBaseFragments.add(funcFragment);
        mBaseFragments.add(mMusicFragment);
        mBaseFragments.add(customFragment);
        mBaseFragments.add(mMicFragment);
        mBaseFragments.add(mCameraFragment);
        mBaseFragments.add(sceneFragment);

        mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mBaseFragments);
        mContentVp.setCanScroll(false);//设置不可滑动
        mContentVp.setAdapter(mAdapter);
        // The tabs are built from the adapter's count. The adapter does not override getPageTitle,
        // so the tabs start with no text, which is why resetTablayout follows.
        mTab.setupWithViewPager(mContentVp);

        // This must come after setupWithViewPager, since getTabAt only returns tabs once they
        // exist. Its first loop does not null-check, so mTabTitles must not be longer than the tab
        // count.
        resetTablayout();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast throws ClassCastException unless the binder that BluetoothService returns
            // implements IBluetoothService.
            mIBluetoothService = (IBluetoothService) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mIBluetoothService = null;
        }
    };

    /**
     * 绑定蓝牙服务
     */
    private void initService() {
        Intent intent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; it is released by the
        // unbindService call in onDestroy.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.list_ibtn:
                finish();
                break;
            case R.id.clock_ibtn:
                // Both timer listeners are called before TimerActivity is started, in
                // music-then-mic order.
                if (mMusicFragment != null) {
                    mMusicFragment.clickTimerListener();
                }
                if (mMicFragment != null) {
                    mMicFragment.clickTimerListener();
                }
                Intent intent = new Intent(this, TimerActivity.class);
                startActivity(intent);
                break;
            case R.id.power_ibtn:
                if (mMusicFragment != null) {
                    mMusicFragment.stop();
                }

                if (mMicFragment != null) {
                    mMicFragment.stopMediaRecorder();
                }

                if (mCameraFragment != null) {
                    mCameraFragment.stop();
                }

                // If the service is not bound yet, this write is silently skipped and the screen
                // still finishes.
                writeDataMode(8);//关闭设备

                // An activity that started this one for a result receives 102 after finish.
                setResult(102);
                finish();
                break;
        }
    }

    /**
     * The adapter is a non-static inner class so that getTabView can read the activity's
     * mTabTitles and mTabImage.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        List<BaseFragment> baseFragments;

        public MyFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> baseFragments) {
            super(fm);
            this.baseFragments = baseFragments;
        }

        @Override
        public Fragment getItem(int position) {
            // This returns the pre-built instance at that index rather than creating a new one.
            // The pager only asks for it when the FragmentManager does not already hold that page.
            return baseFragments.get(position);
        }

        @Override
        public int getCount() {
            return baseFragments.size();
        }

        public View getTabView(int position) {
            // The layout is inflated with a null parent, so any layout parameters on the root of
            // custom_tab are not applied.
            View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.custom_tab, null);
            TextView tv = (TextView) v.findViewById(R.id.tab_text_tv);
            tv.setText(mTabTitles[position]);
            ImageView img = (ImageView) v.findViewById(R.id.tab_image_iv);
            img.setBackgroundResource(mTabImage[position]);
            return v;
        }
    }

    private void resetTablayout() {
        for (int i = 0; i < mTabTitles.length; i++) {
            mTab.getTabAt(i).setText(mTabTitles[i]);
        }
        for (int i = 0; i < mTab.getTabCount(); i++) {
            TabLayout.Tab tab = mTab.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(mAdapter.getTabView(i));
            }
        }
    }

    /**
     * This overload takes the service and characteristic as strings. The UUID overload below does
     * the same thing and, like this one, forwards only while bound.
     */
    public void writeData(String uuid_service, String uuid_write, byte[] values) {
        LogUtils.i("writeData");
        if (mIBluetoothService != null) {
            mIBluetoothService.writeData(uuid_service, uuid_write, values);
        }
    }

    public void writeData(UUID uuid_service, UUID uuid_write, byte[] values) {
        LogUtils.i("writeData");
        if (mIBluetoothService != null) {
            mIBluetoothService.writeData(uuid_service, uuid_write, values);
        }
    }

    private void initBroadcastReceiver() {
        registerConnectionStateReceiver();
    }

    public void writeDataMode(int mode) {
        LogUtils.i("writeDataMode --- mode = " + mode);
        // The int is narrowed to one byte, so only its low 8 bits are sent. For example, 8 becomes
        // {0x08}, while 200 would become -56 and 264 would also become 0x08.
        byte[] values = new byte[]{(byte) mode};
        // The target service and characteristic come from the Global UUID constants and are
        // converted to strings so they match the String overload.
        writeData(Global.UUID_E0.toString(), Global.UUID_YTPE.toString(), values);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceConnection != null) {
            // This pairs with the bindService in initService, so the connection is released when
            // the activity is destroyed.
            unbindService(mServiceConnection);
        }
        // This pairs with the registration made in initBroadcastReceiver during onCreate.
        unregisterConnectionStateReceiver();
    }
}
