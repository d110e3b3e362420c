/*
 * Chained setters store the title, message, gravity, cancel flags and one positive button. show()
 * then builds a new AlertDialog from the current values, applies the cancel flags, shows it and
 * aligns its message text. Since nothing is built before show(), the same builder can be shown
 * again, and each call makes another dialog.
 */
package com.galtavex.sdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 提示框构建器：各个 setter 返回自身，show() 时才创建并显示对话框
 */
public class KwDialog {
    private Context context;
    private String title;
    private String message;
    /**
     * By default the message starts at the leading edge, and the dialog can be dismissed with back
     * or by an outside touch.
     */
    private int contentGravity = Gravity.START;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private String positiveText;
    private DialogInterface.OnClickListener positiveListener;

    public KwDialog(Context context) {
        this.context = context;
    }

    public KwDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public KwDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public KwDialog setContentGravity(int gravity) {
        this.contentGravity = gravity;
        return this;
    }

    public KwDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public KwDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public KwDialog addPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public void show() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .create();
        // The cancel flags are set on the created dialog before it is shown.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        // The message view exists only once the dialog is shown.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        // When no message view is found, the gravity is not applied.
        if (messageView != null) {
            messageView.setGravity(contentGravity);
        }
    }
}
