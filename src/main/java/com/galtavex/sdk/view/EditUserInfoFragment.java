/*
 * Shows the user's nickname and phone and opens one dialog for each editable row. The fields are
 * read from UserStore once the view is built and again on each local broadcast of the user-update
 * action. The receiver registered in onViewCreated is unregistered in onDestroyView, so it lives
 * only as long as the views it writes to.
 */
package com.galtavex.sdk.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.view.dialog.BindPhoneDialog;
import com.galtavex.sdk.view.dialog.BindRealNameDialog;
import com.galtavex.sdk.view.dialog.NicknameDialog;
import com.galtavex.sdk.view.dialog.PasswordDialog;

/**
 * 编辑资料：昵称、绑定手机、修改密码、实名认证，各自打开对应的对话框
 */
public final class EditUserInfoFragment extends BaseFragment {
    private TextView nicknameText;
    private TextView phoneText;
    /**
     * Kept so the same instance can be unregistered in onDestroyView.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fragment_edit_user_info");
    }

    @Override
    protected String getPageName() {
        return "EditUserInfoFragment";
    }

    @Override
    protected void onViewCreated(View view) {
        // The host activity must be a UserCenterActivity, since it is cast to one to go back.
        findViewByName(view, "back").setOnClickListener(v -> ((UserCenterActivity) getActivity()).goBack());
        nicknameText = findViewByName(view, "nickname");
        phoneText = findViewByName(view, "phone");

        // Each tap creates a new dialog; the fields refresh only when the update broadcast
        // arrives.
        findViewByName(view, "nicknameLayout").setOnClickListener(v -> new NicknameDialog(getActivity()).show());
        findViewByName(view, "phoneLayout").setOnClickListener(v -> new BindPhoneDialog(getActivity()).show());
        findViewByName(view, "passwordLayout").setOnClickListener(v -> new PasswordDialog(getActivity()).show());
        findViewByName(view, "realNameLayout").setOnClickListener(v -> new BindRealNameDialog(getActivity()).show());

        // Filled before the receiver exists, so the first state does not wait for a broadcast.
        bindUserInfo();
        // The dialogs send this broadcast after a change.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bindUserInfo();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver,
                new IntentFilter("com.kwsdk.broadcast.update.user"));
    }

    /**
     * If UserStore has no user, the text views keep what they show.
     */
    private void bindUserInfo() {
        LoginUserInfo user = UserStore.getUser();
        if (user != null) {
            nicknameText.setText(user.getNickname());
            phoneText.setText(user.getPhone());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated; without it, the receiver would still write
        // to views that are gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
}
