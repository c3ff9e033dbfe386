/*
 * onActivityCreated first looks up the seven check boxes and only then reads the list from the
 * arguments and fills them, so the boxes exist before initData touches them. Box i shows the day
 * and repeat flag of entry i, and boxes beyond the list's size are hidden. The list field is
 * shared by initData and onClick; confirm writes the flags back into it before calling the
 * listener.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.RepeatTime;

import java.util.List;

/**
 * One check box per weekday, from the RepeatTime list in the arguments under
 * KEY_REPEATTIME_LIST. Confirm writes the boxes into those same RepeatTime objects, so the
 * caller's timer keeps the choice, and hands the list to the listener; cancel changes nothing.
 */
public class RepeatDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = RepeatDialogFragment.class.getSimpleName();

    public static final String KEY_REPEATTIME_LIST = "key_repeattime_list";

    /**
     * Seven boxes, in the order of the ids in init; box i pairs with list entry i.
     */
    private CheckBox[] mRepeatCbs;
    private List<RepeatTime> mRepeatTimes;

    private OnSelectedRepeatDayListener mOnSelectedRepeatDayListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_repeat;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initData();
    }

    private void init() {
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        mView.findViewById(R.id.confirm_btn).setOnClickListener(this);

        int[] ids = {R.id.repeat_cb0, R.id.repeat_cb1, R.id.repeat_cb2, R.id.repeat_cb3,
                R.id.repeat_cb4, R.id.repeat_cb5, R.id.repeat_cb6};
        mRepeatCbs = new CheckBox[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mRepeatCbs[i] = (CheckBox) mView.findViewById(ids[i]);
        }
    }

    private void initData() {
        mRepeatTimes = getArguments().getParcelableArrayList(KEY_REPEATTIME_LIST);
        for (int i = 0; i < mRepeatCbs.length; i++) {
            // With five entries, boxes 0 to 4 show days and boxes 5 and 6 are hidden; entries past
            // the seventh get no box.
            if (i < mRepeatTimes.size()) {
                mRepeatCbs[i].setVisibility(View.VISIBLE);
                mRepeatCbs[i].setText(mRepeatTimes.get(i).getDay());
                mRepeatCbs[i].setChecked(mRepeatTimes.get(i).isRepeat());
            } else {
                mRepeatCbs[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            // Both bounds matter: entries beyond the seventh keep their old flag, and hidden boxes
            // are never read back.
            for (int i = 0; i < mRepeatTimes.size() && i < mRepeatCbs.length; i++) {
                mRepeatTimes.get(i).setRepeat(mRepeatCbs[i].isChecked());
            }
            if (mOnSelectedRepeatDayListener != null) {
                mOnSelectedRepeatDayListener.onSelectedRepeatDay(mRepeatTimes);
            }
        }
        dismiss();
    }

    public void setOnSelectedRepeatDayListener(OnSelectedRepeatDayListener listener) {
        this.mOnSelectedRepeatDayListener = listener;
    }

    public interface OnSelectedRepeatDayListener {
        void onSelectedRepeatDay(List<RepeatTime> repeatTimes);
    }
}
