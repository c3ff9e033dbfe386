// Stand-in for Android-PickerView's com.bigkoo.pickerview.lib.WheelView (not served): a small
// wheel of our own with the members the app calls. It draws the adapter's items around the
// current one, a vertical drag moves the current item, and lifting the finger settles on an index.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

public class WheelView extends View {
    /** Items drawn on each side of the current one. */
    private static final int SIDE_ITEMS = 2;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final float mItemHeight;

    private WheelAdapter mAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private boolean mCyclic = true;
    private int mCurrentItem;
    /** How far the drag has moved the items from their rest position, in pixels (down is positive). */
    private float mOffset;
    private float mLastY;
    private int mDownItem;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(0xFF9E9E9E);
        mCurrentPaint.setTextSize(textSize * 1.2f);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setFakeBoldText(true);
        mCurrentPaint.setColor(0xFF212121);
        mLinePaint.setColor(0xFFBDBDBD);
        mLinePaint.setStrokeWidth(Math.max(1f, textSize / 18));
        mItemHeight = textSize * 2.2f;
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = normalize(mCurrentItem);
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /** A cyclic wheel wraps from the last item to the first and back; otherwise it stops at the ends. */
    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        mCurrentItem = normalize(mCurrentItem);
        invalidate();
    }

    /** Moves the wheel to index without telling the listener, which hears only the user's choices. */
    public void setCurrentItem(int index) {
        mCurrentItem = normalize(index);
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /** Index wrapped into range on a cyclic wheel, clamped to it otherwise. */
    private int normalize(int index) {
        int count = count();
        if (count == 0) {
            return Math.max(0, index);
        }
        if (mCyclic) {
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    /** Moves the current item by one step; false at an end of a wheel that does not wrap. */
    private boolean step(int delta) {
        int next = mCurrentItem + delta;
        if (!mCyclic && (next < 0 || next >= count())) {
            return false;
        }
        mCurrentItem = normalize(next);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(mItemHeight * (SIDE_ITEMS * 2 + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - mItemHeight / 2, getWidth(), centerY - mItemHeight / 2, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mLinePaint);
        int count = count();
        if (count == 0) {
            return;
        }
        for (int i = -SIDE_ITEMS - 1; i <= SIDE_ITEMS + 1; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = normalize(index);
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * mItemHeight + mOffset;
            Paint paint = Math.abs(y - centerY) < mItemHeight / 2 ? mCurrentPaint : mTextPaint;
            Object item = mAdapter.getItem(index);
            canvas.drawText(String.valueOf(item), centerX, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                mDownItem = mCurrentItem;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging down brings earlier items to the centre, dragging up later ones.
                while (mOffset > mItemHeight / 2 && step(-1)) {
                    mOffset -= mItemHeight;
                }
                while (mOffset < -mItemHeight / 2 && step(1)) {
                    mOffset += mItemHeight;
                }
                // At an end of a wheel that does not wrap, the items go no further than half a row.
                mOffset = Math.max(-mItemHeight / 2, Math.min(mItemHeight / 2, mOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                if (mCurrentItem != mDownItem && mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(mCurrentItem);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
