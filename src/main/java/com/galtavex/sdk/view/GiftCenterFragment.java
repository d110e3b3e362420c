/*
 * Builds a tab page with up to two child lists, gift packages and activities, each shown only when
 * its feature flag is on. The two flags become 0/1 counts whose sum sets the pager's page count,
 * and the gift count doubles as the activity page's index. Tab clicks move the pager. When both
 * tabs exist, pager callbacks slide the indicator strip and recolour the tabs, so tabs, strip and
 * pager must agree on the same page order.
 */
package com.galtavex.sdk.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.VisibilityUtils;

public class GiftCenterFragment extends BaseFragment {

    private ViewPager viewPager;
    private TextView giftTab;
    private TextView activityTab;
    private View viewPagerStrip;

    /**
     * 1 when the gift page is shown, else 0; together with activityModular it sets the page count
     * and the page indices.
     */
    private int giftModular;
    private int activityModular;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_fragment_gift_center");
    }

    @Override
    protected void onViewCreated(View view) {
        giftModular = VisibilityUtils.isFeatureEnabled("GIFTPACKAGE_MODULAR") ? 1 : 0;
        activityModular = VisibilityUtils.isFeatureEnabled("ACTIVITY_MODULAR") ? 1 : 0;

        viewPager = findViewByName(view, "viewPager");
        viewPagerStrip = findViewByName(view, "viewPagerStrip");

        // The strip only marks a choice between two tabs, so it is hidden whenever one or none is
        // shown.
        if (giftModular + activityModular != 2) {
            viewPagerStrip.setVisibility(View.GONE);
        }

        giftTab = findViewByName(view, "tabGift");
        giftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });
        if (giftModular == 0) {
            giftTab.setVisibility(View.GONE);
        } else {
            // With only the gift tab shown there is no pager listener to colour it, so it gets
            // kw_color_666666 here, the colour onPageSelected gives the unselected tab.
            if (activityModular == 0) {
                giftTab.setTextColor(ResourceUtils.getColor(ResourceUtils.getColorId(getContext(), "kw_color_666666")));
            }
        }

        activityTab = findViewByName(view, "tabActivity");
        activityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity page index equals giftModular: page 1 after the gift page, or page
                // 0 when the gift page is off.
                viewPager.setCurrentItem(giftModular);
            }
        });
        if (activityModular == 0) {
            activityTab.setVisibility(View.GONE);
        }

        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // Sum of the flags gives 0, 1 or 2 pages; with 0 the pager is empty and both tabs
                // are gone.
                return giftModular + activityModular;
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0 is the gift list only when gifts are on; every other position,
                // including 0 with gifts off, is the activity list.
                if (position == 0 && giftModular == 1) {
                    return new GiftListFragment();
                }else {
                    return new ActivityListFragment();
                }
            }
        });

        // The listener is only added with two pages, because with a single page there is no second
        // tab to switch to.
        if (giftModular + activityModular == 2) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    KwLog.logDebug("GiftCenterFragment", "onPageScrolled() called with: position = [" + position + "], positionOffset = [" + positionOffset + "], positionOffsetPixels = [" + positionOffsetPixels + "]");
                    // With two pages, scrolling between them reports position 0 and an offset
                    // growing to the page width, so the strip moves half of it: on a 1080-pixel
                    // pager a full swipe shifts it 540 pixels.
                    if (position == 0) {
                        viewPagerStrip.setTranslationX(positionOffsetPixels / 2f);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    TextView other;
                    // The selected tab takes kw_primary_color and the other kw_color_666666, so
                    // exactly one tab is highlighted.
                    if (position == 0) {
                        giftTab.setTextColor(ResourceUtils.getColor(ResourceUtils.getColorId(getContext(), "kw_primary_color")));
                        other = activityTab;
                    } else {
                        activityTab.setTextColor(ResourceUtils.getColor(ResourceUtils.getColorId(getContext(), "kw_primary_color")));
                        other = giftTab;
                    }
                    other.setTextColor(ResourceUtils.getColor(ResourceUtils.getColorId(getContext(), "kw_color_666666")));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    protected String getPageName() {
        return "GiftCenterFragment";
    }
}
