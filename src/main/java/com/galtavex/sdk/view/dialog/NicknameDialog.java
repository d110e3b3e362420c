/*
 * Dialog for changing the nickname. Submit trims the input, checks one special value that forces
 * logging on, validates the length, then sends an update carrying only the nickname. On success it
 * patches the cached user in UserStore, sends a user-update local broadcast and closes.
 */
package com.galtavex.sdk.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galtavex.sdk.base.BaseDialog;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;

/**
 * 修改昵称
 */
@SuppressWarnings("unchecked")
public final class NicknameDialog extends BaseDialog {

    public NicknameDialog(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_modify_nickname_dialog");
    }

    private EditText editNickname;

    @Override protected void initView() {
        findViewByName("iVBack").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });

        editNickname = findViewByName("edNickname");
        findViewByName("btnSubmit").setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                final Editable editable = editNickname.getText();
                // Nothing happens if the field returns a null Editable.
                if (null == editable) {
                    return;
                }
                String nickname = editable.toString().trim();
                //公共日志开关
                String hex = CryptoUtil.toHex(nickname.getBytes());
                if ("68747470733a2f2f7777772e6b75616e6777616e2e636f6d2f6f70656e2d616e64726f69646c6f672d636f6d6d6f6e".equals(hex)) {
                    KwLog.enableForceLog();
                    KwLog.logDebug("BaseDialog", "公共日志开启");
                    dismiss();
                    return;
                }

                // The allowed length is 3 to 8 characters after trimming: "ab" is rejected and
                // "Nick" is accepted.
                boolean isValid = (!TextUtils.isEmpty(nickname) && nickname.length() >= 3 && nickname.length() <= 8);
                if (!isValid) {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_nickname_format_error"));
                    return;
                }
                // The request object is newly built, so the nickname is the only field set on it.
                LoginUserInfo loginUserInfo = new LoginUserInfo();
                loginUserInfo.setNickname(nickname);
                api().updateUserInfo(loginUserInfo).enqueue(NicknameDialog.this.getClass().getName(), new LoadStatusCallback<Object>(getDialogStatus()) {
                    @Override public void onSuccess(Object model) {
                        super.onSuccess(model);
                        //成功
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_modify_nickname_success"));
                        // The cached user is changed only after the server accepts. It is then
                        // passed to UserStore.selectDefaultServer, and the change goes out as the
                        // com.kwsdk.broadcast.update.user local broadcast.
                        LoginUserInfo user = UserStore.getUser();
                        user.setNickname(nickname);
                        UserStore.selectDefaultServer(user);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.kwsdk.broadcast.update.user"));
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * This is the same landscape-only 48 dp scroll of scrollViewRoot as in the login and password
     * dialogs, and portrait returns early.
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

    @Override public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
