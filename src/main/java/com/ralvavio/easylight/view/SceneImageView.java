/*
 * Overrides ImageView's measuring without calling super.onMeasure, so the drawable's size and the
 * height spec play no part. Only the size in the width spec counts.
 */
package com.ralvavio.easylight.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Scene ImageView, measured square from its width
 */

public class SceneImageView extends ImageView {
    public SceneImageView(Context context) {
        super(context);
    }
    public SceneImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public SceneImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken whatever the spec mode. A width of 320 gives 320x320, while an
        // UNSPECIFIED spec with size 0 gives a 0x0 view.
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, widthSize);
    }
}
