/*
 * ConfirmDialog with a caller-given title and sure text; clicks and cancels reach the listener
 * just as they do in ConfirmDialog.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;

/**
 * 带标题的确认对话框，确定按钮的文字由调用方给出
 */
public class TitledConfirmDialog extends ConfirmDialog {

    public TitledConfirmDialog(Context context, String title, String message, String confirmText,
                          ConfirmDialog.ConfirmListener listener) {
        super(context, message, confirmText, listener);
        setTitle(title);
    }
}
