// Stand-in for the SeekArc widget (com.triggertrap.seekarc), which no registry serves: only what
// the app calls. A circular seek bar: progress 0..max along an arc that starts startAngle degrees
// clockwise from 12 o'clock (turned by rotation) and spans sweepAngle degrees. The layout
// attributes max, progress, startAngle, sweepAngle and rotation are read by name.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final float mDensity;
    private int mMax = 100;
    private int mProgress;
    private int mStartAngle;
    private int mSweepAngle = 360;
    private int mRotation;
    private OnSeekArcChangeListener mListener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("max".equals(name)) {
                    mMax = attrs.getAttributeIntValue(i, mMax);
                } else if ("progress".equals(name)) {
                    mProgress = attrs.getAttributeIntValue(i, mProgress);
                } else if ("startAngle".equals(name)) {
                    mStartAngle = attrs.getAttributeIntValue(i, mStartAngle);
                } else if ("sweepAngle".equals(name)) {
                    mSweepAngle = attrs.getAttributeIntValue(i, mSweepAngle);
                } else if ("rotation".equals(name)) {
                    mRotation = attrs.getAttributeIntValue(i, mRotation);
                }
            }
        }
        mProgress = Math.max(0, Math.min(mMax, mProgress));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress == mProgress && !fromUser) {
            return;
        }
        mProgress = progress;
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                touch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                touch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    /** Turns the touched point into progress; touches beyond the arc's ends are ignored. */
    private void touch(MotionEvent event) {
        double dx = event.getX() - getWidth() / 2.0;
        double dy = event.getY() - getHeight() / 2.0;
        double clockwiseFromTop = Math.toDegrees(Math.atan2(dx, -dy));
        double along = ((clockwiseFromTop - mRotation - mStartAngle) % 360 + 360) % 360;
        if (along <= mSweepAngle && mSweepAngle > 0) {
            updateProgress((int) Math.round(along / mSweepAngle * mMax), true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Colours and stroke width are fixed here; SeekArc takes them, its thumb drawable and its
        // clockwise direction from layout attributes, none of which this stub reads.
        float stroke = 6 * mDensity;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * stroke;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mArcRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        float start = -90 + mRotation + mStartAngle;
        float progressSweep = mMax > 0 ? (float) mSweepAngle * mProgress / mMax : 0;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mArcRect, start, mSweepAngle, false, mPaint);
        mPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
        canvas.drawArc(mArcRect, start, progressSweep, false, mPaint);
        double thumb = Math.toRadians(start + progressSweep);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) (cx + size / 2 * Math.cos(thumb)), (float) (cy + size / 2 * Math.sin(thumb)),
                2 * stroke, mPaint);
    }
}
