/*
 * Fragment showing an activity's detail web page. show() stores the id in the arguments, and
 * onCreateView builds the URL from it.
 */
package com.galtavex.sdk.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galtavex.sdk.tools.AppUtils;

/**
 * 活动详情：在用户中心里打开一个活动的详情网页
 */
public final class ActivityDetailFragment extends Fragment {

    /**
     * The activity must be a UserCenterActivity, because it is cast to one to show the fragment.
     */
    public static void show(FragmentActivity activity, long id) {
        ActivityDetailFragment fragment = new ActivityDetailFragment();
        Bundle args = new Bundle();
        args.putLong("activity_id", id);
        fragment.setArguments(args);
        ((UserCenterActivity) activity).showFragment(fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The id goes into the query of the resolved path; for example, id 42 gives
        // /activity/detail?id=42.
        webView.loadUrl(AppUtils.resolveApiUrl("/activity/detail?id=" + getArguments().getLong("activity_id")));
        return webView;
    }
}
