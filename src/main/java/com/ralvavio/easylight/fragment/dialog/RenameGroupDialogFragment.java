/*
 * Plugs the group layout and the group empty-name tip into NameDialogFragment. setGroupName seeds
 * the box, and the confirmed name, already trimmed and checked non-empty by the base class, goes
 * to the confirm listener.
 */
package com.ralvavio.easylight.fragment.dialog;

import com.ralvavio.easylight.R;

/**
 * Edits a group name, starting from the current one.
 */
public class RenameGroupDialogFragment extends NameDialogFragment {
    public static final String TAG = RenameGroupDialogFragment.class.getSimpleName();

    private OnConfirmListener mOnConfirmListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_rename_group;
    }

    @Override
    protected int getEmptyNameTip() {
        return R.string.dialog_please_type_group_name;
    }

    public void setGroupName(String groupName) {
        setStartName(groupName);
    }

    @Override
    protected void onName(String name) {
        // Without a listener the typed name is dropped; the base class closes the dialog either
        // way.
        if (mOnConfirmListener != null) {
            mOnConfirmListener.onConfirm(name);
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(String groupName);
    }
}
