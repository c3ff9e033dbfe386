package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.utils.Utils;

/**
 * A dialog that asks for a name, starting from the one it was given. An empty name is refused
 * with a toast and the dialog stays open; a name is handed to {@link #onName(String)}, then the
 * dialog closes. Setters may run after show(): they only store, and fill the box once it exists.
 */
public abstract class NameDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private EditText mNameEdit;
    private String mName;

    /** The tip shown for an empty name. */
    protected abstract int getEmptyNameTip();

    protected abstract void onName(String name);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        mView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        mNameEdit = (EditText) mView.findViewById(R.id.name_edit);
        initData();
    }

    private void initData() {
        if (mNameEdit != null && mName != null) {
            mNameEdit.setText(mName);
        }
    }

    protected void setStartName(String name) {
        this.mName = name;
        initData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            String name = mNameEdit.getText().toString().trim();
            if (name.equals("")) {
                Utils.showToast(mContext, getEmptyNameTip());
                return;
            }
            onName(name);
        }
        dismiss();
    }
}
