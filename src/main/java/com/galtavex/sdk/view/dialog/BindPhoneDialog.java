/*
 * Shows a dialog that binds a phone number to the signed-in user through an SMS code. The get-code
 * button checks the phone, requests an SMS, stores the returned smsId and starts a 60-second
 * countdown, which BindPhoneHandler drives one message per second. Submit needs a valid phone, a
 * six-digit code and that stored smsId before it calls bindPhone. On success the cached user gets
 * the new phone, a local broadcast tells listeners to refresh user info, and the phone is saved to
 * AccountStore. dismiss clears the handler's queue, which ends any running countdown.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.SdkConstants;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.Validators;
import com.galtavex.sdk.view.AccountDropdown;

import java.lang.ref.WeakReference;
import java.util.List;

public final class BindPhoneDialog extends BaseDialog {

    private TextView getCodeView;
    EditText       phoneEdit;
    private TextView codeEdit;
    /**
     * Id of the last SMS sent. It stays 0 until a send succeeds, and submit refuses to go on while
     * it is not positive. Each later successful send overwrites it.
     */
    private int smsId;

    public BindPhoneDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_bind_phone_dialog");
    }

    /**
     * Created in initView, so it is bound to the looper of the thread that builds the dialog. It
     * posts the countdown ticks that update getCodeView.
     */
    private BindPhoneHandler handler;

    @Override protected void initView() {
        handler = new BindPhoneHandler(this);

        findViewByName("iVBack").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        getCodeView = findViewByName("tvGetCode");
        codeEdit = findViewByName("edCode");
        phoneEdit = findViewByName("edPhone");
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneEdit.getText().toString().trim();

                // An invalid number sends no request, does not start the countdown and only shows
                // the format toast.
                if (Validators.isPhoneNumber(phone)) {
                    api().sendSms(phone, SdkConstants.bindPhonePage).enqueue(BindPhoneDialog.this.getClass().getName(),
                            new LoadStatusCallback<SmsCodeResponse>(getDialogStatus()) {
                                @Override public void onSuccess(SmsCodeResponse smsObject) {
                                    super.onSuccess(smsObject);
                                    // Kept so the later bindPhone call can pair the typed code
                                    // with this SMS.
                                    smsId = smsObject.getSmsId();
                                    // Only when SdkConfig.isCurrentAppKeyValid() returns true is
                                    // the code from the response written straight into the code
                                    // field.
                                    if (SdkConfig.isCurrentAppKeyValid()) {
                                        ((EditText) (findViewByName("edCode"))).setText(
                                                smsObject.getSmsCode() + "");
                                    }

                                    // 60s 验证码倒计时
                                    handler.obtainMessage(1, 60).sendToTarget();
                                }
                            });
                } else {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_phone_format_error"));
                }
            }
        });

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String phone = phoneEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();

                // Checks run in the order phone, code, smsId. The first failure shows its toast
                // and returns without a request.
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

                // A code typed before any SMS request succeeded is rejected here, because smsId is
                // still 0.
                boolean isSmsIdLegal = smsId > 0;
                if (!isSmsIdLegal) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_please_get_code"));
                    return;
                }

                // The callback captures the final phone, so the value stored on success is the one
                // checked here, even if the field changes while the request runs.
                api().bindPhone(phone, code, smsId).enqueue(BindPhoneDialog.this.getClass().getName(),
                        new LoadStatusCallback<Object>(getDialogStatus()) {
                            @Override public void onSuccess(Object res) {
                                super.onSuccess(res);
                                ToastUtils.showToast(ResourceUtils.getString(BindPhoneDialog.this.getContext(),
                                        "kw_bind_phone_success"));
                                // Copies the new phone into the cached user and hands it back to
                                // UserStore before the broadcast, so listeners that refresh read
                                // the updated user.
                                LoginUserInfo u = UserStore.getUser();
                                u.setPhone(phone);
                                UserStore.selectDefaultServer(u);
                                // 广播刷新信息
                                LocalBroadcastManager.getInstance(BindPhoneDialog.this.getContext())
                                        .sendBroadcast(new Intent(
                                                "com.kwsdk.broadcast.update.user"));
                                // Dismisses before the account is saved. The saved account is the
                                // phone under the current platform id.
                                BindPhoneDialog.this.dismiss();

                                // 保存用户名
                                AccountStore.getInstance().saveAccount(
                                        AccountStore.Account.createAccount(phone,
                                                SdkConfig.getPlatformId()));
                            }
                        });
            }
        });

        findViewByName("ivAccountSelector").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AccountStore.Account> accounts =
                        AccountStore.getInstance().getPhoneAccounts();
                // With no stored phone accounts the click does nothing, not even hiding the
                // keyboard.
                if (accounts == null || accounts.size() <= 0) {
                    return;
                }

                KeyboardUtils.hideKeyboard(v.getWindowToken(), getContext());
                // The dropdown is as wide as the phone field and is anchored under it. Picking an
                // entry puts its user name into the phone field.
                AccountDropdown dropdown = new AccountDropdown(getActivityContext(),
                        phoneEdit.getWidth(), accounts, new AccountDropdown.OnItemSelectListener() {
                    @Override public void onItemSelected(AccountStore.Account account) {
                        phoneEdit.setText(account.getUserName());
                    }
                });
                dropdown.showAsDropDown(phoneEdit);
            }
        });
    }

    /**
     * In landscape only, scrolls the root ScrollView down 48dp when the keyboard appears and back
     * to the top when it hides. The scroll is posted to the view to run 100 ms later rather than
     * at once.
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
     * Besides closing, removes every pending message, so a countdown in progress stops and no
     * later tick touches the button.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Back also goes through dismiss, so the handler queue is cleared.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * Counts down on the resend button. Each message with what 1 carries the seconds left in obj.
     * The handler holds the dialog only weakly, so once the dialog is collected the chain ends.
     */
    public static final class BindPhoneHandler extends Handler {
        private WeakReference<BindPhoneDialog> dialogRef;

        private BindPhoneHandler(BindPhoneDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Trace: the first message carries 60, so the button shows kw_rest followed by
                    // 59s at once and is disabled. Each tick reposts the decremented value one
                    // second later, showing 0s about 59 s in. The tick carrying 0 becomes -1,
                    // which restores kw_get_code and re-enables the button.
                    int restSeconds = (Integer) msg.obj;
                    restSeconds--;// 减一秒

                    String text;
                    boolean enable;
                    BindPhoneDialog dialog = dialogRef.get();
                    // If the dialog is already collected, the tick is dropped without reposting.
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
