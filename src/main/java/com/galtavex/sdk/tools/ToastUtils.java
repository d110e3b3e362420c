/*
 * Shows short toasts through the application context kept in AppContext, from any thread.
 */
package com.galtavex.sdk.tools;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the text on the main thread, whatever thread calls it.
     */
    public static void showToast(final String text) {
        // On the main thread the toast shows at once; from any other thread the same toast is
        // posted to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.application, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.application, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
