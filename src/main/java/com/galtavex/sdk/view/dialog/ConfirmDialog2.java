package com.galtavex.sdk.view.dialog;

import android.content.Context;

/**
 * 带标题的确认对话框，确定按钮的文字由调用方给出
 */
public class ConfirmDialog2 extends ConfirmDialog {

    public ConfirmDialog2(Context context, String title, String message, String confirmText,
                          ConfirmDialog.ConfirmListener listener) {
        super(context, message, confirmText, listener);
        setTitle(title);
    }
}
