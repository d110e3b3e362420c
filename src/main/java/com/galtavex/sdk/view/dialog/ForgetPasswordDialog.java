/*
 * Shows a dialog that resets a password by phone and SMS code, then returns to the login dialog.
 * Getting a code checks the phone, requests an SMS for the reset page, stores the smsId and starts
 * a 60-second countdown run by ForgetPasswordHandler. Submit checks phone, code, smsId and
 * password in that order, hashes the password with CryptoUtil.sha1Base64 and sends it to
 * forgetPwd. On success it closes, saves the returned user name with that hash and saves the phone
 * as accounts, then opens LoginDialog. dismiss clears the handler queue, ending any countdown.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginResult;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.SmsCodeResponse;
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

public final class ForgetPasswordDialog extends BaseDialog {

    /**
     * Bound to the looper of the thread that runs initView; drives the resend countdown on
     * getCodeView.
     */
    private ForgetPasswordHandler handler;
    private TextView              getCodeView;
    private TextView              codeView;
    /**
     * 0 until a send succeeds; submit requires it to be positive.
     */
    private int                   smsId;
    EditText         phoneEdit;
    private ClearAbleEditText passwordEdit;

    public ForgetPasswordDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_forget_pwd_dialog");
    }

    @Override protected void initView() {
        handler = new ForgetPasswordHandler(this);
        getCodeView = findViewByName("tvGetCode");
        codeView = findViewByName("edCode");
        phoneEdit = findViewByName("edPhone");
        passwordEdit = findViewByName("edPassword");
        passwordEdit.setClearType(1);

        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String phone = phoneEdit.getText().toString().trim();

                // An invalid number only shows the format toast; no request is made and the
                // countdown does not start.
                if (Validators.isPhoneNumber(phone)) {
                    api().sendSms(phone, SdkConstants.resetPwdPage).enqueue(ForgetPasswordDialog.this.getClass().getName(),
                            new LoadStatusCallback<SmsCodeResponse>(getDialogStatus()) {
                                @Override public void onSuccess(SmsCodeResponse smsObject) {
                                    super.onSuccess(smsObject);
                                    // Remembered so that forgetPwd can send it together with the
                                    // typed code.
                                    smsId = smsObject.getSmsId();

                                    // When SdkConfig.isCurrentAppKeyValid() returns true, the code
                                    // from the response is filled into the code field.
                                    if (SdkConfig.isCurrentAppKeyValid()) {
                                        ((EditText) (findViewByName("edCode"))).setText(
                                                smsObject.getSmsCode() + "");
                                    }

                                    // Starts the countdown with 60 as the seconds value; the
                                    // handler decrements before showing, so 59 appears first.
                                    handler.obtainMessage(1, 60).sendToTarget();// 60s 验证码倒计时
                                }
                            });
                } else {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                }
            }
        });

        // Tapping the title closes this dialog and opens the login dialog in its place.
        findViewByName("titleLayout").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
                new LoginDialog(getActivityContext()).show();
            }
        });

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String phone = ForgetPasswordDialog.this.phoneEdit.getText().toString().trim();
                final String code = ForgetPasswordDialog.this.codeView.getText().toString().trim();
                // The password is trimmed too, so leading or trailing spaces are neither checked
                // nor hashed.
                final String password = ForgetPasswordDialog.this.passwordEdit.getText().toString().trim();

                // The first failed check shows its toast and stops, and the later checks are
                // skipped.
                if (!Validators.isPhoneNumber(phone)) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                    return;
                }
                if (!Validators.isSixDigitCode(code)) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_code_format_error"));
                    return;
                }
                // Rejects a code typed before any SMS request succeeded.
                boolean isSmsIdLegal = smsId > 0;
                if (!isSmsIdLegal) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_please_get_code"));
                    return;
                }

                if (!Validators.isValidPassword(password)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(),
                            "kw_password_format_error"));
                    return;
                }

                // Hashed once here and used both in the request and in the saved signed account,
                // so the stored credential is the same one the server received.
                final String hashedPwd = CryptoUtil.sha1Base64(password);

                api().forgetPwd(phone, code, smsId, hashedPwd).enqueue(ForgetPasswordDialog.this.getClass().getName(),
                        new LoadStatusCallback<LoginResult>(getDialogStatus()) {
                            @Override public void onSuccess(LoginResult r) {
                                super.onSuccess(r);
                                // Closes first, then records the accounts, then opens the login
                                // dialog.
                                ForgetPasswordDialog.this.dismiss();

                                // The password hash is saved only with a non-empty user name from
                                // the result. The phone is saved on its own either way.
                                if (!TextUtils.isEmpty(r.getUserName())) {// 账号不为空
                                    // 保存用户名
                                    AccountStore.getInstance().saveAccount(
                                            AccountStore.Account.createSignedAccount(r.getUserName(),
                                                    hashedPwd, SdkConfig.getPlatformId()));
                                }

                                AccountStore.getInstance().saveAccount(
                                        AccountStore.Account.createAccount(phone,
                                                SdkConfig.getPlatformId()));

                                // 进入登陆界面
                                new LoginDialog(ForgetPasswordDialog.this.getActivityContext()).show();
                            }
                        });
            }
        });

        // Lists stored phone accounts under the phone field, and choosing one fills the field with
        // its user name. A null or empty list leaves the click with no effect.
        findViewByName("ivAccountSelector").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AccountStore.Account> accounts =
                        AccountStore.getInstance().getPhoneAccounts();
                if (accounts == null || accounts.size() <= 0) {
                    return;
                }

                KeyboardUtils.hideKeyboard(v.getWindowToken(), getContext());
                AccountDropdown dropdown = new AccountDropdown(getActivityContext(),
                        phoneEdit.getWidth(), accounts, new AccountDropdown.OnItemSelectListener() {
                    @Override public void onItemSelected(AccountStore.Account account) {
                        phoneEdit.setText(account.getUserName());
                    }
                });
                dropdown.showAsDropDown(phoneEdit);
            }
        });

        // 初始化输入数据, 默认选取第一个
        List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
        // Without stored phone accounts the fields stay empty. This return is the last step, so no
        // listener setup is skipped.
        if (accounts == null || accounts.size() <= 0) {
            return;
        }
        // Prefills the first stored phone account and moves focus to the code field.
        AccountStore.Account account = accounts.get(0);
        phoneEdit.setText(account.getUserName());
        codeView.requestFocus();
    }

    /**
     * Landscape only: scrolls the root ScrollView 48dp down while the keyboard is up and back to 0
     * when it hides, posted to run 100 ms later.
     */
    @Override public void onKeyboardChanged(boolean isVisible, int height) {
        super.onKeyboardChanged(isVisible, height);
        if (ResourceUtils.isPortrait(getContext())) {
            return;
        }
        final ScrollView scrollView = findViewById(
                ResourceUtils.getViewId(AppContext.application, "scrollViewRoot"));
        final int scrollY = isVisible ? ResourceUtils.dpToPx(AppContext.application, 48.0f) : 0;
        KwLog.logDebug("BaseDialog", "onKeyboardChange: scrollToFirstEditText " + scrollY);
        scrollView.postDelayed(new Runnable() {
            @Override public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        }, 100);
    }

    /**
     * Also removes all pending handler messages, which stops a running countdown.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each what-1 message carries the seconds left. A tick decrements the value, shows kw_rest
     * plus that value and reposts after 1 s while it is 0 or more. For example, obj 1 shows 0s and
     * reposts 0, while obj 0 becomes -1, which restores kw_get_code and re-enables the button. The
     * dialog is held weakly.
     */
    public static final class ForgetPasswordHandler extends Handler {
        private WeakReference<ForgetPasswordDialog> dialogRef;

        private ForgetPasswordHandler(ForgetPasswordDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    int restSeconds = (Integer) msg.obj;
                    restSeconds--;// 减一秒

                    String text;
                    boolean enable;
                    ForgetPasswordDialog dialog = dialogRef.get();
                    // If the dialog has been collected, the tick stops without reposting, ending
                    // the chain.
                    if (dialog == null) {
                        return;
                    }
                    if (restSeconds >= 0) {
                        text = ResourceUtils.getString(AppContext.application, "kw_rest")
                                + restSeconds
                                + "s";

                        enable = false;
                        sendMessageDelayed(obtainMessage(1, restSeconds), 1000);
                    } else {
                        text = ResourceUtils.getString(AppContext.application, "kw_get_code");
                        enable = true;
                    }
                    dialog.getCodeView.setText(text);
                    dialog.getCodeView.setEnabled(enable);
                    break;
                default:
                    break;
            }
        }
    }
}
