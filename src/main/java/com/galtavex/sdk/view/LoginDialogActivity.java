/*
 * Hosts the phone login dialog in an activity that has no layout of its own. start() picks this
 * class, or Mi8LoginDialogActivity when AppUtils.isXiaomiPie() is true, and launches it without
 * animation. onCreate either shows the dialog at once or first asks for storage write permission,
 * in which case the dialog is shown from the permission callback. finish() dismisses the dialog
 * first, and onPause drops the exit animation while finishing.
 */
package com.galtavex.sdk.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.view.dialog.PhoneLoginDialog;

public class LoginDialogActivity extends BaseActivity {


    private PhoneLoginDialog loginDialog;

    @Override
    protected final int getLayoutId() {
        // Returns 0 instead of a layout resource, since the screen's only UI is the dialog.
        return 0;
    }

    @Override
    protected final void initView() {

    }

    public static void start(Context context) {
        Class<?> clazz = LoginDialogActivity.class;
        if (AppUtils.isXiaomiPie()) {
            clazz = Mi8LoginDialogActivity.class;
        }

        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is missing, the dialog waits for onRequestPermissionsResult, so it
        // is shown once on either path.
        if (ActivityCompat.checkSelfPermission(LoginDialogActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(LoginDialogActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        showLoginDialog();
    }

    private void showLoginDialog() {
        loginDialog = new PhoneLoginDialog(LoginDialogActivity.this);
        loginDialog.show();
    }

    @Override
    public void finish() {
        if (loginDialog != null && loginDialog.isShowing()) {
            // The dialog is dismissed before the activity goes away, so its window is not left
            // attached to a finishing activity.
            loginDialog.dismiss();
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog is shown whether or not permission was granted, and only a grant starts
        // AccountStore loading. A cancelled request gives an empty grantResults and counts as not
        // granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            KwLog.logDebug("LoginDialogActivity","storage|permissions|success|init|username");
            AccountStore.getInstance().loadInBackground();
        }
        showLoginDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Pairs with FLAG_ACTIVITY_NO_ANIMATION in start(), so closing is not animated either.
            overridePendingTransition(0, 0);
        }
    }
}
