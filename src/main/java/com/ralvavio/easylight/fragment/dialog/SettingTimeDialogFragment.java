/*
 * Lets the user pick an hour and a minute on two wrapping wheels, starting from values passed in
 * the arguments, and sends the pick to a listener on confirm. initTimeData builds the "00".."23"
 * and "00".."59" lists and starting positions before init binds them to the wheels. The wheel
 * listeners keep mHh and mMm current, and the confirm button reports them as two-digit strings.
 * Cancel closes the dialog without reporting.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.ralvavio.easylight.R;

import java.util.ArrayList;
import java.util.List;

public class SettingTimeDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = SettingTimeDialogFragment.class.getSimpleName();

    //时
    public static final String KEY_HH = "key_hh";
    //分
    public static final String KEY_MM = "key_mm";

    private Context mContext;
    private View mView;
    private WheelView mHhWv, mMmWv;
    private TimeAdapter mHhTimeAdapter, mMmTimeAdapter;
    private List<String> mHhs, mMms;
    private Button mCancelBtn, mConfirmBtn;

    /**
     * Wheel positions and their strings are kept in step; mHh and mMm hold what confirm reports.
     */
    private int mHhPos = 0;
    private int mMmPos = 0;

    private String mHh;
    private String mMm;

    private OnSelectedTimeListener mOnSelectedTimeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (null != dialog) {
            DisplayMetrics dm = new DisplayMetrics();
            //获取屏幕宽、高用
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Width is 90% of the screen; height wraps the wheels and buttons.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = inflater.inflate(R.layout.dialogfragment_setting_time, container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: init reads the lists and positions that initTimeData fills.
        initTimeData();
        init();
    }

    private void init() {

        mHhWv = (WheelView) mView.findViewById(R.id.hh_wv);
        mHhTimeAdapter = new TimeAdapter(mHhs);
        mHhWv.setAdapter(mHhTimeAdapter);
        mHhWv.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                mHhPos = index;
                mHh = mHhs.get(index);
            }
        });
        // Cyclic, so scrolling past 23 wraps to 00.
        mHhWv.setCyclic(true);
        // mHh already matches this position from initTimeData, so the report is right even if the
        // user never turns the wheel.
        mHhWv.setCurrentItem(mHhPos);

        mMmWv = (WheelView) mView.findViewById(R.id.mm_wv);
        mMmTimeAdapter = new TimeAdapter(mMms);
        mMmWv.setAdapter(mMmTimeAdapter);
        mMmWv.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                mMmPos = index;
                mMm = mMms.get(index);
            }
        });
        mMmWv.setCyclic(true);
        mMmWv.setCurrentItem(mMmPos);

        mCancelBtn = (Button) mView.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) mView.findViewById(R.id.confirm_btn);
        mCancelBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
    }

    private void initTimeData() {
        // getArguments must return a bundle; if no arguments were set, the later getInt calls
        // fail.
        Bundle bundle = getArguments();

        mHhs = new ArrayList<String>();

        mHhPos = 0;
        // Any hour equal to the argument becomes the start position, e.g. KEY_HH 7 gives position
        // 7 and mHh "07", while 25 matches nothing and leaves position 0.
        for (int i = 0; i < 24; i++) {
            if (i == bundle.getInt(KEY_HH)) {
                mHhPos = i;
            }

            String hh;

            // Zero-pads single digits, so 5 becomes "05" and 12 stays "12".
            if (i < 10) {
                hh = "0" + i;
            } else {
                hh = String.valueOf(i);
            }
            mHhs.add(hh);
        }

        mHh = mHhs.get(mHhPos);

        mMms = new ArrayList<String>();

        mMmPos = 0;
        for (int i = 0; i < 60; i++) {
            if (i == bundle.getInt(KEY_MM)) {
                mMmPos = i;
            }

            String mm;

            if (i < 10) {
                mm = "0" + i;
            } else {
                mm = String.valueOf(i);
            }

            mMms.add(mm);
        }

        mMm = mMms.get(mMmPos);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.confirm_btn:
                // Reports strings such as "07" and "30", not ints; with no listener set, the
                // dialog still closes.
                if (null != mOnSelectedTimeListener)
                    mOnSelectedTimeListener.onSelectedTime(mHh, mMm);

                dismiss();
                break;
        }
    }

    /**
     * Serves a fixed string list to a WheelView; a null list reports 0 items and null entries.
     */
    public class TimeAdapter implements WheelAdapter {

        private List<String> mTimes;

        public TimeAdapter(List<String> times) {
            this.mTimes = times;
        }

        @Override
        public int getItemsCount() {
            return null != mTimes ? mTimes.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return null != mTimes ? mTimes.get(index) : null;
        }

        @Override
        public int indexOf(Object o) {
            return mTimes.indexOf(o);
        }
    }

    public void setOnSelectedTimeListener(OnSelectedTimeListener listener) {
        this.mOnSelectedTimeListener = listener;
    }

    /**
     * Receives the chosen hour and minute as two-digit strings.
     */
    public interface OnSelectedTimeListener {
        void onSelectedTime(String hh, String mm);
    }

}
