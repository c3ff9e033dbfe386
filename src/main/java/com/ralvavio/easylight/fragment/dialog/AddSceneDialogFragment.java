/*
 * Offers the camera or the album as the source of a new scene picture. BaseDialogFragment inflates
 * the layout into mView in onCreateView. onActivityCreated runs after that, so init can find the
 * three buttons there. Each click maps the button id to one listener call.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * Asks where the picture of a new scene comes from: the camera or the album.
 */
public class AddSceneDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = AddSceneDialogFragment.class.getSimpleName();

    private OnClilckAddSceneListener mOnClilckAddSceneListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_add_scene;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow super, and relies on mView already being inflated. onCreateView runs before
        // onActivityCreated, so the views exist at this point.
        init();
    }

    private void init() {
        mView.findViewById(R.id.take_photo_btn).setOnClickListener(this);
        mView.findViewById(R.id.choose_photo_btn).setOnClickListener(this);
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * Tells the listener which button was pressed, then closes the dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Without a listener, a click still closes the dialog but reports nothing.
        if (mOnClilckAddSceneListener != null) {
            if (id == R.id.take_photo_btn) {
                mOnClilckAddSceneListener.onTakePhoto();
            } else if (id == R.id.choose_photo_btn) {
                mOnClilckAddSceneListener.onChoosePhoto();
            } else if (id == R.id.cancel_btn) {
                mOnClilckAddSceneListener.onCancel();
            }
        }
        dismiss();
    }

    public void setOnClilckAddSceneListener(OnClilckAddSceneListener listener) {
        this.mOnClilckAddSceneListener = listener;
    }

    public interface OnClilckAddSceneListener {
        void onTakePhoto();

        void onChoosePhoto();

        void onCancel();
    }
}
