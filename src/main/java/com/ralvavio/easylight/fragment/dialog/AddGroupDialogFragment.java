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
import android.widget.EditText;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.utils.Utils;

/**
 * Asks for the name of a new group. An empty name is refused with a toast.
 */
public class AddGroupDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = AddGroupDialogFragment.class.getSimpleName();

    private View mView;
    private Context mContext;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private EditText mNameEdit;
    private String mName;

    private OnConfirmListener mOnConfirmListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 90% of the screen width; the layout draws its own background.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(R.layout.dialogfragment_add_group, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        initData();
    }

    private void init() {
        mCancelBtn = (Button) mView.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) mView.findViewById(R.id.confirm_btn);
        mNameEdit = (EditText) mView.findViewById(R.id.name_edit);

        mCancelBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
    }

    private void initData() {
        if (mNameEdit != null && mName != null) {
            mNameEdit.setText(mName);
        }
    }

    /**
     * Only stores the value (and fills the edit box if it already exists).
     */
    public void setGroupName(String groupName) {
        this.mName = groupName;
        initData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.confirm_btn) {
            String name = mNameEdit.getText().toString().trim();
            if (name.equals("")) {
                // The dialog stays open until a name is typed.
                Utils.showToast(mContext, R.string.dialog_please_type_group_name);
                return;
            }
            if (mOnConfirmListener != null) {
                mOnConfirmListener.onConfirm(name);
            }
            dismiss();
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(String groupName);
    }
}
