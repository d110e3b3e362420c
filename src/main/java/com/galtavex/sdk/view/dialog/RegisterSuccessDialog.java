/*
 * Shows the credentials of a newly registered user and, on confirm, saves a screenshot of the
 * dialog before moving on to account selection. initView fills in the user name and password and
 * stores a signed account whose password is hashed with CryptoUtil.sha1Base64. The confirm button
 * copies the ScrollView's drawing cache into screenshot and sends message 3.
 * RegisterSuccessHandler then writes it as a PNG to external storage, adds it to the gallery, and
 * sends 1 on success or 2 on failure or when there is no image. Both 1 and 2 end in goToLogin,
 * which back press also calls.
 */
package com.galtavex.sdk.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.view.AccountSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class RegisterSuccessDialog extends BaseDialog {
    /**
     * Set by the confirm click and read by the handler. If it is null, the handler skips saving
     * and goes straight to login.
     */
    Bitmap         screenshot = null;
    ScrollView     scrollView;
    RegisterSuccessHandler handler;
    /**
     * Given at construction. It is shown in the dialog, saved to AccountStore and passed on to
     * AccountSelectorActivity.
     */
    private LoginUserInfo user;

    public RegisterSuccessDialog(Context context, LoginUserInfo user) {
        super(context);
        this.user = user;
    }

    @Override protected int getSoftInputMode() {
        return 0;
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fast_register_success_dialog");
    }

    @Override protected void initView() {
        handler = new RegisterSuccessHandler(this);

        scrollView = findViewByName("scrollViewRoot");
        final TextView userNameView = findViewByName("tvUserName");
        final TextView passwordView = findViewByName("tvPassword");

        if (user != null) {
            userNameView.setText(user.getUserName() + "");
            passwordView.setText(user.getPassword() + "");
        }

        View btnSubmit = findViewByName("btnSubmit");
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            // The capture is handed to the activity's UI thread. Since this click already runs
            // there, runOnUiThread executes it at once.
            @Override public void onClick(View v) {
                ((Activity) getActivityContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        // 截取当前界面后交给 handler 保存
                        scrollView.setDrawingCacheEnabled(true);
                        scrollView.buildDrawingCache();
                        // Taken from the drawing cache enabled just above; the handler copies it
                        // before saving.
                        screenshot = scrollView.getDrawingCache();
                        handler.sendEmptyMessage(3);
                    }
                });
            }
        });

        // Runs each time initView runs, saving the user name with the hashed password rather than
        // the plain one, under the platform id.
        final String hashedPwd = CryptoUtil.sha1Base64(user.getPassword());
        AccountStore.getInstance().saveAccount(AccountStore.Account.createSignedAccount(user.getUserName(),
                hashedPwd, SdkConfig.getPlatformId()));
    }

    /**
     * Message 3 saves the screenshot, message 1 shows the success toast and then falls into 2, and
     * message 2 goes to login. The dialog is held weakly, so once it is collected all messages are
     * ignored.
     */
    public static final class RegisterSuccessHandler extends Handler {
        private WeakReference<RegisterSuccessDialog> dialogRef;

        private RegisterSuccessHandler(RegisterSuccessDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterSuccessDialog dialog = dialogRef.get();
            if (dialog == null) {
                return;
            }

            switch (msg.what) {
                case 3:
                    // 保存图片到sd卡，并通知相册
                    String fileName = "screenshot.png";
                    Bitmap source = dialog.screenshot;
                    // With no captured image, saving is skipped and message 2 goes to login
                    // without a toast.
                    if (source != null) {
                        try {
                            // Copies a region of the cache the size of the ScrollView, starting at
                            // its top-left corner, into a new ARGB_8888 bitmap of the same size.
                            // The source and target rectangles are equal, so nothing is scaled.
                            Bitmap img = Bitmap.createBitmap(
                                    dialog.scrollView.getWidth(),
                                    dialog.scrollView.getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(img);
                            Paint paint = new Paint();
                            int srcX = 0;
                            int srcY = 0;
                            canvas.drawBitmap(
                                    source,
                                    new Rect(srcX,
                                            srcY,
                                            srcX + dialog.scrollView.getWidth(),
                                            srcY + dialog.scrollView.getHeight()),
                                    new Rect(0,
                                            0,
                                            dialog.scrollView.getWidth(),
                                            dialog.scrollView.getHeight()),
                                    paint);

                            //保存文件
                            String path = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath();
                            // Output goes to usersys/screenshot.png under external storage. An
                            // older file is deleted first, so each save replaces the last one.
                            File dir = new File(path, "usersys");
                            if (!dir.exists()) {
                                dir.mkdir();
                            }

                            File file = new File(dir, fileName);
                            // A failure to create the file is only printed, and the write below
                            // still goes ahead.
                            try {
                                if (file.exists()) {
                                    file.delete();
                                }
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            FileOutputStream fos = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument 100 has no effect.
                            img.compress(Bitmap.CompressFormat.PNG, 100, fos);

                            fos.flush();
                            fos.close();

                            //插入相册并更新
                            MediaStore.Images.Media.insertImage(dialog.getActivityContext().getContentResolver(),
                                    file.getAbsolutePath(),
                                    fileName,
                                    null);
                            // After the image is inserted into MediaStore, a media-scan broadcast
                            // for the file is also sent.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri u = Uri.fromFile(file);
                            mediaScanIntent.setData(u);
                            dialog.getActivityContext().sendBroadcast(mediaScanIntent);
                            dialog.handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dialog.handler.sendEmptyMessage(2);
                        }
                    } else {
                        dialog.handler.sendEmptyMessage(2);
                    }

                    break;
                // There is no break, so after the toast control falls into case 2 and success also
                // leads to goToLogin.
                case 1:
                    // 保存成功
                    ToastUtils.showToast(ResourceUtils.getString(AppContext.application, "kw_shot_pic_saved"));
                case 2:
                    goToLogin(dialog);
                    break;
            }
        }
    }

    /**
     * Dismisses, which clears the queued handler messages, then finishes the hosting activity when
     * the context is one. Finally it starts AccountSelectorActivity with the user and false.
     */
    private static void goToLogin(RegisterSuccessDialog dialog) {
        dialog.dismiss();
        if (dialog.getActivityContext() instanceof Activity) {
            Activity activity = (Activity) dialog.getActivityContext();
            activity.finish();
        }
        AccountSelectorActivity.start(dialog.getActivityContext(), dialog.user, false);
    }

    @Override public void dismiss() {
        super.dismiss();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back skips the screenshot and goes to login directly.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        goToLogin(RegisterSuccessDialog.this);
    }
}
