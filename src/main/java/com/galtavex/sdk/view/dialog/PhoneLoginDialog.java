/*
 * Drives phone-number login. The user requests an SMS code, a 60-second countdown disables the
 * request button, and submit sends the phone, the code and the returned SMS id to the login API.
 * Two fields tie these steps together: smsCodeId is set only by a successful code request and
 * gates submission, and countdownHandler is created in initView and cleared in dismiss. Saved
 * phone accounts prefill the phone field and feed a dropdown. Other buttons switch to name login
 * or fast registration. Back press reports cancellation to the login listener, then closes the
 * hosting activity.
 */
package com.galtavex.sdk.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.SmsCodeResponse;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.SdkConstants;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.Validators;
import com.galtavex.sdk.view.AccountDropdown;
import com.galtavex.sdk.view.AccountSelectorActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public final class PhoneLoginDialog extends BaseDialog {
    EditText phoneEdit;
    private TextView getCodeView, codeView;
    /**
     * Stays zero until a code request succeeds; submit treats any value of 0 or less as "no code
     * requested yet".
     */
    private int smsCodeId;
    private CountdownHandler countdownHandler;

    public PhoneLoginDialog(Context context) {
        super(context);
    }

    /**
     * Dismisses the dialog and, when the context it was built with is an Activity, finishes that
     * activity too, so both close together.
     */
    private void closeDialog() {
        this.dismiss();
        if (getActivityContext() instanceof Activity) {
            ((Activity) getActivityContext()).finish();
        }
    }

    @Override
    public void onKeyboardChanged(boolean isVisible, int softKeyboardHeight) {
        super.onKeyboardChanged(isVisible, softKeyboardHeight);

        // Applies only in landscape. When the keyboard opens, the root ScrollView is scrolled 48dp
        // down; when it closes, it is scrolled back to 0. The scroll is posted 100 ms later rather
        // than run at once.
        if (!ResourceUtils.isPortrait(getContext())) {
            final ScrollView scrollView = findViewById(ResourceUtils.getViewId(AppContext.application, "scrollViewRoot"));
            final int offset = isVisible ? ResourceUtils.dpToPx(AppContext.application, 48) : 0;
            KwLog.logDebug("BaseDialog", "onKeyboardChange: scrollToFirstEditText " + offset);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, offset);
                }
            }, 100);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes queued countdown ticks so no further label updates or rescheduling happen after
        // the dialog closes.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_phone_login_dialog");
    }

    @Override
    protected void initView() {
        // Must exist before any listener can fire, because the code-request callback sends the
        // first countdown message to it.
        countdownHandler = new CountdownHandler(this);
        getCodeView = findViewByName("tvGetCode");
        codeView = findViewByName("edCode");
        phoneEdit = findViewByName("edPhone");
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneEdit.getText().toString().trim();
                // Checks the format locally first; an invalid number only shows a toast and sends
                // no request.
                if (Validators.isPhoneNumber(phone)) {
                    api().sendSms(phone, SdkConstants.registerPage)
                            .enqueue(PhoneLoginDialog.this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                                @Override
                                public void onSuccess(Object data) {
                                    SmsCodeResponse codeResponse = (SmsCodeResponse) data;
                                    super.onSuccess(codeResponse);
                                    // Keeps the returned id, because phoneLogin later needs it
                                    // together with the typed code.
                                    smsCodeId = codeResponse.getSmsId();
                                    // When SdkConfig reports the current app key as valid, the
                                    // code from the response is written straight into the code
                                    // field.
                                    if (SdkConfig.isCurrentAppKeyValid()) {
                                        ((EditText) findViewByName("edCode")).setText(codeResponse.getSmsCode() + "");
                                    }
                                    // Starts the countdown at 60. The handler decrements before
                                    // displaying, so the first label shown reads 59s.
                                    countdownHandler.obtainMessage(1, 60).sendToTarget();
                                }
                            });
                } else {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                }
            }
        });

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneEdit.getText().toString().trim();
                final String code = codeView.getText().toString().trim();
                // Checks run in a fixed order: phone format, then six-digit code, then whether a
                // code was requested. The first failure shows its toast and returns, so no request
                // is sent.
                if (!Validators.isPhoneNumber(phone)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                    return;
                }
                if (!Validators.isSixDigitCode(code)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_code_format_error"));
                    return;
                }
                boolean haveSendCode = smsCodeId > 0;
                if (!haveSendCode) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_please_get_code"));
                    return;
                }
                api().phoneLogin(phone, code, smsCodeId).enqueue(PhoneLoginDialog.this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                    @Override
                    public void onSuccess(Object data) {
                        LoginUserInfo loginUserInfo = (LoginUserInfo) data;
                        super.onSuccess(loginUserInfo);
                        // dismiss also clears pending countdown ticks. closeDialog then dismisses
                        // again and finishes the host activity, before the account is saved and
                        // the selector is started.
                        PhoneLoginDialog.this.dismiss();
                        PhoneLoginDialog.this.closeDialog();
                        // Saves the typed phone number as an account tagged with the current
                        // platform id.
                        AccountStore.getInstance().saveAccount(AccountStore.Account.createAccount(phone, SdkConfig.getPlatformId()));
                        AccountSelectorActivity.start(PhoneLoginDialog.this.getActivityContext(), loginUserInfo, false);
                    }
                });
            }
        });

        findViewByName("ivAccountSelector").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
                // A null or empty account list makes the arrow do nothing.
                if (accounts != null && accounts.size() > 0) {
                    KeyboardUtils.hideKeyboard(v.getWindowToken(), getContext());
                    // The dropdown takes the phone field's width and opens beneath it. Picking an
                    // account fills the phone field and moves focus to the code field.
                    AccountDropdown accountDropdown = new AccountDropdown(getActivityContext(), phoneEdit.getWidth(), accounts, new AccountDropdown.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(AccountStore.Account account) {
                            phoneEdit.setText(account.getUserName());
                            codeView.requestFocus();
                        }

                        @Override
                        public void onAccountRemove(AccountStore.Account account) {
                            // After an account is removed, the arrow icon is reset to the dark
                            // down-arrow drawable.
                            findViewByName("ivAccountSelector").setBackgroundResource(ResourceUtils.getDrawableId(AppContext.application, "ic_bottom_arrow_dark"));
                        }
                    });
                    accountDropdown.showAsDropDown(phoneEdit);
                }
            }
        });

        findViewByName("tvNameLogin").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this dialog before opening LoginDialog on the same activity context,
                // so only the new dialog remains visible.
                dismiss();
                new LoginDialog(getActivityContext()).show();
            }
        });

        findViewByName("tvFastRegister").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast registration needs no input. On success this dialog closes and
                // RegisterSuccessDialog shows the returned user info.
                api().fastRegister().enqueue(PhoneLoginDialog.this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                    @Override
                    public void onSuccess(Object data) {
                        LoginUserInfo loginUserInfo = (LoginUserInfo) data;
                        super.onSuccess(loginUserInfo);
                        PhoneLoginDialog.this.dismiss();
                        new RegisterSuccessDialog(PhoneLoginDialog.this.getActivityContext(), loginUserInfo).show();
                    }
                });
            }
        });

        // Prefills the phone field from the first stored phone account (index 0) and focuses the
        // code field. With no accounts, the field is left empty.
        final List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
        if (accounts != null && accounts.size() > 0) {
            final AccountStore.Account last = accounts.get(0);
            phoneEdit.setText(last.getUserName());
            codeView.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // The listener receives onFail with the cancel text and is then set to null, so later
        // lookups through SdkConfig find no listener.
        if (SdkConfig.getLoginListener() != null) {
            SdkConfig.getLoginListener().onFail(ResourceUtils.getString(getContext(), "kw_login_cancel"));
        }
        SdkConfig.setLoginListener(null);
        closeDialog();
    }

    public static final class CountdownHandler extends Handler {
        /**
         * Holds the dialog weakly so queued ticks do not keep it alive. A tick that finds it gone
         * updates nothing and schedules no further tick.
         */
        private WeakReference<PhoneLoginDialog> dialogRef;

        private CountdownHandler(PhoneLoginDialog phoneLoginDialog) {
            this.dialogRef = new WeakReference<>(phoneLoginDialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Worked trace: obj 60 becomes 59, the label shows 59s, and 59 is sent back
                    // one second later. This repeats down to obj 0, which becomes -1; the label
                    // then resets and the button is re-enabled, so the button stays locked for
                    // about 60 seconds.
                    int restSeconds = (int) msg.obj;
                    restSeconds--;
                    final PhoneLoginDialog dialog = dialogRef.get();
                    if (dialog != null) {
                        String countdownTime;
                        boolean enabled = true;
                        // While restSeconds is 0 or more, show the remaining seconds, schedule the
                        // next tick and keep the button disabled. At -1 restore the label and
                        // re-enable.
                        if (restSeconds >= 0) {
                            countdownTime = ResourceUtils.getString(AppContext.application, "kw_rest") + restSeconds + "s";
                            sendMessageDelayed(obtainMessage(1, restSeconds), 1000);
                            enabled = false;
                        } else {
                            countdownTime = ResourceUtils.getString(AppContext.application, "kw_get_code");
                        }
                        dialog.getCodeView.setText(countdownTime);
                        dialog.getCodeView.setEnabled(enabled);
                    }
                    break;
            }
        }
    }
}
