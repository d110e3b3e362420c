/*
 * Shows a list of notices one at a time, starting from the first. showNotice fills the shared
 * title, time, content and next-title views for one index. It also registers a bottom-nav click
 * that calls showNotice with the next index, so the dialog only moves forward.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.NoticeInfo;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 通知Dialog
 */
public final class NoticeDialog extends BaseDialog {
    /**
     * The list is kept as passed in. With a null or empty list no notice is bound and the views
     * keep what the layout gives them.
     */
    private List<NoticeInfo> noticeList;

    public NoticeDialog(Context context, List<NoticeInfo> list) {
        super(context);
        noticeList = list;
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_notice_normal_dialog");
    }

    @Override protected void initView() {
        //关闭
        findViewByName("ivClose").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });

        //展示公告
        if (noticeList != null && noticeList.size() > 0) {
            showNotice(0);
        }
    }

    //index：当前显示通知的索引
    private void showNotice(int index) {
        // Out-of-range indexes are ignored. The nav click only passes the next index when a notice
        // exists there.
        if (index >= noticeList.size()) {
            return;
        }

        final int total = noticeList.size();
        final NoticeInfo curNotice = noticeList.get(index);
        final int nextIndex = index + 1;
        final NoticeInfo nextNotice = nextIndex < total ? noticeList.get(nextIndex) : null;

        final TextView titleView = findViewByName("tvTitle");
        final TextView postTimeView = findViewByName("tvPostTime");
        final TextView contentView = findViewByName("tvContent");
        final TextView nextTitleView = findViewByName("tvNextTitle");
        final View bottomNavView = findViewByName("layBottomNav");

        titleView.setText(curNotice.getTitle());
        contentView.setText(curNotice.getContent());

        String postTime = "";
        try {
            // The post time is passed to Date as milliseconds. A formatting exception leaves the
            // time text empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            postTime = sdf.format(new Date(curNotice.getPostTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        postTimeView.setText(postTime);

        // On the last notice the next-title shows the no-next text in grey instead of a title.
        if (null == nextNotice) {
            nextTitleView.setText(ResourceUtils.getString(getContext(), "kw_no_next_one"));
            nextTitleView.setTextColor(0xff999999);
        } else {
            nextTitleView.setText(nextNotice.getTitle());
        }

        // With two or more notices, each call replaces the nav listener with one bound to the
        // current index. On the last notice a tap logs the no-more text to Analytics and shows a
        // toast instead of moving. A single notice hides the nav entirely.
        if (total > 1) {
            bottomNavView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Analytics.logEvent("NoticeNext", null == nextNotice ? ResourceUtils.getString(getContext(), "kw_no_more") : String.valueOf(nextNotice.getNoticeId()));
                    if (nextNotice != null) {
                        showNotice(nextIndex);
                    } else {
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_no_more_notice"));
                    }
                }
            });
        } else {
            ViewUtils.hide(bottomNavView);
        }
    }

    @Override protected boolean isCancelOnOutsideTouch() {
        return true;
    }
}
