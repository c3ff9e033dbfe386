/*
 * Drives a one-channel light page. A color can come from the picker view, from one of two preset
 * swatches, or from one of five saved DIY slots. Every chosen color goes through sendData, which
 * shows the color and writes one channel value to the device through the host activity. The five
 * slots are loaded from the database, or created there, when the activity is created. A long press
 * saves the last sent color, held in mColorChange, into a slot and persists it. A mode write is
 * sent whenever the page is visible and the activity is attached.
 */
package com.ralvavio.easylight.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.db.DIYColorMannger;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ColorPickNuanBaiView;
import com.ralvavio.easylight.view.ColorView;

/**
 * Registers itself as the picker's color listener and as the click and long-click listener for the
 * preset swatches and the slots, so all input arrives in onColorChange, onClick and onLongClick.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class WwFragment extends BaseFragment implements ColorPickNuanBaiView.OnColorChangedListener, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = WwFragment.class.getSimpleName();
    /**
     * Each DIY slot has a fixed mode id and a name made by appending that id, in decimal, to a
     * common prefix; the pair is the database lookup key for the slot.
     */
    private static Long DIYMODEID0 = 0x14L;
    private static String DIYNAME0 = "ColourDIYColor" + DIYMODEID0;
    private static Long DIYMODEID1 = 0x15L;
    private static String DIYNAME1 = "ColourDIYColor" + DIYMODEID1;
    private static Long DIYMODEID2 = 0x16L;
    private static String DIYNAME2 = "ColourDIYColor" + DIYMODEID2;
    private static Long DIYMODEID3 = 0x17L;
    private static String DIYNAME3 = "ColourDIYColor" + DIYMODEID3;
    private static Long DIYMODEID4 = 0x18L;
    private static String DIYNAME4 = "ColourDIYColor" + DIYMODEID4;
    private ColorPickNuanBaiView mColorPickNuanBaiView;
    private View mBlackView;
    private View mYollowView;
    private View mView;
    private TextView mWColorTv;
    private ColorView mColorView;
    private MainActivity mMainActivity;
    private ColorView mColorView0;
    private ColorView mColorView1;
    private ColorView mColorView2;
    private ColorView mColorView3;
    private ColorView mColorView4;
    private DIYColorMannger mDIYColorMannger;
    private DIYColor mDIYColor0;
    private DIYColor mDIYColor1;
    private DIYColor mDIYColor2;
    private DIYColor mDIYColor3;
    private DIYColor mDIYColor4;
    /**
     * Last color passed to sendData; it starts at 0 and is the value a long press saves into a
     * slot.
     */
    private int mColorChange;
    /**
     * Latest value given to setUserVisibleHint; sendMode writes only while it is true.
     */
    private boolean mIsVisibleToUser;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i("onAttach");
        // The host must be a MainActivity or this cast throws; the reference is used for
        // resources, data writes and mode writes.
        mMainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        // The inflated view is kept across view re-creation, so later calls return the same
        // hierarchy instead of inflating a new one.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_ww, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        // init must run before initData, because initData paints the slot views that init looks
        // up.
        init();
        //加载数据
        initData();
        // A page shown before it was attached writes its mode now.
        sendMode();
    }

    /**
     * 初始化view
     */
    private void init() {
        mBlackView = mView.findViewById(R.id.black_view);
        mYollowView = mView.findViewById(R.id.yellow_view);
        mColorPickNuanBaiView = (ColorPickNuanBaiView) mView.findViewById(R.id.color_picker_nuanbai_view);
        // The casts assume both swatch backgrounds in the layout are GradientDrawables; each one
        // is tinted with its preset color.
        GradientDrawable blackDrawable = (GradientDrawable) mBlackView.getBackground();
        GradientDrawable yollowDrawable = (GradientDrawable) mYollowView.getBackground();
        blackDrawable.setColor(mContext.getResources().getColor(R.color.black));
        yollowDrawable.setColor(mContext.getResources().getColor(R.color.yollow));
        mBlackView.setBackground(blackDrawable);
        mYollowView.setBackground(yollowDrawable);
        mBlackView.setOnClickListener(this);
        mYollowView.setOnClickListener(this);
        mColorPickNuanBaiView.setOnColorChangedListener(this);
        mWColorTv = (TextView) mView.findViewById(R.id.w_color_tv);
        // The initial display shows the yellow preset and a value of 255 without sending anything
        // to the device; real values appear after the first send.
        mWColorTv.setText("255");
        mColorView = (ColorView) mView.findViewById(R.id.color_view);
        mColorView.setColor(mContext.getResources().getColor(R.color.yollow));
        mColorView0 = (ColorView) mView.findViewById(R.id.color_view0);
        mColorView1 = (ColorView) mView.findViewById(R.id.color_view1);
        mColorView2 = (ColorView) mView.findViewById(R.id.color_view2);
        mColorView3 = (ColorView) mView.findViewById(R.id.color_view3);
        mColorView4 = (ColorView) mView.findViewById(R.id.color_view4);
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

    /**
     * 初始化数据
     */
    private void initData() {
        //数据库管理
        mDIYColorMannger = DaoUtils.getDIYColorManngerInstance();
        //mDIYColor0
        mDIYColor0 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID0, DIYNAME0);
        // A missing slot is created with brightness 100 and the transparent color and then
        // inserted, so the record exists before any long press updates it; the other four slots
        // follow the same pattern.
        if (mDIYColor0 == null) {
            mDIYColor0 = new DIYColor();
            mDIYColor0.setDiyModeId(DIYMODEID0);
            mDIYColor0.setDiyName(DIYNAME0);
            mDIYColor0.setBrightness(100);
            mDIYColor0.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor0);
        }
        mDIYColor1 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID1, DIYNAME1);
        if (mDIYColor1 == null) {
            mDIYColor1 = new DIYColor();
            mDIYColor1.setDiyModeId(DIYMODEID1);
            mDIYColor1.setDiyName(DIYNAME1);
            mDIYColor1.setBrightness(100);
            mDIYColor1.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor1);
        }
        mDIYColor2 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID2, DIYNAME2);
        if (mDIYColor2 == null) {
            mDIYColor2 = new DIYColor();
            mDIYColor2.setDiyModeId(DIYMODEID2);
            mDIYColor2.setDiyName(DIYNAME2);
            mDIYColor2.setBrightness(100);
            mDIYColor2.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor2);
        }
        mDIYColor3 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID3, DIYNAME3);
        if (mDIYColor3 == null) {
            mDIYColor3 = new DIYColor();
            mDIYColor3.setDiyModeId(DIYMODEID3);
            mDIYColor3.setDiyName(DIYNAME3);
            mDIYColor3.setBrightness(100);
            mDIYColor3.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor3);
        }
        mDIYColor4 = mDIYColorMannger.quyByDIYIdAndDIYName(DIYMODEID4, DIYNAME4);
        if (mDIYColor4 == null) {
            mDIYColor4 = new DIYColor();
            mDIYColor4.setDiyModeId(DIYMODEID4);
            mDIYColor4.setDiyName(DIYNAME4);
            mDIYColor4.setBrightness(100);
            mDIYColor4.setColor(getResources().getColor(R.color.transparent));
            mDIYColorMannger.insertObject(mDIYColor4);
        }
        // Draws each slot's stored color, which also decides whether the slot shows the DIY label.
        setColorView(mColorView0, mDIYColor0.getColor());
        setColorView(mColorView1, mDIYColor1.getColor());
        setColorView(mColorView2, mDIYColor2.getColor());
        setColorView(mColorView3, mDIYColor3.getColor());
        setColorView(mColorView4, mDIYColor4.getColor());
    }

    private void setColorView(ColorView colorView, int color) {
        colorView.setColor(color);
        String text = "";
        // A color value of 0 marks an unset slot and gets the DIY label; any other color gets an
        // empty label.
        if (color == 0) {
            text = "DIY";
        }
        colorView.setText(text, mMainActivity.getResources().getDimensionPixelSize(R.dimen.text_size), mMainActivity.getResources().getColor(R.color.text_color));
    }

    @Override
    public void onClick(View v) {
        // Slot taps recall the saved color. Preset taps send a fixed color and move the picker to
        // a matching position, so the picker and the display agree.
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
            case R.id.black_view:
                setColorChange(mContext.getResources().getColor(R.color.black));
                mColorPickNuanBaiView.setProgress(270);//设置取色盘进度
                break;
            case R.id.yellow_view:
                setColorChange(mContext.getResources().getColor(R.color.yollow));
                mColorPickNuanBaiView.setProgress(90);//设置取色盘进度
                break;
        }
    }

    /**
     * 设置DIY颜色值
     *
     * @param color
     */
    private void setCustomColor(int color) {
        // Zero means the slot was never set, so no color is sent and the user is told to long
        // press to save one.
        if (color == 0) {
            //提示用户DIY颜色值
            Utils.showToast(mContext, R.string.long_press_to_customize_color);
        } else {
            setColorChange(color);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each slot saves mColorChange: the color is sent again, stored in the slot record,
        // redrawn and written to the database. If nothing has been sent yet, mColorChange is 0, so
        // the slot is saved as unset and shows DIY again.
        switch (v.getId()) {
            case R.id.color_view0:
                setColorChange(mColorChange);
                mDIYColor0.setColor(mColorChange);
                setColorView(mColorView0, mDIYColor0.getColor());
                //更新数据库
                mDIYColorMannger.updateObject(mDIYColor0);
                break;
            case R.id.color_view1:
                setColorChange(mColorChange);
                mDIYColor1.setColor(mColorChange);
                setColorView(mColorView1, mDIYColor1.getColor());
                //更新数据库
                mDIYColorMannger.updateObject(mDIYColor1);
                break;
            case R.id.color_view2:
                setColorChange(mColorChange);
                mDIYColor2.setColor(mColorChange);
                setColorView(mColorView2, mDIYColor2.getColor());
                //更新数据库
                mDIYColorMannger.updateObject(mDIYColor2);
                break;
            case R.id.color_view3:
                setColorChange(mColorChange);
                mDIYColor3.setColor(mColorChange);
                setColorView(mColorView3, mDIYColor3.getColor());
                //更新数据库
                mDIYColorMannger.updateObject(mDIYColor3);
                break;
            case R.id.color_view4:
                setColorChange(mColorChange);
                mDIYColor4.setColor(mColorChange);
                setColorView(mColorView4, mDIYColor4.getColor());
                //更新数据库
                mDIYColorMannger.updateObject(mDIYColor4);
                break;
        }
        // Returning true consumes the long press, so the normal click handler does not also fire
        // for it.
        return true;
    }

    /**
     * 设置当前颜色
     *
     * @param color
     */
    private void setColorChange(int color) {
        // Routing through ACTION_UP makes changes made in code skip the throttle in onColorChange,
        // so they are always sent.
        onColorChange(MotionEvent.ACTION_UP, color);
    }

    @Override
    public void onColorChange(int action, int color) {
        // A release is always sent, so the final picker position is never dropped; move events are
        // sent only when the throttle check lets them through.
        if (action == MotionEvent.ACTION_UP) {
            sendData(color);
        } else {
            //双击间隔不够
            if (Utils.isFastDoubleSpace()) {
                return;
            }
            sendData(color);
        }
    }

    /**
     * 发送数据到硬件
     *
     * @param color
     */
    private void sendData(int color) {
        // Records the color for later long presses before displaying it.
        mColorChange = color;
        //View显示颜色
        mColorView.setColor(mColorChange);
        // Only the green channel of the color is sent and shown. For example, color 0xFF80C000 has
        // green 0xC0, so the text reads 192 and the payload is {0x01, (byte) 0xC0}.
        int w = Color.green(mColorChange);
        byte[] data = new byte[]{0x01, (byte) w};
        //显示 w 颜色值
        mWColorTv.setText(String.valueOf(w));
        // The payload goes through the host activity to the service and characteristic named by
        // the two UUIDs in Global.
        mMainActivity.writeData(Global.UUID_E5.toString(), Global.UUID_WIRE_W.toString(), data);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onAttach, while mMainActivity is still null, in which case
        // sendMode does nothing.
        mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
        sendMode();
    }

    /**
     * 切换模式
     */
    private void sendMode() {
        // Both the attached activity and visibility are required, so a hidden page never switches
        // the device mode.
        if (mMainActivity != null && mIsVisibleToUser) {
            mMainActivity.writeDataMode(0x01);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        // Releases the picker's resources when the fragment itself is destroyed, not when only its
        // view is torn down.
        mColorPickNuanBaiView.recycle();
    }


}
