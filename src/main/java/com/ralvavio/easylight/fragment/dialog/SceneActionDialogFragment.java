/*
 * onActivityCreated wires all four buttons to onClick. onClick maps the clicked id to one listener
 * method, passes it the stored position, and then dismisses. The setters only store the position
 * and the listener, which are read at click time, so both may be set before or after show(). With
 * no listener set through setOnClilckAddSceneListener, a click only closes the dialog.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * Menu for a stored scene: edit, rename, delete or cancel. Every button hands back the position
 * given by setCurrPosition.
 */
public class SceneActionDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = SceneActionDialogFragment.class.getSimpleName();

    /**
     * Not checked against any list here; the listener gets whatever value was last set, or 0 if
     * setCurrPosition never ran.
     */
    private int mCurrPosition;

    private OnSceneActionListener mOnSceneActionListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_scene_action;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mView.findViewById(R.id.edit_btn).setOnClickListener(this);
        mView.findViewById(R.id.rename_btn).setOnClickListener(this);
        mView.findViewById(R.id.delete_btn).setOnClickListener(this);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    public void setCurrPosition(int currPosition) {
        this.mCurrPosition = currPosition;
    }

    /**
     * Tells the listener which button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mOnSceneActionListener != null) {
            if (id == R.id.edit_btn) {
                mOnSceneActionListener.onEdit(mCurrPosition);
            } else if (id == R.id.rename_btn) {
                mOnSceneActionListener.onRename(mCurrPosition);
            } else if (id == R.id.delete_btn) {
                mOnSceneActionListener.onDel(mCurrPosition);
            } else if (id == R.id.cancel_btn) {
                mOnSceneActionListener.onCancel(mCurrPosition);
            }
        }
        dismiss();
    }

    public void setOnClilckAddSceneListener(OnSceneActionListener listener) {
        this.mOnSceneActionListener = listener;
    }

    public interface OnSceneActionListener {
        void onEdit(int position);

        void onCancel(int position);

        void onRename(int position);

        void onDel(int position);
    }
}
