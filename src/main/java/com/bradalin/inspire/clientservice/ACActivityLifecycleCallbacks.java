/*
 * Counts started activities across the whole app and calls Inspire.flush when a stop brings that
 * count back to zero. Only the start and stop callbacks do any work. The counter is shared state
 * that relies on the platform pairing each start with a stop.
 */
package com.bradalin.inspire.clientservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Sends the queue when the app's last started activity stops, that is when the app goes to the
 * background.
 */
public class ACActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Inspire mInspire;
    /**
     * Switching between activities starts the next one before stopping the last, so the count
     * stays above zero until the app really leaves the foreground.
     */
    private int mStartedCount = 0;

    public ACActivityLifecycleCallbacks(Inspire inspire, Context context) {
        mInspire = inspire;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
        if (mStartedCount == 0) {
            mInspire.flush();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
