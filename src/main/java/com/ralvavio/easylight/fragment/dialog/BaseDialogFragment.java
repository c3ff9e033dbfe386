/*
 * Subclasses supply only a layout id. onCreateView drops the window title and inflates that layout
 * into mView for them to look up views in. onStart then sizes the window and clears its
 * background, and onAttach keeps the context in mContext.
 */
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

/**
 * The window set-up that the app's small dialogs share: no title, 90% of the screen width and a
 * transparent window, so that the layout draws its own background.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected View mView;
    protected Context mContext;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is shown as an embedded view instead of a
        // dialog. In that case there is no window to size.
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Runs after super.onStart has shown the dialog, so the size sticks. On a screen 1080
            // px wide, the window is 972 px wide and as tall as its content.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is set. The dialog's content view is
        // only attached after onCreateView returns, so this call comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(getLayoutId(), container, false);
        return mView;
    }
}
