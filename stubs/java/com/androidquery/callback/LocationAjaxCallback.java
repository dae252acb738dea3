// Stand-in for android-query's LocationAjaxCallback (com.androidquery.callback), which the served
// android-query 0.25.9 jar lacks: only what the app calls. It asks the platform LocationManager's
// enabled providers for fixes and hands them to callback(url, location, status).
package com.androidquery.callback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationAjaxCallback {
    private LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mTimeout = 30000;
    private float mAccuracy = 1000;
    private int mIteration = 3;
    private float mTolerance = 10;
    private int mCount;
    private Location mLast;

    /**
     * Receives each fix that passes the accuracy and tolerance checks, and at the time-out the
     * best last known fix (or null) if none came. Status code 200 means a fix, 404 none.
     */
    public void callback(String url, Location location, AjaxStatus status) {
    }

    /** Milliseconds to wait for a fix before giving up. */
    public LocationAjaxCallback timeout(long timeout) {
        mTimeout = timeout;
        return this;
    }

    /** Largest accuracy radius, in metres, that counts as a fix. */
    public LocationAjaxCallback accuracy(float accuracy) {
        mAccuracy = accuracy;
        return this;
    }

    /** How many fixes to deliver before stopping. */
    public LocationAjaxCallback iteration(int iteration) {
        mIteration = iteration;
        return this;
    }

    /** Metres a new fix must move from the last one to be delivered; negative delivers all. */
    public LocationAjaxCallback tolerance(float tolerance) {
        mTolerance = tolerance;
        return this;
    }

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location.hasAccuracy() && location.getAccuracy() > mAccuracy) {
                return;
            }
            if (mLast != null && mTolerance >= 0 && mLast.distanceTo(location) < mTolerance) {
                return;
            }
            mLast = location;
            mCount++;
            if (mCount >= mIteration) {
                stop();
            }
            callback(null, location, new AjaxStatus(200, "OK"));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mCount > 0) {
                return;
            }
            stop();
            Location best = lastKnown();
            callback(null, best, new AjaxStatus(best == null ? 404 : 200, best == null ? "no location" : "last known"));
        }
    };

    /** Starts listening on every enabled provider; callbacks run on the main thread. */
    @SuppressLint("MissingPermission")
    public void async(Context context) {
        stop();
        mCount = 0;
        mLast = null;
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : mManager.getProviders(true)) {
                mManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // without the location permission only the time-out answers, with no location
        }
        mHandler.postDelayed(mTimeoutTask, mTimeout);
    }

    @SuppressLint("MissingPermission")
    private Location lastKnown() {
        Location best = null;
        try {
            for (String provider : mManager.getProviders(true)) {
                Location l = mManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public void stop() {
        mHandler.removeCallbacks(mTimeoutTask);
        if (mManager != null) {
            mManager.removeUpdates(mListener);
        }
    }
}
