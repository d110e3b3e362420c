package com.galtavex.sdk.widget.floatview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galtavex.sdk.tools.ResourceUtils;

/**
 * 悬浮按钮：显示在游戏之上的小图标(游戏的应用图标)，点击打开用户中心。
 * It is an overlay window of the Application, so it stays over every activity until hidden; its
 * view's context is the Application itself.
 */
public final class FloatViewManager {
    private static FloatViewManager instance;

    private ImageView floatView;
    private WindowManager windowManager;
    private View.OnClickListener clickListener;
    private boolean showing;
    private boolean permissionRequested;

    private FloatViewManager() {
    }

    public static FloatViewManager getInstance() {
        if (instance == null) {
            instance = new FloatViewManager();
        }
        return instance;
    }

    /**
     * Removes the button and drops its view. The click listener is kept for the next show.
     */
    public static void destroy() {
        if (instance != null) {
            instance.hide();
            instance.floatView = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            windowManager.removeView(floatView);
            showing = false;
        }
    }

    public boolean hasPermission(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Opens the system's overlay setting for this app, once per process, so that each resume does
     * not open it again.
     */
    public void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequested) {
            permissionRequested = true;
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    public void showFloatView(Activity activity) {
        if (isPortrait(activity)) {
            showPortrait(activity);
        } else {
            showLandscape(activity);
        }
    }

    public boolean isPortrait(Activity activity) {
        return ResourceUtils.isPortrait(activity);
    }

    /**
     * At the left edge, a third of the way down.
     */
    public void showPortrait(Activity activity) {
        show(activity, 0.33F);
    }

    /**
     * At the left edge, near the top, clear of the middle of a wide game screen.
     */
    public void showLandscape(Activity activity) {
        show(activity, 0.15F);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        if (floatView != null) {
            floatView.setOnClickListener(listener);
        }
    }

    private void show(Activity activity, float topFraction) {
        if (showing) {
            return;
        }
        if (!hasPermission(activity)) {
            requestPermission(activity);
            return;
        }
        Application application = activity.getApplication();
        if (floatView == null) {
            floatView = new ImageView(application);
            floatView.setImageDrawable(application.getApplicationInfo().loadIcon(application.getPackageManager()));
            floatView.setOnClickListener(clickListener);
        }
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = ResourceUtils.dpToPx(activity, 48.0F);
        params.height = params.width;
        params.x = 0;
        params.y = (int) (activity.getResources().getDisplayMetrics().heightPixels * topFraction);
        windowManager.addView(floatView, params);
        showing = true;
    }
}
