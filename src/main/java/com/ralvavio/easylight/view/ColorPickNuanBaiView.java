package com.ralvavio.easylight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import com.ralvavio.easylight.R;

/**
 * 暖白取色盘: a ring that runs from black at the top (angle 270) down both sides to yellow at the
 * bottom (angle 90). Angles are canvas degrees, clockwise from 3 o'clock. The colour reported is
 * yellow scaled by the distance from the top, so its green channel is the W level 0..255.
 */
public class ColorPickNuanBaiView extends ColorPickView {
    private static final int BLACK_ANGLE = 270;
    private int mYellow;
    private int mProgress = 90;

    public ColorPickNuanBaiView(Context context) {
        this(context, null);
    }

    public ColorPickNuanBaiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickNuanBaiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mYellow = context.getResources().getColor(R.color.yollow);
        mColor = colorAt(mProgress);
    }

    /**
     * Moves the marker to the angle (270 black, 90 yellow) without reporting it: the caller has
     * already sent that colour.
     */
    public void setProgress(int angle) {
        mProgress = ((angle % 360) + 360) % 360;
        mColor = colorAt(mProgress);
        placeMarker();
        invalidate();
    }

    private int colorAt(float angle) {
        float distance = Math.abs(angle - BLACK_ANGLE);
        if (distance > 180) {
            distance = 360 - distance;
        }
        float f = distance / 180f;
        return Color.rgb(Math.round(Color.red(mYellow) * f), Math.round(Color.green(mYellow) * f),
                Math.round(Color.blue(mYellow) * f));
    }

    @Override
    protected void placeMarker() {
        double radians = Math.toRadians(mProgress);
        mPointX = (float) (mCenterX + mRadius * Math.cos(radians));
        mPointY = (float) (mCenterY + mRadius * Math.sin(radians));
    }

    @Override
    protected void drawPalette(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mMarkerRadius * 2);
        int[] colors = {colorAt(0), mYellow, Color.BLACK, colorAt(0)};
        float[] positions = {0f, 0.25f, 0.75f, 1f};
        paint.setShader(new SweepGradient(mCenterX, mCenterY, colors, positions));
        canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
    }

    @Override
    protected void selectAt(float x, float y) {
        float angle = (float) ((Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) + 360) % 360);
        mProgress = Math.round(angle) % 360;
        mColor = colorAt(angle);
        placeMarker();
    }
}
