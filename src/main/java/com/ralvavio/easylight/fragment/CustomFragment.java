/*
 * Lists the user's custom colour modes and sends the chosen one to the light through
 * MainActivity.writeData. A worker thread reads all modes from the database and hands them to
 * mHandler, which refills the list the adapter shows; the same pass remembers which mode is
 * flagged as applied in mApplyDIYMode. Rows can be added (up to 20), edited, deleted or applied,
 * and local broadcasts from the edit screen trigger a requery after a save, a preview send, or a
 * resend of the applied mode when a preview is cancelled. While the page is visible and attached
 * it also writes mode 4.
 */
package com.ralvavio.easylight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.DIYModeActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.adapter.DIYModeAdapter;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.db.DIYColorMannger;
import com.ralvavio.easylight.db.DIYModeMannger;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.RecyclerViewDivider;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义模式
 */

public class CustomFragment extends BaseFragment implements View.OnClickListener, DIYModeAdapter.OnItemClickLitener {

    private static final String TAG = CustomFragment.class.getSimpleName();
    private TextView mAddNewMode;
    private RecyclerView mModeRv;
    private DIYModeMannger mDIYModeMannger;
    private DIYColorMannger mDIYColorMannger;
    private List<DIYMode> mDIYTypeBeans;
    private DIYModeAdapter mDIYModeAdapter;
    private MainActivity mMainActivity;
    private QueryRunnable mQueryRunnable;
    /**
     * Receives the query result on the thread that created the fragment. It clears and refills the
     * same list object rather than replacing the field, because mDIYModeAdapter was built with
     * that list reference and would keep showing the old data otherwise.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mDIYTypeBeans.clear();
            mDIYTypeBeans.addAll((List<DIYMode>) msg.obj);
            mDIYModeAdapter.notifyDataSetChanged();
        }
    };
    private BroadcastReceiver mAddOrUpdataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                switch (intent.getAction()){
                    case "action_com.ralvavio.easylight.fragment.CustomFragment_save":
                        // A missing extra yields -1, which matches no stored id, so any applied
                        // mode then loses its flag.
                        Long diymodeid = intent.getLongExtra("diy_mode_id", -1L);

                        //更新当前设置
                        if(mApplyDIYMode != null && mApplyDIYMode.getDiyModeId() != diymodeid.longValue()){
                            mApplyDIYMode.setIsApply(false);
                            mDIYModeMannger.updateObject(mApplyDIYMode);
                        }
                        //重新查询是否又新的应用设置
                        new Thread(mQueryRunnable).start();
                        break;
                    case "action_com.ralvavio.easylight.fragment.CustomFragment_preview":
                        DIYMode diyMode = intent.getParcelableExtra("key_DIYMode");
                        int model = intent.getIntExtra("model", 0);
                        // Model 0 sends the full colour list and, 1000 ms later, the gradient
                        // settings; model 1 sends only the three-byte settings frame with header
                        // 0x61 at once; any other value sends nothing.
                        switch (model){
                            case 0:
                                sendData(diyMode);
                                break;
                            case 1:
                                sendModelData(diyMode, 0x61, 0);
                                break;
                        }
                        break;
                    case "action_com.ralvavio.easylight.fragment.CustomFragment_preview_cancel":
                        // Restores the device to the applied mode after a preview; with no applied
                        // mode nothing is sent.
                        if(mApplyDIYMode != null){
                            sendData(mApplyDIYMode);
                        }
                        break;
                }
            }
        }
    };
    private LocalBroadcastManager mBroadcastManager;
    private View mView;
    private DIYMode mApplyDIYMode;
    private boolean mIsVisibleToUser;

    public CustomFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i("onAttach");
        mMainActivity = (MainActivity) context;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("onCreateView");
        // The inflated view is cached, so a fragment whose view is rebuilt returns the same view
        // tree instead of inflating a new one.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_custom, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");
        // init must run before initData: the query thread's result reaches mHandler, which fills
        // mDIYTypeBeans and notifies mDIYModeAdapter, both created in init.
        init();
        initReceiver();
        initData();
        // A page shown before it was attached writes its mode now.
        sendMode();
    }

    private void init(){
        mAddNewMode = (TextView) mView.findViewById(R.id.add_new_mode);
        mAddNewMode.setOnClickListener(this);
        mModeRv = (RecyclerView) mView.findViewById(R.id.mode_rv);
        mDIYTypeBeans = new ArrayList<>();
        mDIYModeAdapter = new DIYModeAdapter(mContext, mDIYTypeBeans);
        mModeRv.setLayoutManager(new LinearLayoutManager(mContext));
        mModeRv.setItemAnimator(new DefaultItemAnimator());
        mModeRv.addItemDecoration(new RecyclerViewDivider(mContext, LinearLayoutManager.HORIZONTAL, mContext.getResources().getDimensionPixelSize(R.dimen.line_height), getResources().getColor(R.color.line_bg)));
        mModeRv.setAdapter(mDIYModeAdapter);
        mDIYModeAdapter.setOnItemClickLitener(this);
    }
    private void initData(){
        mDIYModeMannger = DaoUtils.getDIYModeManngerInstance();
        mDIYColorMannger = DaoUtils.getDIYColorManngerInstance();
        mQueryRunnable = new QueryRunnable();
        new Thread(mQueryRunnable).start();
    }

    private void initReceiver(){
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // A view built again registers again, so the earlier registration is dropped first.
        mBroadcastManager.unregisterReceiver(mAddOrUpdataReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_com.ralvavio.easylight.fragment.CustomFragment_save");
        filter.addAction("action_com.ralvavio.easylight.fragment.CustomFragment_preview");
        filter.addAction("action_com.ralvavio.easylight.fragment.CustomFragment_preview_cancel");
        mBroadcastManager.registerReceiver(mAddOrUpdataReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        // Caps the list at 20 modes: with 20 rows the tap shows a tip, with 19 it opens the editor
        // in add mode.
        if (mDIYTypeBeans.size() >= 20) {
            Utils.showToast(mMainActivity, R.string.add_custom_tip);
        } else {
            Intent intent = new Intent(mContext, DIYModeActivity.class);
            intent.setAction("action_add_diymode");
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(mContext, DIYModeActivity.class);
        // The editor receives the row's database id and the update action, which tells it to load
        // and edit an existing mode.
        intent.putExtra("diy_mode_id", mDIYTypeBeans.get(position).getDiyModeId());
        intent.setAction("action_update_diymode");
        startActivity(intent);
    }

    @Override
    public void onDel(int position) {
        DIYMode diyMode = mDIYTypeBeans.get(position);
        // The row is removed from the list and its colours deleted only when the mode's own delete
        // reports success, so a failed delete leaves both list and colours untouched.
        if(mDIYModeMannger.deleteObject(diyMode)){
            mDIYColorMannger.deleteMultObject(diyMode.getDiyColorBeens(), DIYColor.class);
            mDIYTypeBeans.remove(position);
            mDIYModeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApply(int position) {
        DIYMode diyMode = mDIYTypeBeans.get(position);
        // Kept in memory so a cancelled preview can resend this mode.
        mApplyDIYMode = diyMode;
        sendData(diyMode);
    }

    /**
     * 发送自定义颜色渐变数据
     * @param diyMode
     * 自定义模式
     */
    private void sendData(DIYMode diyMode){
        //1、收集非空颜色的RGB分量
        List<DIYColor> diyColors = diyMode.getDiyColorBeens();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < diyColors.size(); i++) {
            DIYColor diyColor = diyColors.get(i);
            int color = diyColor.getColor();
            if (color != 0){
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                colors.add(red);
                colors.add(green);
                colors.add(blue);
            }
        }
        //2、拼装数据
        int len = colors.size();
        LogUtils.i(TAG, "len : " + len);
        // Frame layout: header 0x50, then the count of component bytes, then red, green, blue per
        // colour. Example: colours 0xFFFF0000 and 0 give components [255, 0, 0], len 3, and data
        // {0x50, 3, (byte)255, 0, 0}; the zero colour is skipped. The byte casts keep only the low
        // 8 bits.
        byte[] data = new byte[len+2];
        data[0] = (byte) 0x50;
        data[1] = (byte) len;
        for (int i = 0; i < len; i++) {
            data[i+2] = (byte) colors.get(i).intValue();
        }

