/*
 * Controls the light's built-in colour-gradient function. The user picks a gradient type with a
 * wheel or two step buttons and a speed with a seek bar; each pick or finished drag sends the
 * frame {0x02, type index, speed} through MainActivity.writeData to UUID_F3. mIndex and mVelocity
 * are fields, so they survive a rebuilt view, and init restores the wheel, seek bar and label from
 * them. While the page is attached and visible it writes mode 2.
 */
package com.ralvavio.easylight.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 功能模式
 */

public class FuncFragment extends BaseFragment implements OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = FuncFragment.class.getSimpleName();

    private View mView;
    private WheelView mFuncWv;
    private List<String> mColorGradient;
    private FuncAdapter mFuncAdapter;

    private Button mJianBtn, mJiaBtn;
    private SeekBar mVelocitySeekbar;
    private TextView mVelocityTv;

    private MainActivity mMainActivity;

    //色彩类型
    private int mIndex;
    //渐变速度
    private int mVelocity = 50;

    private TextView mTypeTv;
    private boolean mIsVisibleToUser;

    @Override
    public void onAttach(Context context) {
        LogUtils.i("onAttach");
        super.onAttach(context);

        mMainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        // The inflated view is cached, so a fragment whose view is rebuilt returns the same view
        // tree.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_func, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        init();
        // A page shown before it was attached writes its mode now.
        sendMode();
    }

    private void init(){
        //色彩类型
        mFuncWv = (WheelView) mView.findViewById(R.id.func_wv);
        // The wheel's entries come from a string array resource, and mIndex is an index into this
        // list.
        mColorGradient = Arrays.asList(getResources().getStringArray(R.array.colorful_gradient));
        mFuncAdapter = new FuncAdapter(mColorGradient);
        mFuncWv.setAdapter(mFuncAdapter);
        mFuncWv.setOnItemSelectedListener(this);
        mFuncWv.setCyclic(false);
        mFuncWv.setCurrentItem(mIndex);
        mTypeTv = (TextView) mView.findViewById(R.id.type_tv);

        //减和加
        mJianBtn = (Button) mView.findViewById(R.id.jian_btn);
        mJiaBtn = (Button) mView.findViewById(R.id.jia_btn);
        mJianBtn.setOnClickListener(this);
        mJiaBtn.setOnClickListener(this);

        //拖动条
        mVelocitySeekbar = (SeekBar) mView.findViewById(R.id.velocity_seekbar);
        mVelocitySeekbar.setOnSeekBarChangeListener(this);
        mVelocityTv = (TextView) mView.findViewById(R.id.velocity_tv);
        //设置sb默认值
        mVelocitySeekbar.setProgress(mVelocity);
        mVelocityTv.setText(getResources().getText(R.string.velocity)+":"+mVelocity);

    }

    @Override
    public void onItemSelected(int index) {
        // Selecting on the wheel updates the index and label and sends the new type at once.
        mIndex = index;
        mTypeTv.setText(mColorGradient.get(mIndex));
        //启动数据
        sendFunc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.jian_btn:
                //下一个色彩类型，到末尾后回到第一个
                if(mIndex < mColorGradient.size() - 1){
                    mIndex ++;
                }else{
                    mIndex = 0;
                }
                mFuncWv.setCurrentItem(mIndex);
                mTypeTv.setText(mColorGradient.get(mIndex));
                //启动数据
                sendFunc();
                break;
            case R.id.jia_btn:
                //上一个色彩类型，到开头后回到最后一个
                if(mIndex > 0){
                    mIndex --;
                }else{
                    mIndex = mColorGradient.size() - 1;
                }
                mFuncWv.setCurrentItem(mIndex);
                mTypeTv.setText(mColorGradient.get(mIndex));
                //启动数据
                sendFunc();
                break;
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label follows the drag; the frame is sent once when the drag ends, so a drag
        // does not send one frame per step.
        mVelocity = progress;
        mVelocityTv.setText(getResources().getText(R.string.velocity) + ":" + mVelocity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reads the final progress and sends it with the current type.
        mVelocity = seekBar.getProgress();
        mVelocityTv.setText(getResources().getText(R.string.velocity) + ":" + mVelocity);
        //启动数据
        sendFunc();
    }

    /**
     * Feeds the wheel from the same string list; a null list shows as empty, with no items.
     */
    public class FuncAdapter implements WheelAdapter{

        private List<String> mColorGradient;
        public FuncAdapter(List<String> colorGradient) {
            mColorGradient = colorGradient;
        }

        @Override
        public int getItemsCount() {
            return mColorGradient != null ? mColorGradient.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return mColorGradient != null ? mColorGradient.get(index) : null;
        }

        @Override
        public int indexOf(Object o) {
            return mColorGradient.indexOf(o);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onAttach, when mMainActivity is null; sendMode then skips
        // and onActivityCreated repeats it.
        mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint--- isVisibleToUser = "+isVisibleToUser);
        sendMode();
    }

    /**
     * 发送模式数据
     */
    private void sendMode(){
        if(mMainActivity != null && mIsVisibleToUser){
            mMainActivity.writeDataMode(2);
        }
    }

    /**
     * 发送功能数据
     */
    private void sendFunc(){
        //类型 颜色渐变 速度
        byte[] data = new byte[]{0x02, (byte) mIndex, (byte) mVelocity};
        mMainActivity.writeData(Global.UUID_F0.toString(), Global.UUID_F3.toString(), data);
    }
}
