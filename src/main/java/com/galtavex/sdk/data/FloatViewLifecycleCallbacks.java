/*
 * Tracks whether the app is in the foreground from activity pause and resume events, and shows or
 * hides the SDK's floating view as activities change. Each pause schedules a check 500 ms later,
 * and a resume inside that window cancels it, so moving between activities does not count as
 * leaving the app. When the check runs after a foreground session, it records the session length
 * as an AppTime event, hides the floating view and clears SdkConfig.inForeground.
 */
package com.galtavex.sdk.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.galtavex.sdk.KwSDK;
import com.galtavex.sdk.widget.floatview.FloatViewManager;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.KwLog;

final class FloatViewLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Elapsed-realtime at the start of the foreground session, used for the duration because it
     * does not jump when the wall clock changes. foregroundStartTime keeps the wall-clock start
     * that is passed to Analytics.
     */
    private long                     foregroundElapsedStart;
    private long                     foregroundStartTime;
    /**
     * True from the first resume of a foreground session until the delayed check marks the app as
     * backgrounded.
     */
    private boolean                  hasResumed;
    private boolean                  paused;
    private Handler                  handler;
    private Runnable                 pendingCheck;

    FloatViewLifecycleCallbacks() {
        super();
        this.hasResumed = false;
        this.paused = true;
        // new Handler() binds to the Looper of the constructing thread, so SdkConfig.init must
        // build this object on a thread that has one. Both delayed posts run on that Looper.
        this.handler = new Handler();
    }

    private void onForeground() {
        KwLog.logDebug("", "app foreground");
        this.foregroundStartTime = System.currentTimeMillis();
        this.foregroundElapsedStart = SystemClock.elapsedRealtime();
        SdkConfig.inForeground = true;
    }

    private static void hideFloatView() {
        KwLog.logDebug("", "hideFloatView");
        if (FloatViewManager.getInstance().isShowing()) {
            FloatViewManager.getInstance().hide();
        }
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        this.paused = true;
        // Cancelling the previous check keeps at most one background check pending, timed from the
        // latest pause.
        if (this.pendingCheck != null) {
            this.handler.removeCallbacks(this.pendingCheck);
        }
        // No activity resumed within the delay: the app went to the background
        this.handler.postDelayed(this.pendingCheck = new Runnable() {
            @Override
            public final void run() {
                if (hasResumed && paused) {
                    hasResumed = false;
                    KwLog.logDebug("", "11went background");
                    KwLog.logDebug("", "app background");
                    // Duration example: a foregroundElapsedStart of 10000 and an elapsedRealtime
                    // of 70000 record 60000 ms.
                    Analytics.recordTimedEvent("AppTime", null,
                            foregroundStartTime, SystemClock.elapsedRealtime() - foregroundElapsedStart);
                    hideFloatView();
                    SdkConfig.inForeground = false;
                } else {
                    // Reached when hasResumed or paused is false. It restarts both foreground
                    // timestamps and sets inForeground again.
                    onForeground();
                    KwLog.logDebug("", "11still foreground");
                }
            }
        }, 500L);
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        // Only the first resume of a session starts the clock. Later resumes within the same
        // session keep the original start times.
        if (!this.hasResumed) {
            this.paused = false;
            this.hasResumed = true;
            onForeground();
        }

        if (this.pendingCheck != null) {
            this.handler.removeCallbacks(this.pendingCheck);
        }

        // The SDK's own screens, listed by simple class name in
        // SdkConfig.floatViewExcludedActivities, hide the floating view instead of showing it.
        if (SdkConfig.floatViewExcludedActivities.contains(activity.getClass().getSimpleName())) {
            hideFloatView();
        } else {
            KwLog.logDebug("", "showFloatView(1) called with: activity = [" +
                    FloatViewManager.getInstance().isShowing() + "]");
            if (SdkConfig.isFloatViewForceClosed()) {
                KwLog.logDebug("", "showFloatView() cancel called when force close float view");
            } else {
                if (KwSDK.isLogin() && !FloatViewManager.getInstance().isShowing()) {
                    // Without permission, the check waits 1000 ms and then requests permission if
                    // the activity is still alive. With permission, DelayedPermissionCheck runs on
                    // the UI thread, sees the permission and shows the view.
                    if (!FloatViewManager.getInstance().hasPermission(activity)) {
                        handler.postDelayed(new DelayedPermissionCheck(this, activity), 1000L);
                    } else {
                        KwLog.logDebug("", "delay try check permission");
                        activity.runOnUiThread(new DelayedPermissionCheck(this, activity));
                    }
                } else if (!KwSDK.isLogin()) {
                    KwLog.logDebug("", "showFloatView(2)");
                    hideFloatView();
                } else {
                    KwLog.logDebug("", "showFloatView(3)");
                }
            }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
    }
}
