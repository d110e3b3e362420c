package com.galtavex.sdk.widget.tabhost;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TextView;

import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.view.GiftCenterFragment;
import com.galtavex.sdk.view.UserCenterFragment;

/**
 * 用户中心的 tab：首页(UserCenterFragment)和礼包(GiftCenterFragment)。tab 的 id 是其标题字符串
 */
public final class FragmentTabManager {
    private final StableFragmentTabHost tabHost;
    private final FragmentManager fragmentManager;
    private final Activity activity;
    private boolean landscape;

    public FragmentTabManager(StableFragmentTabHost tabHost, FragmentManager fragmentManager, Activity activity) {
        this.tabHost = tabHost;
        this.fragmentManager = fragmentManager;
        this.activity = activity;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    /**
     * Without tab children in the layout, the tab host builds its own: the tab bar over the tab
     * content, which takes the id kw_tab_content.
     */
    public void setup() {
        tabHost.setup(activity, fragmentManager, ResourceUtils.getViewId(activity, "kw_tab_content"));
        addTab("kw_tab_home", UserCenterFragment.class);
        addTab("kw_tab_gift", GiftCenterFragment.class);
    }

    public void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        tabHost.setOnTabChangedListener(listener);
    }

    private void addTab(String name, Class<?> fragmentClass) {
        String label = ResourceUtils.getString(activity, name);
        TextView indicator = new TextView(activity);
        indicator.setText(label);
        indicator.setGravity(Gravity.CENTER);
        // Landscape screens are lower, so the tab bar is too.
        int padding = ResourceUtils.dpToPx(activity, landscape ? 6.0F : 12.0F);
        indicator.setPadding(0, padding, 0, padding);
        // The selected tab is drawn in the primary colour, the others in grey.
        indicator.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ResourceUtils.getColor(ResourceUtils.getColorId(activity, "kw_primary_color")),
                        ResourceUtils.getColor(ResourceUtils.getColorId(activity, "kw_color_666666"))}));
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(indicator), fragmentClass, null);
    }
}
