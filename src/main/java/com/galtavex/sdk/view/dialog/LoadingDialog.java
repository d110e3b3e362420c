/*
 * A plain Dialog that shows a loading layout with one text label. The theme, layout and label id
 * are looked up by name through ResourceUtils, and show() catches any exception from the platform
 * call and prints its stack trace instead of throwing.
 */
package com.galtavex.sdk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.galtavex.sdk.tools.ResourceUtils;

/**
 * loading 对话框
 */
public final class LoadingDialog extends Dialog {
    private TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, ResourceUtils.getStyleId(context, "KW.Theme.Light.NoTitle.Dialog"));
    }


    /**
     * This only takes effect after onCreate has bound loadingText. A message set before the dialog
     * is first shown is dropped, not stored for later.
     */
    public void setMessage(String message) {
        if (loadingText != null) {
            loadingText.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(getContext(), "kw_qmui_tip_dialog_layout"));
        loadingText = findViewById(ResourceUtils.getViewId(getContext(), "loadingTxt"));
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
