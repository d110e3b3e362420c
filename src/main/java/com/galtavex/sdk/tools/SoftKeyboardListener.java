/*
 * Detects the soft keyboard showing or hiding on an Activity or Dialog by listening to global
 * layout of its content view. On each layout, it measures the gap between the screen height and
 * the bottom of the visible window frame. It reports to the callback only when the shown state
 * flips. The listener attaches in the constructor and stays attached until unregister is called.
 */
package com.galtavex.sdk.tools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public final class SoftKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private View contentView;

    private OnKeyboardChangeListener callback;
    private Window window;
    private boolean keyboardShown = false;

    /**
     * Any other object type, or a missing window or content view, leaves the listener detached and
     * the callback silent.
     */
    public SoftKeyboardListener(Object contextObj) {
        if (contextObj == null) {
            KwLog.logDebug("ListenerHandler", "contextObj is null");
            return;
        }

        if (contextObj instanceof Activity) {
            Activity activity = (Activity) contextObj;
            contentView = activity.findViewById(android.R.id.content);
            window = activity.getWindow();
        } else if (contextObj instanceof Dialog) {
            Dialog dialog = (Dialog) contextObj;
            contentView = dialog.findViewById(android.R.id.content);
            window = dialog.getWindow();
        }

        if (contentView != null && window != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

    }

    public final void unregister() {
        if (contentView != null) {
            // Below Jelly Bean, the listener is not removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    public final void setCallback(OnKeyboardChangeListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onGlobalLayout() {
        if (contentView == null || window == null) {

            return;
        }

        int currHeight = contentView.getHeight();

        // Height is zero before the first layout pass, so measuring is skipped.
        if (currHeight == 0) {
            KwLog.logDebug("ListenerHandler", "currHeight is 0");
            return;
        }

        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int screenHeight = point.y;

        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // Uses the bottom edge rather than the height, so a status bar at the top is not counted
        // as keyboard.
        int visibleDisplayHeight = rect.bottom;

        int keyboardHeight = screenHeight - visibleDisplayHeight;

        KwLog.logDebug("ListenerHandler", "onGlobalLayout() called " +
                " screenHeight " + screenHeight +
                " VisibleDisplayHeight " + visibleDisplayHeight
        );

        if (callback != null) {
            // Uses a fixed 300-pixel threshold: a screen of 2000 with a visible bottom at 1200
            // gives 800, which counts as shown. keyboardShown starts false and changes only here,
            // so if the keyboard starts hidden, no call is made until it opens.
            boolean isShow = keyboardHeight > 300;
            if (keyboardShown != isShow) {
                keyboardShown = isShow;
                callback.onKeyboardChanged(isShow, keyboardHeight);
            }
        }
    }

    public interface OnKeyboardChangeListener {

        void onKeyboardChanged(boolean isShow, int keyboardHeight);
    }
}
