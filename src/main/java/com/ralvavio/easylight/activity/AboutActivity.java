/*
 * Shows the about screen: the layout's info text is made scrollable, the version label is filled
 * in from Utils.getVersionName, and the back button closes the screen.
 */
package com.ralvavio.easylight.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.utils.Utils;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton mBackIbtn;
    private TextView mAboutInfoTv;
    private TextView mVersionTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init();
    }

    /**
     * Runs from onCreate after setContentView, because findViewById only finds views once the
     * layout is inflated.
     */
    private void init() {
        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mBackIbtn.setOnClickListener(this);
        mAboutInfoTv = (TextView) findViewById(R.id.about_info_tv);
        mVersionTv = (TextView) findViewById(R.id.version_tv);

        //滚动
        mAboutInfoTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        //获取当前版本信息、
        String versionName = Utils.getVersionName(AboutActivity.this);
        // The label reads the version string resource, then a space, then the name returned for
        // this activity's context.
        mVersionTv.setText(getResources().getString(R.string.version) + " " + versionName);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so any click here simply closes
        // the screen.
        finish();
    }
}
