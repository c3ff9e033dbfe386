package com.ralvavio.easylight.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the MainActivity pages: keeps the host as mContext from onAttach on.
 */
public class BaseFragment extends Fragment {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
