/*
 * Turns a picked colour and a brightness percentage into RGB bytes that MainActivity.writeData
 * sends, and keeps five swatch slots backed by DIYColor database rows. Colour picker, brightness
 * bar and swatch taps all feed onColorChange or setColorViewAndWriteData, which read the shared
 * fields mColor and mBrightness. A long press opens DIYColorSelectActivity with the slot's record,
 * and a local broadcast bringing back an edited record updates that slot, applies its colour and
 * saves it. The lifecycle sets the order: onAttach stores the activity, then onActivityCreated
 * binds the views, registers the receiver and loads the slots. Whenever the page is attached and
 * visible, sendMode writes mode 0.
 */
package com.ralvavio.easylight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.DIYColorSelectActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.db.DIYColorMannger;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ColorPickView;
import com.ralvavio.easylight.view.ColorView;

/**
 * Serves as the listener for every control on the page, so each callback below routes by source
 * view id or by event type.
 */
public class ColourFragment extends BaseFragment implements ColorPickView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener
        , View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = ColourFragment.class.getSimpleName();

    /**
     * Kept after the first inflate and handed back by later onCreateView calls, so the view tree
     * is built once per fragment instance.
     */
    private View mView;

    private ColorView mColorView;
    private TextView mRColorTv,mGColorTv,mBColorTv;
    private ColorPickView mColorPickView;
    private TextView mProgressTv;
    private SeekBar mProgressSeekBar;

    private ColorView mColorView0;
    private ColorView mColorView1;
    private ColorView mColorView2;
    private ColorView mColorView3;
    private ColorView mColorView4;

    /**
     * Holds the colour before brightness is applied. Scaling happens only when data is written, so
     * moving brightness back to 100 restores the full channels.
     */
    private int mColor;
    /**
     * Used as a percentage: each channel is multiplied by mBrightness/100. It starts at 100 and
     * afterwards follows the SeekBar progress.
     */
    private int mBrightness = 100;

    /**
     * Set only by setUserVisibleHint. Together with mMainActivity it decides whether sendMode
     * writes anything.
     */
    private boolean mIsVisibleToUser;

    /**
     * Each slot's row is looked up by this id together with its name. The receiver below matches
     * incoming records on the id alone.
     */
    private static Long DIYMODEID0 = 10l;
    private DIYColor mDIYColor0;
    private static String DIYNAME0 = "ColourDIYColor10";

    private static Long DIYMODEID1 = 11l;
    private DIYColor mDIYColor1;
    private static String DIYNAME1 = "ColourDIYColor11";

    private static Long DIYMODEID2 = 12l;
    private DIYColor mDIYColor2;
    private static String DIYNAME2 = "ColourDIYColor12";

    private static Long DIYMODEID3 = 13l;
    private DIYColor mDIYColor3;
    private static String DIYNAME3 = "ColourDIYColor13";

    private static Long DIYMODEID4 = 14l;
    private DIYColor mDIYColor4;
    private static String DIYNAME4 = "ColourDIYColor14";

    private MainActivity mMainActivity;
    private LocalBroadcastManager mBroadcastManager;
    private DIYColorMannger mDIYColorMannger;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i("onAttach");
        // The host context must be a MainActivity; any other host fails this cast when the
        // fragment attaches.
        mMainActivity = ((MainActivity) context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_colour, container, false);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        // init must run before initData, because initData draws the swatches and sets mProgressTv
        // through the fields that init binds.
        init();
        initReceiver();
        initData();
        // A page shown before it was attached writes its mode now.
        sendMode();
    }

    private void init() {
        mColorView = ((ColorView) mView.findViewById(R.id.color_view));
        mRColorTv = ((TextView) mView.findViewById(R.id.r_color_tv));
        mGColorTv = ((TextView) mView.findViewById(R.id.g_color_tv));
        mBColorTv = ((TextView) mView.findViewById(R.id.b_color_tv));
        mColorPickView = ((ColorPickView) mView.findViewById(R.id.color_picker_view));
        mColorView0 = ((ColorView) mView.findViewById(R.id.color_view0));
        mColorView1 = ((ColorView) mView.findViewById(R.id.color_view1));
        mColorView2 = ((ColorView) mView.findViewById(R.id.color_view2));
        mColorView3 = ((ColorView) mView.findViewById(R.id.color_view3));
        mColorView4 = ((ColorView) mView.findViewById(R.id.color_view4));
        mProgressTv = ((TextView) mView.findViewById(R.id.progress_tv));
        mProgressSeekBar = ((SeekBar) mView.findViewById(R.id.progress_seekbar));
        mProgressSeekBar.setOnSeekBarChangeListener(this);
        mColorPickView.setOnColorChangedListener(this);
        mColorView0.setOnClickListener(this);
        mColorView1.setOnClickListener(this);
        mColorView2.setOnClickListener(this);
        mColorView3.setOnClickListener(this);
        mColorView4.setOnClickListener(this);
        mColorView0.setOnLongClickListener(this);
        mColorView1.setOnLongClickListener(this);
        mColorView2.setOnLongClickListener(this);
        mColorView3.setOnLongClickListener(this);
        mColorView4.setOnLongClickListener(this);
    }

    private void initReceiver() {
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // A view built again registers again, so the earlier registration is dropped first.
        mBroadcastManager.unregisterReceiver(mUpdataReceiver);
        // Only broadcasts with this exact action reach the receiver, and onReceive checks the
        // action again before it reads the extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_com.ralvavio.easylight.fragment.ColourFragment_save");
        mBroadcastManager.registerReceiver(mUpdataReceiver, intentFilter);
    }

    private void initData() {

        // Because mColor starts as white, a brightness change made before any pick sends white
        // scaled by the new percentage.
        mColor = getResources().getColor(R.color.white);
        mDIYColorMannger = DaoUtils.getDIYColorManngerInstance();
        // Each slot uses the same lookup-or-create step. If no row exists, one is inserted with a
        // transparent colour and the current brightness. It is then queried again, so the field
        // holds the object read back from storage rather than the one built here.
        mDIYColor0 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID0, DIYNAME0);
        if (mDIYColor0 == null) {
            mDIYColor0 = new DIYColor();
            mDIYColor0.setDiyModeId(DIYMODEID0);
            mDIYColor0.setDiyName(DIYNAME0);
            mDIYColor0.setBrightness(mBrightness);
            mDIYColor0.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor0);
            mDIYColor0 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID0, DIYNAME0);
        }
        mDIYColor1 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID1, DIYNAME1);
        if (mDIYColor1 == null) {
            mDIYColor1 = new DIYColor();
            mDIYColor1.setDiyModeId(DIYMODEID1);
            mDIYColor1.setDiyName(DIYNAME1);
            mDIYColor1.setBrightness(mBrightness);
            mDIYColor1.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor1);
            mDIYColor1 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID1, DIYNAME1);
        }
        mDIYColor2 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID2, DIYNAME2);
        if (mDIYColor2 == null) {
            mDIYColor2 = new DIYColor();
            mDIYColor2.setDiyModeId(DIYMODEID2);
            mDIYColor2.setDiyName(DIYNAME2);
            mDIYColor2.setBrightness(mBrightness);
            mDIYColor2.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor2);
            mDIYColor2 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID2, DIYNAME2);
        }
        mDIYColor3 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID3, DIYNAME3);
        if (mDIYColor3 == null) {
            mDIYColor3 = new DIYColor();
            mDIYColor3.setDiyModeId(DIYMODEID3);
            mDIYColor3.setDiyName(DIYNAME3);
            mDIYColor3.setBrightness(mBrightness);
            mDIYColor3.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor3);
            mDIYColor3 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID3, DIYNAME3);
        }
        mDIYColor4 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID4, DIYNAME4);
        if (mDIYColor4 == null) {
            mDIYColor4 = new DIYColor();
            mDIYColor4.setDiyModeId(DIYMODEID4);
            mDIYColor4.setDiyName(DIYNAME4);
            mDIYColor4.setBrightness(mBrightness);
            mDIYColor4.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor4);
            mDIYColor4 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID4, DIYNAME4);
        }

        // Swatches are drawn from the stored records, so a slot never customised shows the "DIY"
        // label.
        setColorView(mColorView0, mDIYColor0.getColor());
        setColorView(mColorView1, mDIYColor1.getColor());
        setColorView(mColorView2, mDIYColor2.getColor());
        setColorView(mColorView3, mDIYColor3.getColor());
        setColorView(mColorView4, mDIYColor4.getColor());

        // With the default brightness the label reads the brightness string followed by ":100%".
        mProgressTv.setText(getResources().getString(R.string.brightness) + ":" + mBrightness + "%");
    }

    /**
     * A colour int of 0, which is Color.TRANSPARENT, marks an empty slot. It gets the "DIY" label,
     * while any other colour gets an empty label drawn with the same size and colour.
     */
    private void setColorView(ColorView colorView, int color) {
        colorView.setColor(color);
        String s = "";
        if (color == 0) {
            s = "DIY";
        }
        colorView.setText(s, mMainActivity.getResources().getDimensionPixelSize(R.dimen.text_size)
                , mMainActivity.getResources().getColor(R.color.text_color));
    }

    @Override
    public void onColorChange(int action, int color) {
        // The unscaled colour is stored first, because setColorViewAndWriteData and the brightness
        // callbacks read it from this field.
        mColor = color;
        // ACTION_UP is what setCustomColor uses, so swatch taps always write. Other actions come from
        // the picker and write only when Utils.isFastDoubleSpace() returns false.
        if (action == MotionEvent.ACTION_UP) {
            setColorViewAndWriteData();
        } else {
            if (!Utils.isFastDoubleSpace()) {
                setColorViewAndWriteData();
            }
        }
    }

    private void setColorViewAndWriteData() {
        // Scaling example: red 200 at brightness 50 gives 200*50/100f = 100.0, which rounds to
        // 100. Red 255 at brightness 33 gives 84.15, which rounds to 84. Alpha is dropped, because
        // Color.rgb builds an opaque preview colour.
        int r = Math.round(Color.red(mColor) * mBrightness / 100f);
        int g = Math.round(Color.green(mColor) * mBrightness / 100f);
        int b = Math.round(Color.blue(mColor) * mBrightness / 100f);
        mColorView.setColor(Color.rgb(r, g, b));
        mRColorTv.setText(String.valueOf(r));
        mGColorTv.setText(String.valueOf(g));
        mBColorTv.setText(String.valueOf(b));

        LogUtils.i("mColor=" + mColor);
        LogUtils.i("r="+r);
        LogUtils.i("g="+g);
        LogUtils.i("b="+b);

        // Four bytes: red, green, blue and a trailing 0. Channel values above 127 become negative
        // Java bytes with the same bit pattern; for example 255 becomes -1, which is 0xFF.
        byte[] data = {(byte) r, (byte) g, (byte) b, (byte) 0};
        mMainActivity.writeData(Global.UUID_E5.toString(), Global.UUID_WIRE_RGB.toString(), data);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is taken directly as the percentage, and the label is refreshed before the
        // channels are recomputed.
        mBrightness = progress;
        mProgressTv.setText(getResources().getString(R.string.brightness) + ":" + mBrightness + "%");

        // The preview and the number labels update on every progress change. Sending depends on
        // Utils.isFastDoubleSpace(). Because the touch start and stop callbacks below write
        // unconditionally, the value at release is always sent.
        int r = Math.round(Color.red(mColor) * mBrightness / 100f);
        int g = Math.round(Color.green(mColor) * mBrightness / 100f);
        int b = Math.round(Color.blue(mColor) * mBrightness / 100f);
        mColorView.setColor(Color.rgb(r, g, b));
        mRColorTv.setText(String.valueOf(r));
        mGColorTv.setText(String.valueOf(g));
        mBColorTv.setText(String.valueOf(b));

        if(!Utils.isFastDoubleSpace()){
            setColorViewAndWriteData();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the bar writes the current colour at the current brightness before any progress
        // change arrives.
        setColorViewAndWriteData();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setColorViewAndWriteData();
    }

    @Override
    public void onClick(View v) {
        // Routes a tap to the stored colour of the matching slot. A view id not listed here does
        // nothing.
        switch (v.getId()) {
            case R.id.color_view0:
                setCustomColor(mDIYColor0.getColor());
                break;
            case R.id.color_view1:
                setCustomColor(mDIYColor1.getColor());
                break;
            case R.id.color_view2:
                setCustomColor(mDIYColor2.getColor());
                break;
            case R.id.color_view3:
                setCustomColor(mDIYColor3.getColor());
                break;
            case R.id.color_view4:
                setCustomColor(mDIYColor4.getColor());
                break;
        }
    }

    private void setCustomColor(int color) {
        // An empty slot shows a hint toast instead of applying black. A stored colour becomes
        // mColor through onColorChange and is scaled by the current slider value, not by the
        // brightness saved in the record.
        if (color == 0) {
            Utils.showToast(mContext, R.string.long_press_to_customize_color);
        } else {
            onColorChange(MotionEvent.ACTION_UP, color);
        }
    }

    //长按获取颜色
    @Override
    public boolean onLongClick(View v) {
        // The selector receives this action plus the slot's record under "key_DiyColor". The same
        // key is read from the save broadcast handled by mUpdataReceiver.
        Intent intent = new Intent(mContext, DIYColorSelectActivity.class);
        intent.setAction("action_colour_fragment");
        switch (v.getId()) {
            case R.id.color_view0:
                intent.putExtra("key_DiyColor", mDIYColor0);
                break;
            case R.id.color_view1:
                intent.putExtra("key_DiyColor", mDIYColor1);
                break;
            case R.id.color_view2:
                intent.putExtra("key_DiyColor", mDIYColor2);
                break;
            case R.id.color_view3:
                intent.putExtra("key_DiyColor", mDIYColor3);
                break;
            case R.id.color_view4:
                intent.putExtra("key_DiyColor", mDIYColor4);
                break;
        }
        mContext.startActivity(intent);
        // Returning true consumes the long press, so onClick does not also fire for the swatch.
        return true;
    }

    /**
     * Fragment可见时
     *
     * @param isVisibleToUser true or false
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each visibility change records the new state and calls sendMode. Writing happens only
        // when the hint is true and the activity is already attached.
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
        sendMode();
    }

    //接收颜色修改广播
    private BroadcastReceiver mUpdataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("action_com.ralvavio.easylight.fragment.ColourFragment_save")) {
                    // The returned record is matched to a slot by mode id. The slot's held object
                    // takes its fields, the swatch is redrawn, the colour is applied (written, or
                    // a toast if it is 0), and the row is updated in the database. The ids are
                    // distinct, so at most one branch runs.
                    DIYColor diyColor = intent.getParcelableExtra("key_DiyColor");
                    if (diyColor.getDiyModeId() == DIYMODEID0.longValue()) {
                        mDIYColor0.setColor(diyColor.getColor());
                        mDIYColor0.setDiyName(diyColor.getDiyName());
                        mDIYColor0.setBrightness(diyColor.getBrightness());
                        mDIYColor0.setDiyModeId(diyColor.getDiyModeId());

                        setColorView(mColorView0, mDIYColor0.getColor());
                        setCustomColor(mDIYColor0.getColor());
                        mDIYColorMannger.updateObject(mDIYColor0);
                    }
                    if (diyColor.getDiyModeId() == DIYMODEID1.longValue()) {
                        mDIYColor1.setColor(diyColor.getColor());
                        mDIYColor1.setDiyName(diyColor.getDiyName());
                        mDIYColor1.setBrightness(diyColor.getBrightness());
                        mDIYColor1.setDiyModeId(diyColor.getDiyModeId());

                        setColorView(mColorView1, mDIYColor1.getColor());
                        setCustomColor(mDIYColor1.getColor());
                        mDIYColorMannger.updateObject(mDIYColor1);
                    }
                    if (diyColor.getDiyModeId() == DIYMODEID2.longValue()) {
                        mDIYColor2.setColor(diyColor.getColor());
                        mDIYColor2.setDiyName(diyColor.getDiyName());
                        mDIYColor2.setBrightness(diyColor.getBrightness());
                        mDIYColor2.setDiyModeId(diyColor.getDiyModeId());

                        setColorView(mColorView2, mDIYColor2.getColor());
                        setCustomColor(mDIYColor2.getColor());
                        mDIYColorMannger.updateObject(mDIYColor2);
                    }
                    if (diyColor.getDiyModeId() == DIYMODEID3.longValue()) {
                        mDIYColor3.setColor(diyColor.getColor());
                        mDIYColor3.setDiyName(diyColor.getDiyName());
                        mDIYColor3.setBrightness(diyColor.getBrightness());
                        mDIYColor3.setDiyModeId(diyColor.getDiyModeId());

                        setColorView(mColorView3, mDIYColor3.getColor());
                        setCustomColor(mDIYColor3.getColor());
                        mDIYColorMannger.updateObject(mDIYColor3);
                    }
                    if (diyColor.getDiyModeId() == DIYMODEID4.longValue()) {
                        mDIYColor4.setColor(diyColor.getColor());
                        mDIYColor4.setDiyName(diyColor.getDiyName());
                        mDIYColor4.setBrightness(diyColor.getBrightness());
                        mDIYColor4.setDiyModeId(diyColor.getDiyModeId());

                        setColorView(mColorView4, mDIYColor4.getColor());
                        setCustomColor(mDIYColor4.getColor());
                        mDIYColorMannger.updateObject(mDIYColor4);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        // mBroadcastManager is set only in initReceiver, so it is still null if the fragment is
        // destroyed before onActivityCreated runs.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mUpdataReceiver);
        }
        mColorPickView.recycle();
    }

    /**
     * Writes mode 0 only when both an attached activity and a visible page are present. It is
     * called from onActivityCreated and from setUserVisibleHint because either of them can happen
     * first.
     */
    private void sendMode() {
        if (mMainActivity != null && mIsVisibleToUser) {
            mMainActivity.writeDataMode(0);
        }
    }

}
