/*
 * Shows an image as a square of the view's width, anchored to the bottom of a yellow background,
 * with a draggable picker marker drawn on top. Touch moves update mSlidePoint and invalidate the
 * view. onDraw then rescales a newly set bitmap once, places the marker, samples the pixel under
 * it while isAuto is set, and reports that color to the listener. setColorPick shows a fixed color
 * instead, until the next touch switches sampling back on.
 */
package com.ralvavio.easylight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavio.easylight.R;

public class ImagePickView extends View {
    private Bitmap mBitmap;
    private Bitmap mColorPickBitmap;
    private Paint mImagePaint;
    private Paint mCenterPaint;
    /**
     * isRefresh is set whenever a new bitmap arrives and cleared after onDraw scales it, so
     * scaling happens once per bitmap instead of on every frame.
     */
    private boolean isRefresh;
    private Paint mBgPaint;
    private Point mSlidePoint;
    private int mWidth;
    private int mHeight;
    private int mColorPick = 0;
    /**
     * While true, the marker color is read from the bitmap on each draw. setColorPick clears it,
     * and any touch sets it again.
     */
    private boolean isAuto = true;
    private OnColorChangedListener mOnColorChangedListener;
    /**
     * maxY is the last y that fell inside the image band. It keeps the marker's height while the
     * finger strays above or below the image.
     */
    private int maxY;


    public ImagePickView(Context context) {
        this(context, null);
    }

    public ImagePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImagePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * 画笔初始化
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mColorPickBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_color_picker);
        mBgPaint = new Paint();
        mBgPaint.setColor(Color.YELLOW);
        mBgPaint.setAntiAlias(true);
        mImagePaint = new Paint();
        mImagePaint.setAntiAlias(true);
        mCenterPaint = new Paint();
        mCenterPaint.setAntiAlias(true);

        if (null == mSlidePoint) {

            mSlidePoint = new Point(0, 0);
        }
        isRefresh = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mWidth = getWidth();
        mHeight = getHeight();
        //set bg color
        canvas.drawRect(0, 0, mWidth, mHeight, mBgPaint);
        if (null != mBitmap) {
            //set width == height
            if (isRefresh) {
                // The scaled copy replaces mBitmap and is drawn from y = mHeight - mWidth. For a
                // 600x900 view, the image fills rows 300 to 900.
                mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mWidth, true);
                isRefresh = false;
            }
            canvas.drawBitmap(mBitmap, 0, mHeight - mWidth, mImagePaint);
            // A point of (0,0) means no position has been set. The marker then goes one sixth into
            // the image: in a 600x900 view, that is (100, 400).
            if (mSlidePoint.x == 0 && mSlidePoint.y == 0) {
                mSlidePoint.x = mWidth / 6;
                mSlidePoint.y = mHeight - mWidth + mWidth / 6;
            }

            if (isAuto) {
                //get color pick
                if (mSlidePoint.x >= 0 && mSlidePoint.x < mWidth
                        && mSlidePoint.y > mHeight - mWidth && mSlidePoint.y < mHeight) {
                    mColorPick = mBitmap.getPixel(mSlidePoint.x, mSlidePoint.y - (mHeight - mWidth));
                }
                // A zero color, from a fully transparent pixel or the initial value, is shown and
                // reported as opaque white.
                if (mColorPick == 0) {
                    mColorPick = Color.rgb(255, 255, 255);
                }
                if (null != mOnColorChangedListener) {
                    // While isAuto is set, this fires on every redraw, not only on touch.
                    mOnColorChangedListener.onColorChange(MotionEvent.ACTION_MOVE, mSlidePoint.x, mSlidePoint.y, mColorPick);
                }
            }

            //draw color center
            mCenterPaint.setColor(mColorPick);
            // The circle is centered two thirds of the icon's height above the point, with a
            // radius of one third of that height. The icon is then drawn over it, bottom-centered
            // on the point, so the circle shows through the icon's head and its tip marks the
            // sampled pixel.
            canvas.drawCircle(mSlidePoint.x, mSlidePoint.y - mColorPickBitmap.getHeight() * 2 / 3, mColorPickBitmap.getHeight() / 3, mCenterPaint);
            //draw color pick bitmap
            canvas.drawBitmap(mColorPickBitmap, mSlidePoint.x - (mColorPickBitmap.getWidth() / 2), mSlidePoint.y - mColorPickBitmap.getHeight(), mImagePaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch turns automatic sampling back on, even after setColorPick.
        isAuto = true;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only ACTION_MOVE moves the marker; other actions just redraw. Inside the image
                // band the point follows the finger. Outside it, x still follows while y stays at
                // maxY, and x is not clamped.
                if (y > mHeight - mWidth && y < mHeight) {
                    maxY = y;
                    mSlidePoint.set(x, y);
                } else {
                    mSlidePoint.set(x, maxY);
                }
                break;
        }
        invalidate();
        // Returning true consumes the gesture, so the later MOVE events keep arriving here.
        return true;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        // Passing (0,0) lets onDraw pick the default marker position.
        setImageBitmap(imageBitmap, 0, 0);
    }

    public void setImageBitmap(Bitmap imageBitmap, int x, int y) {
        mBitmap = imageBitmap;
        if (null == mSlidePoint) {
            mSlidePoint = new Point(0, 0);
        }
        mSlidePoint.set(x, y);
        // Forces the new bitmap to be scaled to the view width on the next draw.
        isRefresh = true;
        invalidate();
    }

    public void setColorPick(int colorpick) {
        mColorPick = colorpick;
        isAuto = false;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    /**
     * 释放资源
     */
    public void recycle() {
        if (null != mBitmap) {
            mBitmap.recycle();
        }
        // Call this only once the view will not be drawn again, because onDraw uses both bitmaps.
        mColorPickBitmap.recycle();
    }

    public interface OnColorChangedListener {
        void onColorChange(int eventAction, int x, int y, int color);
    }
}
