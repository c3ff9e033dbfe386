package com.ralvavio.easylight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 取色盘: a hue/saturation disc. Hue follows the angle (clockwise from 3 o'clock, as SweepGradient
 * draws it), saturation the distance from the centre, value is always full. While touched it
 * reports the MotionEvent action (DOWN 0, UP 1, MOVE 2) and the opaque colour under the finger.
 */
public class ColorPickView extends View {
    private OnColorChangedListener mOnColorChangedListener;
    /**
     * The palette, drawn once per size by drawPalette and released by recycle().
     */
    private Bitmap mPaletteBitmap;
    private Paint mMarkerPaint;
    private Paint mMarkerStrokePaint;
    protected float mCenterX;
    protected float mCenterY;
    protected float mRadius;
    protected float mMarkerRadius;
    protected float mPointX;
    protected float mPointY;
    protected int mColor = Color.WHITE;

    public ColorPickView(Context context) {
        this(context, null);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMarkerRadius = 12 * context.getResources().getDisplayMetrics().density;
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerStrokePaint.setStyle(Paint.Style.STROKE);
        mMarkerStrokePaint.setStrokeWidth(mMarkerRadius / 4);
        mMarkerStrokePaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mRadius = Math.max(0, Math.min(w, h) / 2f - mMarkerRadius);
        if (mPaletteBitmap != null) {
            mPaletteBitmap.recycle();
            mPaletteBitmap = null;
        }
        placeMarker();
    }

    /**
     * Puts the marker on the current colour after a size change. The disc starts at its white
     * centre.
     */
    protected void placeMarker() {
        mPointX = mCenterX;
        mPointY = mCenterY;
    }

    /**
     * Draws the palette into the cached bitmap.
     */
    protected void drawPalette(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        paint.setShader(new SweepGradient(mCenterX, mCenterY, hues, null));
        canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
        paint.setShader(new RadialGradient(mCenterX, mCenterY, mRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
    }

    /**
     * Moves the marker to the touched point (kept inside the disc) and sets mColor.
     */
    protected void selectAt(float x, float y) {
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > mRadius) {
            float scale = mRadius / distance;
            dx *= scale;
            dy *= scale;
            distance = mRadius;
        }
        mPointX = mCenterX + dx;
        mPointY = mCenterY + dy;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = mRadius > 0 ? distance / mRadius : 0;
        mColor = Color.HSVToColor(new float[]{hue, saturation, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mPaletteBitmap == null) {
            mPaletteBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawPalette(new Canvas(mPaletteBitmap));
        }
        canvas.drawBitmap(mPaletteBitmap, 0, 0, null);
        mMarkerPaint.setColor(mColor);
        canvas.drawCircle(mPointX, mPointY, mMarkerRadius, mMarkerPaint);
        canvas.drawCircle(mPointX, mPointY, mMarkerRadius, mMarkerStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            // The gesture ends here too, so the last colour goes out unthrottled.
            action = MotionEvent.ACTION_UP;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a surrounding pager from taking the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        selectAt(event.getX(), event.getY());
        invalidate();
        if (mOnColorChangedListener != null) {
            mOnColorChangedListener.onColorChange(action, mColor);
        }
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    /**
     * 释放资源
     */
    public void recycle() {
        if (mPaletteBitmap != null) {
            mPaletteBitmap.recycle();
            mPaletteBitmap = null;
        }
    }

    public interface OnColorChangedListener {
        /**
         * @param action the MotionEvent action: ACTION_DOWN, ACTION_MOVE or ACTION_UP
         * @param color  the opaque colour picked
         */
        void onColorChange(int action, int color);
    }
}
