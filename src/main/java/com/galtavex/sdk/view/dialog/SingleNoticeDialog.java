/*
 * Alert dialog built from a NoticeInfo's title and content, whose two buttons report to a
 * NoticeListener.
 */
package com.galtavex.sdk.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galtavex.sdk.data.NoticeInfo;

/**
 * 单条公告：标题、内容，确定和取消两个按钮
 */
public class SingleNoticeDialog extends AlertDialog {

    public interface NoticeListener {
        void onConfirm();

        void onCancel();
    }

    public SingleNoticeDialog(Activity activity, NoticeInfo notice, final NoticeListener listener) {
        super(activity);
        setTitle(notice.getTitle());
        setMessage(notice.getContent());
        setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
        // Unlike ConfirmDialog, no cancel listener is set, so back or an outside touch closes the
        // dialog without calling the listener.
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
    }
}
