/*
 * Draws a round swatch. onDraw fills a circle with the colour from setColor and strokes a one-dp
 * ring around it. When setText has given a non-empty label, onDraw draws that label twice at the
 * centre, first as a white stroke and then filled, so the stroke forms a halo. setText sizes both
 * text paints together, which keeps the halo aligned with the label, and each setter calls
 * invalidate.
 */
package com.ralvavio.easylight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralvavio.easylight.R;

/**
 * A round colour swatch with an optional centred label. Colour 0 (transparent) is an empty slot:
 * only the ring and the label show.
 */
public class ColorView extends View {

    private int mColor = Color.TRANSPARENT;
    /**
     * Never null, because setText turns null into the empty string, so onDraw can test the length
     * directly.
     */
    private String mText = "";
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(density);
        mBorderPaint.setColor(getResources().getColor(R.color.color_view_border));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * density);
        // A light halo keeps the label readable on dark swatches.
        mTextOutlinePaint.setTextAlign(Paint.Align.CENTER);
        mTextOutlinePaint.setStyle(Paint.Style.STROKE);
        mTextOutlinePaint.setColor(Color.WHITE);
        mTextOutlinePaint.setTextSize(mTextPaint.getTextSize());
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setText(String text, int textSize, int textColor) {
        mText = text == null ? "" : text;
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        mTextOutlinePaint.setTextSize(textSize);
        // The halo stroke scales with the text: a size of 36 gives a 6 px stroke.
        mTextOutlinePaint.setStrokeWidth(textSize / 6f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the ring, which is centred on the circle's edge, stays
        // inside the view. A zero-sized view gives a negative radius and draws nothing.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mBorderPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        mFillPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        canvas.drawCircle(cx, cy, radius, mBorderPaint);
        if (mText.length() > 0) {
            // Puts the text's vertical middle on cy. Ascent is negative, so ascent -10 and descent
            // 3 give a baseline of cy + 3.5.
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, cx, baseline, mTextOutlinePaint);
            canvas.drawText(mText, cx, baseline, mTextPaint);
        }
    }
}
