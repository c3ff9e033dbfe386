/*
 * onSizeChanged stores the view size and fills mRect with the middle half of each dimension.
 * onDraw then paints the gray bands, the red outline and the red cross in that order, computing
 * every coordinate directly from mWidth and mHeight. The clear square is half the width on each
 * side and centered on mHeight / 2, so its height does not follow mRect.
 */
package com.ralvavio.easylight.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scanner overlay: dims everything outside a centered square,
 * outlines the square and draws a cross at its center.
 */

public class ScannerView extends View {
    private final static String TAG = ScannerView.class.getSimpleName();
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private Rect mRect;
    private Paint mRectPaint;//矩形画笔
    private Paint mLinePaint;//线条画笔
    private Paint mCenterPaint;

    public ScannerView(Context context) {
        super(context);
        init(context);
    }

    public ScannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mRect = new Rect();
        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setAntiAlias(true);
        mRectPaint.setStrokeWidth(0);
        mRectPaint.setColor(Color.argb(200, 132, 132, 132));

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(Color.argb(255, 255, 0, 0));

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCenterPaint.setStrokeWidth(4);
        mCenterPaint.setColor(Color.argb(255, 255, 0, 0));
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, but setMeasuredDimension at the end overrides its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0, height = 0;
        // Only EXACTLY uses the given size. AT_MOST and UNSPECIFIED both fall back to the minimum
        // width, so wrap_content yields the minimum size rather than the available space.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = getMinimumWidth();//设置最小宽度
        } else {
            width = getMinimumWidth();
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = getMinimumHeight();//设置最小高度
        } else {
            height = getMinimumHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // For a 400x800 view, mRect becomes (100, 200, 300, 600). The square drawn below spans
        // rows 300 to 500 instead.
        mRect.left = mWidth / 4;
        mRect.top = mHeight / 4;
        mRect.right = 3 * mWidth / 4;
        mRect.bottom = 3 * mHeight / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
        drawLine(canvas);
        // The frame is painted first so that the outline and cross land on top of the gray bands
        // rather than under them.
        drawCenter(canvas);
    }

    /**
     * draw mRectPaint light area
     * @param canvas
     */
    private void drawFrame(Canvas canvas) {
        // Four bands surround the square: the top rows, a left strip, a right strip and the bottom
        // rows. For a 400x800 view they cover rows 0–300, columns 0–100 and 300–400 across rows
        // 300–500, and rows 500–800, leaving a clear 200x200 square.
        canvas.drawRect(0, 0, mWidth, mHeight / 2 - mWidth / 4, mRectPaint);
        canvas.drawRect(0, mHeight / 2 - mWidth / 4, mWidth / 4, mHeight / 2 + mWidth / 4, mRectPaint);
        canvas.drawRect(mWidth * 3 / 4, mHeight / 2 - mWidth / 4, mWidth, mHeight / 2 + mWidth / 4, mRectPaint);
        canvas.drawRect(0, mHeight / 2 + mWidth / 4, mWidth, mHeight, mRectPaint);
    }

    /**
     * 画边框
     * @param canvas
     */
    private void drawLine(Canvas canvas) {
        // The four edges use the same coordinates as the clear square's border, so the outline
        // sits exactly on the edge of the dimmed area.
        canvas.drawLine(mWidth / 4, mHeight / 2 - mWidth / 4, mWidth / 4, mHeight / 2 + mWidth / 4, mLinePaint);
        canvas.drawLine(mWidth / 4, mHeight / 2 - mWidth / 4, mWidth * 3 / 4, mHeight / 2 - mWidth / 4, mLinePaint);
        canvas.drawLine(mWidth * 3 / 4, mHeight / 2 - mWidth / 4, mWidth * 3 / 4, mHeight / 2 + mWidth / 4, mLinePaint);
        canvas.drawLine(mWidth / 4, mHeight / 2 + mWidth / 4, mWidth * 3 / 4, mHeight / 2 + mWidth / 4, mLinePaint);
    }

    /**
     * 画中心十字
     */
    private void drawCenter(Canvas canvas) {
        //整体的中心
        canvas.drawLine(mWidth / 2, mHeight / 2 - 15, mWidth / 2, mHeight / 2 + 15, mCenterPaint);
        // Each arm reaches 15 pixels from the center, a fixed pixel length that does not scale
        // with screen density.
        canvas.drawLine(mWidth / 2 - 15, mHeight / 2, mWidth / 2 + 15, mHeight / 2, mCenterPaint);
    }

}
