/*
 * Starts without a transition and only hosts BindRealNameDialog. Dismissing the dialog finishes
 * the activity, and finish also skips the exit animation, so the host itself is never seen.
 */
package com.galtavex.sdk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.view.dialog.BindRealNameDialog;

/**
 * 实名认证：承载 BindRealNameDialog，对话框关闭时结束
 */
public class BindRealNameDialogActivity extends BaseActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BindRealNameDialogActivity.class);
        // NO_ANIMATION hides the host's entry, and the finish override hides its exit.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    protected final int getLayoutId() {
        // No layout is used: 0 is returned and initView is empty, because the dialog carries all
        // the UI.
        return 0;
    }

    @Override
    protected final void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity finishes at once when the SDK is not initialized.
        if (isFinishing()) {
            return;
        }
        // Built only after the finishing check, so no dialog appears when the activity is already
        // ending.
        BindRealNameDialog dialog = new BindRealNameDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the closing transition is replaced by none.
        overridePendingTransition(0, 0);
    }
}
