// Stand-in for the RangeBar widget (com.appyvet.rangebar), which no registry serves: only what the
// app calls. A bar of ticks from tickStart to tickEnd with a left and a right pin; with the layout
// attribute rangeBar="false" only the right pin moves.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    /** Called when the pins change, and when a touch on the bar starts and ends. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onStartTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onStopTrackingTouch(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mLeftIndex;
    private int mRightIndex = 5;
    private boolean mIsRangeBar = true;
    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("rangeBar".equals(attrs.getAttributeName(i))) {
                    mIsRangeBar = attrs.getAttributeBooleanValue(i, true);
                }
            }
        }
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        clampPins();
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        clampPins();
    }

    public void setTickInterval(float tickInterval) {
        if (tickInterval > 0) {
            mTickInterval = tickInterval;
        }
        clampPins();
    }

    /** Moves the pins to the given tick indices, kept inside the bar and in order. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        setPins(leftPinIndex, rightPinIndex);
    }

    private int getTickCount() {
        return Math.max(1, (int) Math.floor((mTickEnd - mTickStart) / mTickInterval) + 1);
    }

    private String getPinValue(int index) {
        float v = mTickStart + index * mTickInterval;
        return v == (long) v ? String.valueOf((long) v) : String.valueOf(v);
    }

    private void clampPins() {
        setPins(mLeftIndex, mRightIndex);
    }

    private void setPins(int left, int right) {
        int last = getTickCount() - 1;
        right = Math.max(0, Math.min(last, right));
        left = Math.max(0, Math.min(right, left));
        if (left != mLeftIndex || right != mRightIndex) {
            mLeftIndex = left;
            mRightIndex = right;
            if (mListener != null) {
                mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, getPinValue(mLeftIndex), getPinValue(mRightIndex));
            }
        }
        invalidate();
    }

    private float barLeft() {
        return getPaddingLeft() + 16 * mDensity;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - 16 * mDensity;
    }

    private float tickX(int index) {
        int count = getTickCount();
        return count == 1 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / (count - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int count = getTickCount();
        float width = barRight() - barLeft();
        int index = count == 1 || width <= 0 ? 0 : Math.round((event.getX() - barLeft()) / width * (count - 1));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, mLeftIndex, mRightIndex, getPinValue(mLeftIndex), getPinValue(mRightIndex));
                }
                movePin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                movePin(index);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, mLeftIndex, mRightIndex, getPinValue(mLeftIndex), getPinValue(mRightIndex));
                }
                return true;
            default:
                return false;
        }
    }

    /** Moves the pin nearer to the touched tick (only the right one on a single-pin bar). */
    private void movePin(int index) {
        if (mIsRangeBar && Math.abs(index - mLeftIndex) < Math.abs(index - mRightIndex)) {
            setPins(index, mRightIndex);
        } else {
            setPins(mIsRangeBar ? mLeftIndex : 0, index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (48 * mDensity) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(barLeft(), y, barRight(), y, mPaint);
        for (int i = 0; i < getTickCount(); i++) {
            canvas.drawCircle(tickX(i), y, 3 * mDensity, mPaint);
        }
        int accent = Color.rgb(0xff, 0x98, 0x00);
        mPaint.setColor(accent);
        mPaint.setStrokeWidth(4 * mDensity);
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mPaint);
        if (mIsRangeBar) {
            canvas.drawCircle(tickX(mLeftIndex), y, 10 * mDensity, mPaint);
        }
        canvas.drawCircle(tickX(mRightIndex), y, 10 * mDensity, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(11 * mDensity);
        canvas.drawText(getPinValue(mRightIndex), tickX(mRightIndex), y + 4 * mDensity, mPaint);
    }
}
