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
 * Asks where the picture of a new scene comes from: the camera or the album.
 */
public class AddSceneDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = AddSceneDialogFragment.class.getSimpleName();

    private View mView;
    private Context mContext;

    private OnClilckAddSceneListener mOnClilckAddSceneListener;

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
        mView = inflater.inflate(R.layout.dialogfragment_add_scene, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
