package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * Menu for an ungrouped device: add to group, rename, remove or cancel. Every button hands back
 * the position given by setPosition.
 */
public class BleDeviceActionDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = BleDeviceActionDialogFragment.class.getSimpleName();

    private int mPosition;

    private OnActionListener mOnActionListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_ble_device_action;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mView.findViewById(R.id.add_to_group_btn).setOnClickListener(this);
        mView.findViewById(R.id.rename_btn).setOnClickListener(this);
        mView.findViewById(R.id.remove_btn).setOnClickListener(this);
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
            if (id == R.id.add_to_group_btn) {
                mOnActionListener.onAddToGroup(mPosition);
            } else if (id == R.id.rename_btn) {
                mOnActionListener.onRename(mPosition);
            } else if (id == R.id.remove_btn) {
                mOnActionListener.onRemove(mPosition);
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

        void onAddToGroup(int childPosition);

        void onRename(int position);

        void onRemove(int position);
    }
}
