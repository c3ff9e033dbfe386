package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * Menu for a group: delete the group, rename it or cancel. Every button hands back the position
 * given by setPosition.
 */
public class BleGroupActionDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = BleGroupActionDialogFragment.class.getSimpleName();

    private int mPosition;

    private OnActionListener mOnActionListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_ble_group_action;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mView.findViewById(R.id.delete_btn).setOnClickListener(this);
        mView.findViewById(R.id.rename_btn).setOnClickListener(this);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * May run after show(): it only stores the position, which is read when a button is clicked.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }

    /**
     * Tells the listener which button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mOnActionListener != null) {
            if (id == R.id.delete_btn) {
                mOnActionListener.onDelToGroup(mPosition);
            } else if (id == R.id.rename_btn) {
                mOnActionListener.onRename(mPosition);
            } else if (id == R.id.cancel_btn) {
                mOnActionListener.onCancel(mPosition);
            }
        }
        dismiss();
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mOnActionListener = listener;
    }

    public interface OnActionListener {
        void onCancel(int position);

        void onDelToGroup(int groupPosition);

        void onRename(int position);
    }
}
