/*
 * onActivityCreated wires the four buttons, keeps the stop button and labels it from the stored
 * action. setPosition may run before or after that: it stores the position and action and relabels
 * at once if the button already exists, while initData covers the other order. onClick maps the
 * clicked id to one listener method, passes the stored position and then dismisses. The stop
 * button reports onActionStop whatever its label says.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvavio.easylight.R;

/**
 * Menu for a timer: edit, stop or start, delete or cancel. Every button hands back the position
 * given by setPosition; the timer's action (1 = active) labels the stop/start button.
 */
public class TimerActionDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = TimerActionDialogFragment.class.getSimpleName();

    private int mPosition;
    /**
     * Any value other than 1 gives the start label; for example, both 0 and 2 show start.
     */
    private int mAction;
    private Button mStopBtn;

    private OnActionListener mOnActionListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_timer_action;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initData();
    }

    private void init() {
        mView.findViewById(R.id.edit_btn).setOnClickListener(this);
        mView.findViewById(R.id.stop_btn).setOnClickListener(this);
        mView.findViewById(R.id.del_btn).setOnClickListener(this);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        mStopBtn = (Button) mView.findViewById(R.id.stop_btn);
    }

    private void initData() {
        // Still null when setPosition runs before onActivityCreated; initData then runs again once
        // init has found the button.
        if (mStopBtn != null) {
            mStopBtn.setText(mAction == 1 ? R.string.dialog_timer_stop : R.string.dialog_timer_start);
        }
    }

    public void setPosition(int position, int action) {
        this.mPosition = position;
        this.mAction = action;
        initData();
    }

    /**
     * Tells the listener which button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mOnActionListener != null) {
            if (id == R.id.edit_btn) {
                mOnActionListener.onActionEdit(mPosition);
            } else if (id == R.id.stop_btn) {
                mOnActionListener.onActionStop(mPosition);
            } else if (id == R.id.del_btn) {
                mOnActionListener.onActionDel(mPosition);
            } else if (id == R.id.cancel_btn) {
                mOnActionListener.onActionCancel(mPosition);
            }
        }
        dismiss();
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mOnActionListener = listener;
    }

    public interface OnActionListener {
        void onActionEdit(int position);

        void onActionStop(int position);

        void onActionDel(int position);

        void onActionCancel(int position);
    }
}
