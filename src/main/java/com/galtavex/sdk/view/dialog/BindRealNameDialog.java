/*
 * Shows a dialog that submits a real name and an ID card number for the signed-in user. Submit
 * trims both fields, checks the name length and the ID format locally, and only then calls
 * bindRealName. On success it stores the name on the cached user, sends the local user-update
 * broadcast and closes.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;

import java.util.regex.Pattern;

public final class BindRealNameDialog extends BaseDialog {
    private EditText realNameEdit;
    private EditText idCardEdit;

    public BindRealNameDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_bind_realname_dialog");
    }

    @Override protected void initView() {
        // The back icon only closes the dialog; nothing typed is kept.
        findViewByName("iVBack").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        realNameEdit = findViewByName("edRealname");
        idCardEdit = findViewByName("edIDCard");

        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String realName = realNameEdit.getText().toString().trim();
                String idCardNo = idCardEdit.getText().toString().trim();

                // 校验

                boolean isRealNameLegal = !TextUtils.isEmpty(realName) && realName.length() > 0
                        && realName.length() <= 10;
                // After trimming, the name must hold 1 to 10 characters. An 11-character name is
                // rejected with kw_name_format_error.
                if (!isRealNameLegal) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_name_format_error"));
                    return;
                }

                // Accepts either 18 characters (17 digits plus a last digit or X/x) or exactly 15
                // digits. For example, 17 digits followed by x matches, while 16 digits matches
                // neither branch.
                final Pattern idPattern = Pattern.compile("(^\\d{17}[\\dXx]$)|(^\\d{15}$)");
                boolean isIdCardNoLegal = !TextUtils.isEmpty(idCardNo) && idPattern.matcher(idCardNo).matches();
                if (!isIdCardNoLegal) {
                    ToastUtils.showToast(
                            ResourceUtils.getString(getContext(), "kw_idcard_format_error"));
                    return;
                }

                // realName is final, so the callback stores exactly the checked, trimmed value.
                api().bindRealName(realName, idCardNo).enqueue(BindRealNameDialog.this.getClass().getName(),
                        new LoadStatusCallback<Object>(getDialogStatus()) {
                            @Override public void onSuccess(Object res) {
                                super.onSuccess(res);
                                ToastUtils.showToast(ResourceUtils.getString(BindRealNameDialog.this.getContext(),
                                        "kw_real_name_verify_success"));

                                // Updates the cached user and passes it to UserStore before
                                // broadcasting, so receivers that refresh read the new real name.
                                LoginUserInfo u = UserStore.getUser();
                                u.setRealName(realName);
                                UserStore.selectDefaultServer(u);
                                // 广播刷新信息
                                LocalBroadcastManager.getInstance(BindRealNameDialog.this.getContext())
                                        .sendBroadcast(new Intent(
                                                "com.kwsdk.broadcast.update.user"));
                                BindRealNameDialog.this.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Landscape only: scrolls the root ScrollView 48dp down while the keyboard shows and back to 0
     * when it hides, applied after 100 ms.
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
     * After the base handling, back closes the dialog through dismiss.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
