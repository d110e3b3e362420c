/*
 * Shows a list of report reasons that closes on an outside touch. All four reason views react
 * identically: each shows the progress indicator and schedules a dismiss 500 ms after the tap.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.view.View;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.tools.ResourceUtils;

public final class ReportDialog extends BaseDialog {
    public ReportDialog(Context context) {
        super(context);
    }

    @Override
    protected boolean isCancelOnOutsideTouch() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_dialog_report");
    }


    @Override
    protected void initView() {
        findViewByName("advertisement").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The dismiss is posted on the vulgar view's queue, so it runs on the UI thread
                // half a second after whichever reason was tapped.
                findViewByName("vulgar").postDelayed(ReportDialog.this::dismiss, 500);
            }
        });
        findViewByName("illegalContent").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                findViewByName("vulgar").postDelayed(ReportDialog.this::dismiss, 500);
            }
        });
        findViewByName("attack").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                findViewByName("vulgar").postDelayed(ReportDialog.this::dismiss, 500);
            }
        });
        findViewByName("vulgar").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                findViewByName("vulgar").postDelayed(ReportDialog.this::dismiss, 500);
            }
        });
    }
}
