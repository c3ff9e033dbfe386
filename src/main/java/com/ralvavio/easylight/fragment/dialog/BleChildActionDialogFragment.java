package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * Menu for a device inside a group: remove it from the group, move it to another group, rename it
 * or cancel. Every button hands back the group and child positions given by setPosition.
 */
public class BleChildActionDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = BleChildActionDialogFragment.class.getSimpleName();

    private int mGroupPosition;
    private int mChildPosition;

    private OnActionListener mOnActionListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_ble_child_action;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mView.findViewById(R.id.remove_from_group_btn).setOnClickListener(this);
        mView.findViewById(R.id.move_to_btn).setOnClickListener(this);
        mView.findViewById(R.id.rename_btn).setOnClickListener(this);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * May run after show(): it only stores the positions, which are read when a button is clicked.
     */
    public void setPosition(int groupPosition, int childPosition) {
        this.mGroupPosition = groupPosition;
        this.mChildPosition = childPosition;
    }

    /**
     * Tells the listener which button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mOnActionListener != null) {
            if (id == R.id.remove_from_group_btn) {
                mOnActionListener.onDeleteFromThisGroup(mGroupPosition, mChildPosition);
            } else if (id == R.id.move_to_btn) {
                mOnActionListener.onMoveTo(mGroupPosition, mChildPosition);
            } else if (id == R.id.rename_btn) {
                mOnActionListener.onRename(mGroupPosition, mChildPosition);
            } else if (id == R.id.cancel_btn) {
                mOnActionListener.onCancel(mGroupPosition, mChildPosition);
            }
        }
        dismiss();
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mOnActionListener = listener;
    }

    public interface OnActionListener {
        void onCancel(int groupPosition, int childPosition);

        void onDeleteFromThisGroup(int groupPosition, int childPosition);

        void onMoveTo(int groupPosition, int childPosition);

        void onRename(int groupPosition, int childPosition);
    }
}
