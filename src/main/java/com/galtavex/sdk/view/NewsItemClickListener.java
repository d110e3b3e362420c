/*
 * Click handler that opens the box through BoxLauncher with the context of the user-center
 * fragment it holds.
 */
package com.galtavex.sdk.view;

import android.view.View;

import com.galtavex.sdk.data.NewsItem;
import com.galtavex.sdk.tools.BoxLauncher;

/**
 * 点击资讯：打开盒子的资讯页(action 5, game_news)，资讯在那里显示
 */
final class NewsItemClickListener implements View.OnClickListener {
    private final UserCenterFragment fragment;

    NewsItemClickListener(UserCenterFragment fragment, NewsItem item) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The context is read at click time, so the fragment must still be attached.
        BoxLauncher.openBox(fragment.getContext(), 5);
    }
}
