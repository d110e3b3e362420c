/*
 * Password reset by phone and SMS code. The get-code link sends an SMS request, keeps the returned
 * smsId and starts a 60-second countdown through CountdownHandler. Submit requires that smsId,
 * checks the phone, the six-digit code and the password, and sends the hashed password. On success
 * it updates the cached user and saved accounts, broadcasts a user update, closes, then calls the
 * optional OnPasswordChangedListener with the phone. dismiss removes pending countdown messages.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.SmsCodeResponse;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.SdkConstants;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.Validators;
import com.galtavex.sdk.view.AccountDropdown;
import com.galtavex.sdk.widget.ClearAbleEditText;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 修改密码
 */
@SuppressWarnings("unchecked")
public final class PasswordDialog extends BaseDialog {

    public PasswordDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_modify_pwd_dialog");
    }

    EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private TextView getCodeView;
    /**
     * The handler is created in initView, so its messages run on that thread's looper. It holds
     * this dialog only through a WeakReference.
     */
    private CountdownHandler countdownHandler;

    @Override protected void initView() {
        countdownHandler = new CountdownHandler(this);
        findViewByName("iVBack").setOnClickListener(view -> dismiss());
        phoneEdit = findViewByName("edPhone");
        codeEdit = findViewByName("edCode");
        passwordEdit = findViewByName("edPassword");
        ((ClearAbleEditText) passwordEdit).setClearType(1);

        getCodeView = findViewByName("tvGetCode");
        getCodeView.setOnClickListener(view -> {
            // The phone is trimmed before validation and the request. An invalid number only shows
            // a toast.
            String phone = phoneEdit.getText().toString().trim();
            boolean isValid = Validators.isPhoneNumber(phone);
            if (isValid) {
                api().sendSms(phone, SdkConstants.resetPwdPage).enqueue(getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                    @Override public void onSuccess(Object model) {
                        SmsCodeResponse codeResponse = (SmsCodeResponse) model;
                        super.onSuccess(codeResponse);
                        // The smsId from the response is what submit later checks and sends.
                        smsId = codeResponse.getSmsId();
                        // When SdkConfig.isCurrentAppKeyValid() is true, the returned code is
                        // written straight into the code field.
                        if (SdkConfig.isCurrentAppKeyValid()) {
                            EditText editText = findViewByName("edCode");
                            editText.setText("" + codeResponse.getSmsCode());
                        }
                        // Posts 60 to the handler at once. The first tick shows 59 seconds left,
                        // and later ticks count down once a second.
                        countdownHandler.obtainMessage(MSG_COUNTDOWN, 60).sendToTarget();
                    }
                });
            } else {
                ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_phone_format_error"));
            }
        });

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String phone = phoneEdit.getText().toString();
                String code = codeEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                if (!Validators.isPhoneNumber(phone)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                    return;
                }
                if (!Validators.isSixDigitCode(code)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_code_format_error"));
                    return;
                }
                // smsId stays 0 until a send succeeds in this dialog, so a code typed without
                // requesting one is refused.
                boolean canSubmit = smsId > 0;
                if (!canSubmit) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_please_get_code"));
                    return;
                }
                boolean isValidPassword = Validators.isValidPassword(password);
                if (!isValidPassword) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_user_password_format_error"));
                    return;
                }
                // Only the sha1Base64 sign of the new password is sent, and the same sign is saved
                // with the signed account.
                final String userSign = CryptoUtil.sha1Base64(password);
                api().modfifyPwd(phone, code, smsId, userSign).enqueue(PasswordDialog.this.getClass().getName(), new LoadStatusCallback<Object>(getDialogStatus()) {
                    @Override public void onSuccess(Object model) {
                        super.onSuccess(model);
                        ToastUtils.showToast(ResourceUtils.getString(AppContext.application, "kw_modify_success"));
                        // The cached user gets the new phone, is passed to
                        // UserStore.selectDefaultServer, and the change is broadcast locally.
                        LoginUserInfo user = UserStore.getUser();
                        user.setPhone(phone);
                        UserStore.selectDefaultServer(user);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.kwsdk.broadcast.update.user"));
                        // A signed account is saved only if the user has a username. The phone
                        // account is saved either way.
                        String userName = user.getUserName();
                        if (!TextUtils.isEmpty(userName)) {
                            AccountStore.Account signedAccount = AccountStore.Account.createSignedAccount(userName, userSign, SdkConfig.getPlatformId());
                            AccountStore.getInstance().saveAccount(signedAccount);
                        }
                        // 保存手机号
                        AccountStore.Account account = AccountStore.Account.createAccount(phone, SdkConfig.getPlatformId());
                        AccountStore.getInstance().saveAccount(account);
                        dismiss();
                        // The listener runs after dismiss, with the phone that was submitted.
                        if (null != passwordListener) {
                            passwordListener.onPasswordChanged(phone);
                        }
                    }
                });
            }
        });

        findViewByName("ivAccountSelector").setOnClickListener(v -> {
            // Only phone accounts are offered, and picking one fills just the phone field.
            List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
            if (accounts != null && accounts.size() > 0) {
                KeyboardUtils.hideKeyboard(v.getWindowToken(), getContext());
                new AccountDropdown(getActivityContext(), phoneEdit.getWidth(), accounts, new AccountDropdown.OnItemSelectListener() {
                    @Override public void onItemSelected(@Nullable AccountStore.Account account) {
                        if (null == account) {
                            return;
                        }
                        phoneEdit.setText(account.getUserName());
                    }
                }).showAsDropDown(phoneEdit);
            }
        });

        // Prefills the first stored phone and moves focus to the code field.
        List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
        if (accounts != null && accounts.size() > 0) {
            AccountStore.Account lastAccount = accounts.get(0);
            phoneEdit.setText(lastAccount.getUserName());
            codeEdit.requestFocus();
        }
    }

    @Override public void onKeyboardChanged(boolean visible, int height) {
        super.onKeyboardChanged(visible, height);
        if (ResourceUtils.isPortrait(getContext())) {
            return;
        }
        final ScrollView scrollView = findViewById(ResourceUtils.getViewId(AppContext.application, "scrollViewRoot"));
        final int scrollY = visible ? ResourceUtils.dpToPx(AppContext.application, 48) : 0;
        KwLog.logDebug("BaseDialog", "onKeyboardChange: scrollToFirstEditText " + scrollY);
        scrollView.postDelayed(new Runnable() {
            @Override public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        }, 100);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * Id from the last successful SMS send; zero means none yet.
     */
    private int smsId;

    @Override public void dismiss() {
        super.dismiss();
        // Removing every pending message stops the countdown, so no later tick touches the closed
        // dialog.
        if (null != countdownHandler) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    private static final int MSG_COUNTDOWN = 1;

    /**
     * Drives the get-code countdown. Each message carries the count from before the tick, and
     * handling it shows one less.
     */
    public static final class CountdownHandler extends Handler {
        private WeakReference<PasswordDialog> dialogRef;

        private CountdownHandler(PasswordDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    // Worked trace: obj 60 shows 59s and schedules 59 a second later, and so on
                    // until obj 1 shows 0s and schedules 0. obj 0 gives -1, which restores the
                    // get-code text and re-enables the link, 60 seconds after the first tick.
                    int second = (int) msg.obj - 1;
                    // If the dialog has been collected, nothing is updated or rescheduled, so the
                    // chain ends there.
                    PasswordDialog dialog = dialogRef.get();
                    if (null != dialog) {
                        String text;
                        boolean enabled;
                        if (second >= 0) {
                            text = ResourceUtils.getString(AppContext.application, "kw_rest") + second + "s";
                            sendMessageDelayed(obtainMessage(MSG_COUNTDOWN, second), 1000);
                            enabled = false;
                        } else {
                            text = ResourceUtils.getString(AppContext.application, "kw_get_code");
                            enabled = true;
                        }
                        dialog.getCodeView.setText(text);
                        dialog.getCodeView.setEnabled(enabled);
                    }
                    break;
            }
        }
    }

    /**
     * Optional; while null, nobody is told about a successful change.
     */
    private OnPasswordChangedListener passwordListener;

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.passwordListener = listener;
    }

    /**
     * 修改密码结果监听
     */
    public interface OnPasswordChangedListener {

        /**
         * 密码修改成功
         *
         * @param phone 手机号
         */
        void onPasswordChanged(@Nullable String phone);
    }
}
