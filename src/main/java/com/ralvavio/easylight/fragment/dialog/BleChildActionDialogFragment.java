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

import com.ralvavio.easylight.R;

/**
 * Menu for a device inside a group: remove it from the group, move it to another group, rename it
 * or cancel. Every button hands back the group and child positions given by setPosition.
 */
public class BleChildActionDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = BleChildActionDialogFragment.class.getSimpleName();

    private View mView;
    private Context mContext;
    private int mGroupPosition;
    private int mChildPosition;

    private OnActionListener mOnActionListener;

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
        mView = inflater.inflate(R.layout.dialogfragment_ble_child_action, container, false);
        return mView;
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
