/*
 * Alert dialog whose two buttons and its cancel path each report to one ConfirmListener. The sure
 * text is either the default or one chosen by a subclass.
 */
package com.galtavex.sdk.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：一条消息，确定和取消两个按钮
 */
public class ConfirmDialog extends AlertDialog {

    public interface ConfirmListener {
        void onSure();

        void onCancel();
    }

    /**
     * Public form that uses the default sure text.
     */
    public ConfirmDialog(Context context, String message, ConfirmListener listener) {
        this(context, message, "确定", listener);
    }

    /**
     * Package-private, so only classes in this package, such as TitledConfirmDialog, choose the
     * sure text.
     */
    ConfirmDialog(Context context, String message, String sureText, final ConfirmListener listener) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, sureText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog dismisses itself after a button click.
                listener.onSure();
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A button click dismisses the dialog without cancelling it, so this call and the
                // cancel listener below never both fire for one close.
                listener.onCancel();
            }
        });
        // Back and outside touches count as cancel.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }
}
