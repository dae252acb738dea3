/*
 * Uses a Runnable that reposts itself on a main-looper Handler. Each run reports the time and
 * schedules the next whole second. mLastMinute carries the last minute seen between runs, and
 * mStopped together with removeCallbacks ends the loop.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.os.Handler;
import android.text.format.Time;

/**
 * Ticks once a second on the context's main thread: onSecondTick every second, onMinuteTick when
 * the minute changes. Ticking starts on construction and ends with stopTick.
 */
public class Clock {
	public interface OnClockTickListner {
		void onMinuteTick(Time t);

		void onSecondTick(Time t);
	}

	private final Handler mHandler;
	private OnClockTickListner mListener;
	/**
	 * -1 matches no real minute, so the first tick always fires onMinuteTick as well.
	 */
	private int mLastMinute = -1;
	private boolean mStopped;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mStopped)
				return;
			Time t = new Time();
			t.setToNow();
			if (mListener != null) {
				mListener.onSecondTick(t);
				if (t.minute != mLastMinute)
					mListener.onMinuteTick(t);
			}
			mLastMinute = t.minute;
			// Delays to the next wall-clock second boundary: at 12:00:00.250 the delay is 750 ms,
			// so ticks do not drift.
			mHandler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
		}
	};

	public Clock(Context context) {
		mHandler = new Handler(context.getMainLooper());
		mHandler.post(mTick);
	}

	public void setClockTickListener(OnClockTickListner listener) {
		mListener = listener;
	}

	/**
	 * Sends the current time to the listener at once, minute and second.
	 */
	public void notifyOnTickListeners() {
		// Resetting to -1 forces onMinuteTick. Removing the pending tick before running it keeps a
		// single loop instead of starting a second one.
		mLastMinute = -1;
		mHandler.removeCallbacks(mTick);
		mTick.run();
	}

	public void stopTick() {
		mStopped = true;
		mHandler.removeCallbacks(mTick);
	}
}