        //3、发送数据
        mMainActivity.writeData(Global.UUID_F0.toString(), Global.UUID_F1.toString(), data);

        //延迟发送渐变方式和速度
        sendModelData(diyMode, 0xa1, 1000);
    }

    /**
     * 模式数据
     * @param model
     *  模式编号
     * @param delayMillis
     *  延时时间
     */
    private void sendModelData(final DIYMode diyMode, final int model, long delayMillis){
        // Posting through mHandler runs the write on the handler's thread; even with a delay of 0
        // it runs after the current message, not inline. diyMode and model are final so the
        // anonymous Runnable can capture them.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Three bytes: the given header, the mode's gradient mode and its velocity, each
                // cast to its low 8 bits.
                byte[] data = new byte[3];
                data[0] = (byte) model;
                data[1] = (byte) diyMode.getGradientMode();
                data[2] = (byte) diyMode.getVelocity();
                mMainActivity.writeData(Global.UUID_F0.toString(), Global.UUID_F1.toString(), data);
            }
        }, delayMillis);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i("onDestroy");
        if(mQueryRunnable != null){
            mHandler.removeCallbacks(mQueryRunnable);
        }
        // Drops any pending list message and delayed settings writes, so none of them reaches
        // views or the device after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if(mAddOrUpdataReceiver != null){
            mBroadcastManager.unregisterReceiver(mAddOrUpdataReceiver);
        }
    }

    /**
     * 查询数据的线程任务
     */
    private class QueryRunnable implements Runnable{

        @Override
        public void run() {
            //获取数据源
            List<DIYMode> diyModes = mDIYModeMannger.queryAll(DIYMode.class);
            if(diyModes != null){
                Message msg = new Message();
                msg.obj = diyModes;
                mHandler.sendMessage(msg);

                //查询是否有应用
                for (DIYMode diyMode : diyModes){
                    if(diyMode.getIsApply()){
                        mApplyDIYMode = diyMode;
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onAttach, when mMainActivity is still null; sendMode then
        // writes nothing and onActivityCreated repeats the call. Hiding the page writes nothing
        // because the flag is false.
        mIsVisibleToUser = isVisibleToUser;
        LogUtils.i("setUserVisibleHint--- isVisibleToUser = "+isVisibleToUser);
        sendMode();
    }

    private void sendMode(){
        // Writes only when attached and visible, so the mode follows the page the user is looking
        // at.
        if(mMainActivity != null && mIsVisibleToUser){
            mMainActivity.writeDataMode(4);
        }
    }


}
