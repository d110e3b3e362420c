/*
 * Resolves Android resources by type and name within the app's package. Each id lookup first
 * stores the passed context in the static appContext, which getResourceId reads for both the
 * resources and the package name. getResourceId must therefore only run after such a store.
 */
package com.galtavex.sdk.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

public final class ResourceUtils {

    /**
     * Holds the last context passed to any public id lookup; only getResourceId reads it.
     */
    private static Context appContext;

    /**
     * Uses AppContext.application rather than a passed context.
     */
    public static int getColor(int id) {
        return AppContext.application.getResources().getColor(id);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dpToPx(Context context, float dp) {
        // A null context returns dp truncated. Otherwise the result is rounded to the nearest
        // pixel, so 10dp at density 2.75 gives 28.
        if (context == null) {
            return (int) dp;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private static int getResourceId(final String type, final String name) {
        // getIdentifier returns 0 when no resource matches, and the later getString or getDrawable
        // call then fails in Resources.
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }

    public static String getString(Context context, String name) {
        appContext = context;
        return context.getResources().getString(getResourceId("string", name));
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 获取color id
     */
    public static int getColorId(Context context, String name) {
        appContext = context;
        return getResourceId("color", name);
    }

    public static ColorStateList getColorStateList(int id) {
        // Like getColor, this reads through AppContext.application.
        return AppContext.application.getResources().getColorStateList(id);
    }

    /**
     * 获取 drawable id
     *
     * @param name 如： x.png 应传入 x, 忽略扩展名
     */
    public static int getDrawableId(Context context, String name) {
        appContext = context;
        return getResourceId("drawable", name);
    }

    /**
     * 获取 drawable
     *
     * @param name 如： x.png 应传入 x, 忽略扩展名
     */
    public static Drawable getDrawable(Context context, String name) {
        appContext = context;
        return context.getResources().getDrawable(getDrawableId(context, name));
    }

    /**
     * 获取style id
     */
    public static int getStyleId(Context context, String name) {
        appContext = context;
        return getResourceId("style", name);
    }

    /**
     * 获取layout资源Id
     */
    public static int getLayoutId(Context context, String name) {
        appContext = context;
        return getResourceId("layout", name);
    }

    /**
     * 获取View Id
     */
    public static int getViewId(Context context, String name) {
        appContext = context;
        return getResourceId("id", name);
    }

    public static int getAnimId(Context context, String name) {
        appContext = context;
        return getResourceId("anim", name);
    }

}
