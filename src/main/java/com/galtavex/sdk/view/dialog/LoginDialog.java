/*
 * Username-and-password login dialog. Submit checks the name and password and signs in; on success
 * it opens the account selector for the returned user, saves the account and finishes the host
 * Activity. The selector icon and the startup prefill each put a stored account's name and sign
 * into the form. The savedPassword field is shared between those paths and the password watcher,
 * which drops the stored sign as soon as the user edits the masked field. Back, like the title
 * bar, switches to the phone login dialog.
 */
package com.galtavex.sdk.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ScrollView;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.Validators;
import com.galtavex.sdk.view.AccountDropdown;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.widget.ClearAbleEditText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户名登录框
 */
@SuppressWarnings("unchecked")
public final class LoginDialog extends BaseDialog {

    public LoginDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_name_login_dialog");
    }

    /**
     * The password field uses clear type 1 while it holds typed text and clear type 2 while it
     * shows the mask for a stored sign.
     */
    ClearAbleEditText passwordEdit;
    ClearAbleEditText userNameEdit;

    @Override protected void initView() {
        passwordEdit = findViewByName("edPassword");
        passwordEdit.setClearType(1);
        userNameEdit = findViewByName("edUserName");
        findViewByName("titleLayout").setOnClickListener(v -> openPhoneLogin());

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both inputs are trimmed, so leading or trailing spaces never reach validation or
                // the hash.
                String userName = userNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                boolean isCorrect = false;
                // The name must be 6 to 20 characters, all ASCII letters or digits. For example,
                // "abc12" fails on length and "player_01" fails on the underscore.
                if (!userName.isEmpty() && userName.length() >= 6 && userName.length() <= 20) {
                    String lettersNumbers = "^[A-Za-z0-9]+";
                    Pattern pattern = Pattern.compile(lettersNumbers);
                    Matcher matcher = pattern.matcher(userName);
                    isCorrect = matcher.matches();
                }
                if (!isCorrect) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_username_format_error"));
                    return;
                }

                // Typed passwords go through Validators.isValidPassword. A stored sign skips that
                // check because the field then only holds the mask text.
                if (null == savedPassword && !Validators.isValidPassword(password)) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_user_password_format_error"));
                    return;
                }
                // The server gets a sign, never the typed text: either the stored sign of the
                // chosen account or sha1Base64 of the input. The same value is saved with the
                // account on success so it can be reused later.
                final String userSign = savedPassword != null ? savedPassword : CryptoUtil.sha1Base64(password);
                // Requests are enqueued under this class's name, the same tag the fast-register
                // call uses.
                api().userNameLogin(userName, userSign).enqueue(LoginDialog.this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                    @Override public void onSuccess(Object model) {
                        LoginUserInfo user = (LoginUserInfo) model;
                        super.onSuccess(user);
                        dismiss();

                        // After closing, the selector activity starts for the returned user, the
                        // name and sign are stored as a signed account, and the host is finished.
                        // getActivityContext() must be an Activity here or the cast throws.
                        AccountSelectorActivity.start(getActivityContext(), user, false);
                        AccountStore.getInstance().saveAccount(
                                AccountStore.Account.createSignedAccount(userName, userSign, SdkConfig.getPlatformId()));
                        ((Activity) getActivityContext()).finish();
                    }
                });
            }
        });

        // Only signed accounts are listed, and with none stored the tap does nothing. The keyboard
        // is hidden first, then a dropdown as wide as the name field opens below it.
        findViewByName("ivAccountSelector").setOnClickListener(v -> {
            List<AccountStore.Account> accounts = AccountStore.getInstance().getSignedAccounts();
            if (accounts != null && accounts.size() > 0) {
                KeyboardUtils.hideKeyboard(v.getWindowToken(), getContext());
                new AccountDropdown(getActivityContext(), userNameEdit.getWidth(), accounts, new AccountDropdown.OnItemSelectListener() {
                    @Override public void onItemSelected(@Nullable AccountStore.Account account) {
                        if (null == account) {
                            return;
                        }
                        userNameEdit.setText(String.valueOf(account.getUserName()));
                        // savedPassword is cleared before the mask is written so the password
                        // watcher does not treat this write as a user edit and wipe it. The new
                        // sign is set only afterwards.
                        savedPassword = null;
                        passwordEdit.setClearType(2);
                        passwordEdit.setText("******");
                        savedPassword = account.getUserSign();
                    }
                }).showAsDropDown(userNameEdit);
            }
        });

        findViewByName("tvForgetPwd").setOnClickListener(view -> {
            dismiss();
            new ForgetPasswordDialog(getActivityContext()).show();
        });

        // Fast registration needs no input. A server error and a transport failure both end in the
        // same failure toast after the base callback runs.
        findViewByName("tvFastRegister").setOnClickListener(v -> {
            api().fastRegister().enqueue(LoginDialog.this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
                @Override protected void onError(ResponseEnvelope response) {
                    super.onError(response);
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_fast_register_fail"));
                }

                @Override public void onFailure(KwRequestException exception) {
                    super.onFailure(exception);
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_fast_register_fail"));
                }

                @Override public void onSuccess(Object model) {
                    LoginUserInfo user = (LoginUserInfo) model;
                    super.onSuccess(user);
                    // On success the generated account is shown in RegisterSuccessDialog, then
                    // this dialog closes.
                    RegisterSuccessDialog registerSuccessDialog = new RegisterSuccessDialog(getActivityContext(), user);
                    registerSuccessDialog.show();
                    dismiss();
                }
            });
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                // editing drops the saved password
                if (null != savedPassword) {
                    // Any change while a stored sign is in place empties the whole field, so the
                    // mask cannot be partly edited and the next submit validates and hashes fresh
                    // input. The sign is dropped after clearing.
                    s.clear();
                    passwordEdit.setClearType(1);
                    savedPassword = null;
                }
            }
        });

        // Prefill takes the first signed account and follows the same order as the dropdown: the
        // mask is written while savedPassword is still null, then the sign is set, so the watcher
        // registered above leaves it alone.
        List<AccountStore.Account> accounts = AccountStore.getInstance().getSignedAccounts();
        if (accounts != null && accounts.size() > 0) {
            AccountStore.Account account = accounts.get(0);
            //set the first account
            userNameEdit.setText(String.valueOf(account.getUserName()));
            passwordEdit.setClearType(2);
            passwordEdit.setText("******");
            savedPassword = account.getUserSign();
        }
    }

    private void openPhoneLogin() {
        dismiss();
        new PhoneLoginDialog(getActivityContext()).show();
    }

    /**
     * Only in landscape, the root ScrollView scrolls 48 dp down while the keyboard is up and back
     * to the top when it hides. The scroll is posted to run 100 ms later.
     */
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

    /**
     * Holds the sign of the account picked from the store. Non-null means the password field shows
     * only the mask and submit sends this value as is.
     */
    String savedPassword;

    /**
     * Back does not simply close: it also runs openPhoneLogin, which dismisses this dialog and
     * shows PhoneLoginDialog.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        openPhoneLogin();
    }

    @Override public void dismiss() {
        super.dismiss();
    }

}
