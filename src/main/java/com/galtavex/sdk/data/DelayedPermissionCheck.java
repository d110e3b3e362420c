/*
 * Runs later, posted by FloatViewLifecycleCallbacks. It shows the floating view if
 * FloatViewManager reports permission for the activity. Otherwise it requests that permission, but
 * only while the activity is neither finishing nor destroyed.
 */
package com.galtavex.sdk.data;

import android.app.Activity;
import android.os.Build;

import com.galtavex.sdk.widget.floatview.FloatViewManager;
import com.galtavex.sdk.tools.KwLog;

final class DelayedPermissionCheck implements Runnable {
    final FloatViewLifecycleCallbacks owner;
    final Activity                       activity;

    DelayedPermissionCheck(final FloatViewLifecycleCallbacks owner, final Activity activity) {
        super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!FloatViewManager.getInstance().hasPermission(this.activity)) {
            KwLog.logDebug("", "delay try check permission");
            if (this.activity.isFinishing()) {
                return;
            }
            // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices rely
            // on the isFinishing check alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (this.activity.isDestroyed()) {
                    return;
                }
            }
            FloatViewManager.getInstance().requestPermission(this.activity);
        } else {
            FloatViewManager.getInstance().showFloatView(this.activity);
        }
    }
}
