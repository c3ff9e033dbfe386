/*
 * Draws a volume meter. setVolume clamps the level and asks for a redraw. onDraw then lights the
 * first getLitBars of BAR_COUNT equal slots and greys out the rest, with each bar taller than the
 * one before.
 */
package com.ralvavio.easylight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音音量条: a row of bars rising from left to right. The share of lit bars follows the volume,
 * 0..MAX_VOLUME.
 */
public class RecordView extends View {
    private static final int MAX_VOLUME = 12750;
    private static final int BAR_COUNT = 15;
    private Paint mOnPaint;
    private Paint mOffPaint;
    private int mVolume;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOnPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOffPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
    }

    /**
     * @param volume 0..12750, clamped
     */
    public void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    /**
     * The number of lit bars, rounded: 0 lights none, MAX_VOLUME lights all.
     */
    private int getLitBars() {
        // The float multiply comes before the divide, so small volumes still round up. 6375 gives
        // 7.5, rounded to 8 of 15 bars, and 425 gives 0.5, rounded to 1.
        return Math.round((float) mVolume * BAR_COUNT / MAX_VOLUME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / BAR_COUNT;
        float bottom = getHeight() - getPaddingBottom();
        float maxHeight = bottom - getPaddingTop();
        int lit = getLitBars();
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar is half its slot wide and is centred by a quarter-slot gap on either side.
            float left = getPaddingLeft() + i * slot + slot / 4;
            // Heights rise linearly: bar i reaches (i+1)/15 of the padded height, so the last bar
            // fills it.
            float top = bottom - maxHeight * (i + 1) / BAR_COUNT;
            canvas.drawRect(left, top, left + slot / 2, bottom, i < lit ? mOnPaint : mOffPaint);
        }
    }
}
