package com.ralvavio.easylight.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralvavio.easylight.R;

/**
 * A spinner with a message. It does not wait for anything itself: the caller shows it, keeps
 * working, and dismisses it.
 */
public class LoadingDialog extends Dialog {

    private TextView mTipMsgTv;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        mTipMsgTv = (TextView) findViewById(R.id.tip_msg_tv);
    }

    /** Updates the dialog while it shows; an empty message hides the text. */
    public void setTipMsg(String tipMsg) {
        mTipMsgTv.setText(tipMsg);
        mTipMsgTv.setVisibility(TextUtils.isEmpty(tipMsg) ? View.GONE : View.VISIBLE);
    }
}
