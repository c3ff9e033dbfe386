/*
 * Fills the hooks of NameDialogFragment with the device layout and the device empty-name tip.
 * onName passes the typed name, already trimmed and checked non-empty by the base class, to the
 * confirm listener.
 */
package com.ralvavio.easylight.fragment.dialog;

import com.ralvavio.easylight.R;

/**
 * Edits a device name, starting from the current one.
 */
public class RenameDeviceDialogFragment extends NameDialogFragment {
    public static final String TAG = RenameDeviceDialogFragment.class.getSimpleName();

    private OnConfirmListener mOnConfirmListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_rename_device;
    }

    @Override
    protected int getEmptyNameTip() {
        return R.string.please_type_device_name;
    }

    public void setName(String name) {
        setStartName(name);
    }

    @Override
    protected void onName(String name) {
        // With no listener the name is dropped, but the base class still closes the dialog after
        // this returns.
        if (mOnConfirmListener != null) {
            mOnConfirmListener.onConfirm(name);
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(String name);
    }
}
