/*
 * Adds a position to the NameDialogFragment flow. setSceneName stores it beside the starting name,
 * and onName hands both back, so the listener knows which scene the typed name belongs to.
 */
package com.ralvavio.easylight.fragment.dialog;

import com.ralvavio.easylight.R;

/**
 * Edits a scene name. The position given with the starting name is handed back with the typed name.
 */
public class SceneNameDialogFragment extends NameDialogFragment {
    public static final String TAG = SceneNameDialogFragment.class.getSimpleName();

    /**
     * Stays 0 if setSceneName was never called.
     */
    private int mPos;

    private OnConfirmListener mOnConfirmListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_scene_name;
    }

    @Override
    protected int getEmptyNameTip() {
        return R.string.dialog_please_type_scene_name;
    }

    public void setSceneName(int pos, String sceneName) {
        this.mPos = pos;
        setStartName(sceneName);
    }

    @Override
    protected void onName(String name) {
        if (mOnConfirmListener != null) {
            mOnConfirmListener.onConfirm(mPos, name);
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(int pos, String sceneName);
    }
}
