/*
 * A FragmentTabHost with only the two standard constructors, so it adds no behaviour of its own
 * and can be inflated from layout XML.
 */
package com.galtavex.sdk.widget.tabhost;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * 用户中心的 TabHost，切换时保留各个 tab 的 Fragment
 */
public class StableFragmentTabHost extends FragmentTabHost {

    public StableFragmentTabHost(Context context) {
        super(context);
    }

    public StableFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
