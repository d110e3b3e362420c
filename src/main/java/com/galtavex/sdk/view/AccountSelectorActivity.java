/*
 * Lets a logged-in user pick a game role: it reads login info from the intent, sorts and splits
 * the sub-accounts into listed rows and a default role, and logs in with the chosen role by
 * storing it in UserStore and calling the SDK login listener. initView draws the list from the
 * intent data and, when a refresh was asked for, redraws it from a fresh user-info reply before
 * showing notices and the box update prompt. Success and failure each notify the listener once,
 * clear it and finish the screen.
 */
package com.galtavex.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavex.sdk.KwUserInfo;
import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.GameInfo;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.NoticeInfo;
import com.galtavex.sdk.data.RoleInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.BoxLauncher;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.UpdateHelper;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.tools.ViewUtils;
import com.galtavex.sdk.view.dialog.ConfirmDialog;
import com.galtavex.sdk.view.dialog.SingleNoticeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 角色选择界面
 */
public class AccountSelectorActivity extends BaseActivity {

    private TextView accountTextView;
    private ListView roleListView;
    private View haveSubAccountView;
    private View noSubAccountView;
    /**
     * Replaced by the refresh reply in initView; showRoles and loginWithRole read whichever value
     * is current.
     */
    LoginUserInfo loginInfo;
    SharedPreferences preferences;
    /**
     * Only roles that have an account id, in sorted order; whether it is empty decides how back
     * press behaves.
     */
    private List<RoleInfo> accountList;
    /**
     * Default role for submit and back press: the first role without an account id, else the first
     * listed role, else null.
     */
    private RoleInfo firstAccount;
    /**
     * Taken from the intent; when true the roles are fetched again on open and AccountStore is not
     * saved after login.
     */
    private boolean needRefresh;

    /**
     * 分离账号
     */
    public static final class AccountSplit {
        List<RoleInfo> subAccounts;
        RoleInfo firstAccount;

        /**
         * Pairs the listed roles with the default role; showRoles builds one and copies both
         * fields out of it.
         */
        public AccountSplit(List<RoleInfo> subAccounts, RoleInfo firstAccount) {
            this.subAccounts = subAccounts;
            this.firstAccount = firstAccount;
        }

        @Override
        public String toString() {
            return "Find{" +
                    "realSubAccount=" + subAccounts +
                    ", first=" + firstAccount +
                    '}';
        }
    }

    /**
     * These extra keys must match the ones onCreate reads; a missing refresh flag reads as false
     * there.
     */
    public static void start(Context context, LoginUserInfo loginUserInfo, boolean needRefresh) {
        Intent intent = new Intent(context, AccountSelectorActivity.class);
        intent.putExtra("KEY_LOGIN_INFO", loginUserInfo);
        intent.putExtra("KEY_ACCOUNT_NEED_REFRESH", needRefresh);
        context.startActivity(intent);
    }

    private void loginWithRole(RoleInfo account) {
        // A missing listener or role fails the login; onLoginFailed then reports only if a
        // listener is set, and closes the screen.
        if (SdkConfig.getLoginListener() == null || account == null) {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_role_empty"));
            onLoginFailed();
            return;
        }

        // The user info given to the game holds only account-level fields; the chosen role is
        // stored through UserStore below.
        KwUserInfo userInfo = new KwUserInfo(loginInfo.getUserId(),
                loginInfo.getUserName(), loginInfo.getSession(), null);

        SdkConfig.setEnabled(false);
        // With an existing session the role is saved through saveUserWithServer; otherwise it is
        // attached to loginInfo and that object becomes the stored user.
        if (UserStore.isLoggedIn()) {
            UserStore.saveUserWithServer(loginInfo, account);

        } else {
            loginInfo.updateSubAccount(account);
            UserStore.setUser(loginInfo);
        }

        // Clearing the listener right after success stops any later onLoginFailed on this screen
        // from reporting a second result.
        SdkConfig.getLoginListener().onLoginSuccess(userInfo);
        SdkConfig.setLoginListener(null);

        if (!needRefresh) {
            // The account list is written to file off the main thread, and only when the screen
            // was opened without a refresh request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AccountStore.getInstance().saveToFile();
                }
            }).start();
        }

        finish();
    }

    final void showNotices() {
        // A notice already in the start info comes first and is shown only when NOTICE_STOP is on,
        // its buttons opening the box with arguments 3 and 2; otherwise, if NOTICE is on, a notice
        // is fetched and shown with buttons that do nothing.
        NoticeInfo notice = UserStore.getStartInfo().getNotice();
        if (notice != null) {
            if (VisibilityUtils.isFeatureEnabled("NOTICE_STOP")) {
                SingleNoticeDialog dialog = new SingleNoticeDialog(
                        this,
                        notice,
                        new SingleNoticeDialog.NoticeListener() {
                            @Override
                            public void onConfirm() {
                                BoxLauncher.openBox(AccountSelectorActivity.this, 3);
                            }

                            @Override
                            public void onCancel() {
                                BoxLauncher.openBox(AccountSelectorActivity.this, 2);
                            }
                        }
                );
                dialog.show();
            }

        } else if (VisibilityUtils.isFeatureEnabled("NOTICE")) {
            api().getNotice().enqueue(new LoadStatusCallback(getLoadStatus()) {
                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);
                    // 显示获取到的公告
                    NoticeInfo noticeInfo = (NoticeInfo) data;
                    if (noticeInfo != null) {
                        new SingleNoticeDialog(AccountSelectorActivity.this, noticeInfo,
                                new SingleNoticeDialog.NoticeListener() {
                                    @Override
                                    public void onConfirm() {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                }).show();
                    }
                }

            });
        }

        // 弹盒子更新
        if (UserStore.getStartInfo() != null
                && UserStore.getStartInfo().getUpdate() != null) {
            // The prompt needs update type 1, game info and BOX_UPGRADE_TIP enabled, and is
            // skipped while UpdateHelper's state is 2, so it does not appear during a download.
            GameInfo gameInfo = UserStore.getStartInfo().getUpdate().getGameInfo();
            if (UserStore.getStartInfo().getUpdate().getUpdateType() == 1 &&
                    gameInfo != null && VisibilityUtils.isFeatureEnabled("BOX_UPGRADE_TIP")) {
                int state = UpdateHelper.getInstance().getState();
                if (state != 2) {
                    String message = ResourceUtils.getString(this, "kw_update_tips");
                    ConfirmDialog dialog = new ConfirmDialog(this, message,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onSure() {
                                    UpdateHelper.getInstance().update(
                                            AccountSelectorActivity.this, gameInfo);
                                    ToastUtils.showToast("开始下载");
                                }

                                @Override
                                public void onCancel() {
                                    // 不做任何事情
                                }
                            });
                    // The dialog can only be closed through its buttons.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }

    final void showRoles() {
        if (loginInfo == null) {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_role_empty"));
            onLoginFailed();
            return;
        }
        accountTextView.setText(loginInfo.getUserName() != null ? loginInfo.getUserName() : "");
        List<RoleInfo> accounts = loginInfo.getSubAccounts();
        // Sorts loginInfo's own list in place, descending by server id and then by creation time:
        // server 9 before server 3, and on the same server time 200 before 100.
        Collections.sort(accounts, new Comparator<RoleInfo>() {
            @Override
            public int compare(RoleInfo o1, RoleInfo o2) {
                int result = compareLong(o2.getServerId(), o1.getServerId());
                if (result == 0) {
                    result = compareLong(o2.getCreateTime(), o1.getCreateTime());
                }

                return result;
            }
        });

        // 分组：收集有账号id的角色，默认角色优先取第一个没有账号id的角色
        List<RoleInfo> realSubAccounts = new ArrayList<>();
        long lastServerId = -1;
        RoleInfo firstWithoutAccountId = null;
        for (RoleInfo r : accounts) {
            // Roles without an account id never reach the list; only the first of them after
            // sorting is kept, as the default.
            if (TextUtils.isEmpty(r.getAccountId())) {
                if (firstWithoutAccountId == null) firstWithoutAccountId = r;
                continue;
            }

            // Because of the sort, refresh runs once per server id, on that server's newest role
            // that has an account id.
            if (r.getServerId() != lastServerId) {
                r.refresh();
                lastServerId = r.getServerId();
            }
            realSubAccounts.add(r);
        }

        RoleInfo first = null;
        if (firstWithoutAccountId != null) {
            first = firstWithoutAccountId;
        } else if (realSubAccounts.size() > 0) {
            first = realSubAccounts.get(0);
        }

        AccountSplit split = new AccountSplit(realSubAccounts, first);
        accountList = split.subAccounts;
        firstAccount = split.firstAccount;
        // The session is written to SdkConfig's common parameters under the key "session".
        SdkConfig.getCommonParams().put("session", loginInfo.getSession());

        // The count is captured once, so getCount stays at this size; a new list needs another
        // showRoles call, which builds a new adapter.
        int subAccountsSize = accountList.size();
        View showSubAccountView;
        View hideSubAccountView;
        if (subAccountsSize > 0) {
            showSubAccountView = haveSubAccountView;
            hideSubAccountView = noSubAccountView;
        } else {
            showSubAccountView = noSubAccountView;
            hideSubAccountView = haveSubAccountView;
        }
        ViewUtils.show(showSubAccountView);
        ViewUtils.hide(hideSubAccountView);

        if (subAccountsSize > 0) {
            final List<RoleInfo> roles = accountList;
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return subAccountsSize;
                }

                @Override
                public Object getItem(int position) {
                    return roles.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewGroup group = (ViewGroup) LayoutInflater.from(
                            AccountSelectorActivity.this).inflate(ResourceUtils.getLayoutId(
                            AppContext.application, "kw_item_account"), parent, false);

                    TextView tvRoleName = group.findViewById(
                            ResourceUtils.getViewId(AppContext.application, "tvRoleName"));
                    TextView tvRoleLevel = group.findViewById(
                            ResourceUtils.getViewId(AppContext.application, "tvRoleLevel"));
                    TextView tvRoleEnter = group.findViewById(
                            ResourceUtils.getViewId(AppContext.application, "tvRoleEnter"));

                    RoleInfo account = roles.get(position);

                    // A missing name shows the placeholder without the trailing comma that follows
                    // a real name.
                    tvRoleName.setText(TextUtils.isEmpty(account.getRoleName())
                            ? "未知" : account.getRoleName() + "，");
                    tvRoleLevel.setText("等级：" + (TextUtils.isEmpty(account.getLevel())
                            ? "未知" : account.getLevel()) +
                            "，" + (TextUtils.isEmpty(account.getServerName()) ? "未知" :
                            account.getServerName()));

                    // Enterable roles get the enter icon and primary color; others show the
                    // in-game switch text in kw_color_999999 with no icon, and clicking them only
                    // shows a toast.
                    if (account.isEnterable()) {
                        tvRoleEnter.setText("进入游戏");
                        tvRoleEnter.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                ResourceUtils.getDrawable(AppContext.application,
                                        "kw_ic_sdk_jinruyouxi"), null);
                        tvRoleEnter.setTextColor(ResourceUtils.getColor(
                                ResourceUtils.getColorId(AppContext.application,
                                        "kw_primary_color")));
                    } else {
                        tvRoleEnter.setText("游戏内切换");
                        tvRoleEnter.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                        tvRoleEnter.setTextColor(ResourceUtils.getColor(
                                ResourceUtils.getColorId(AppContext.application,
                                        "kw_color_999999")));
                    }

                    return group;
                }
            };

            roleListView.setAdapter(adapter);
            roleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RoleInfo info = (RoleInfo) parent.getItemAtPosition(position);
                    if (info.isEnterable()) {
                        loginWithRole(info);

                    } else {
                        ToastUtils.showToast("该角色请在游戏内切换");
                    }
                }
            });
        }
    }

    /**
     * Returns -1, 0 or 1 like Long.compare; the comparator above passes its arguments reversed to
     * get descending order.
     */
    public static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Reports failure only if a listener is still set, clears it so it fires at most once, and
     * always closes the screen.
     */
    final void onLoginFailed() {
        if (SdkConfig.getLoginListener() != null) {
            SdkConfig.getLoginListener().onFail(ResourceUtils.getString(this, "kw_login_fail"));
            SdkConfig.setLoginListener(null);
        }
        finish();
    }

    private void submitSelectedRole() {
        // firstAccount is null only when loginInfo had no roles at all.
        if (firstAccount != null) {
            loginWithRole(firstAccount);

        } else {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_role_empty"));
            onLoginFailed();
        }
    }

    @Override
    protected final boolean shouldShowErrorOnFail() {
        return false;
    }

    @Override
    protected final boolean shouldShowEmptyOnLoaded() {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(AppContext.application, "kw_activity_account_selector");
    }

    @Override
    public void onBackPressed() {
        // While roles are listed, back does not leave the screen and the user must pick one; with
        // none listed, back logs in with the default role or fails.
        if (accountList != null && accountList.size() > 0) {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_choose_role_enter_game"));
        } else {
            submitSelectedRole();
        }
    }

    public void onClickChangeAccount(View view) {
        api().logout().enqueue(getClass().getName(),
                new LoadStatusCallback(getDialogStatus()) {
                    @Override
                    public void onSuccess(Object data) {
                        super.onSuccess(data);
                        // The activity closes only after a successful logout. The stored user is
                        // cleared and login opens again; the game's login listener, still set, gets
                        // the new login.
                        UserStore.clearUser();
                        LoginDialogActivity.start(AccountSelectorActivity.this);
                        finish();
                    }
                }
        );
    }

    public void onClickCreateRole(View v) {
        if (loginInfo == null || loginInfo.getSubAccounts() == null) {
            return;
        }

        // 实际大小
        int size = loginInfo.getSubAccounts().size();
        // 角色数上限为10
        if (size >= 10) {
            // The limit counts every sub-account, including those without an account id that the
            // list leaves out.
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_cannot_more_ten_roles"));
            return;
        }

        api().createRole().enqueue(getClass().getName(),
                new LoadStatusCallback(getDialogStatus()) {
                    @Override
                    public void onSuccess(Object data) {
                        // The new role is appended to loginInfo and made current before login, so
                        // the stored user includes it.
                        RoleInfo role = (RoleInfo) data;
                        super.onSuccess(role);
                        ToastUtils.showToast(ResourceUtils.getString(
                                AccountSelectorActivity.this, "kw_create_role_success"));

                        // 加到最后
                        loginInfo.getSubAccounts().add(role);
                        loginInfo.setCurrentSubAccount(role);
                        loginWithRole(role);
                    }
                });
    }

    public void onClickSubmit(View v) {
        submitSelectedRole();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the fields are already set when the base
        // class's creation logic runs.
        loginInfo = getIntent().getParcelableExtra("KEY_LOGIN_INFO");
        needRefresh = getIntent().getBooleanExtra("KEY_ACCOUNT_NEED_REFRESH", false);
        preferences = getSharedPreferences("sp_kw", Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void initView() {
        accountTextView = findViewByName("tvAccount");
        roleListView = findViewByName("listView");
        haveSubAccountView = findViewByName("layHaveSubAccount");
        noSubAccountView = findViewByName("layNoneSubAccount");

        // The list is drawn at once from the intent's login info; with needRefresh it is redrawn
        // from the server reply, and notices are shown only after a successful reply.
        showRoles();
        if (needRefresh) {
            api().getUserInfo().enqueue(new LoadStatusCallback(getLoadStatus()) {
                @Override
                public void onSuccess(Object data) {
                    super.onSuccess(data);

                    // The reply replaces loginInfo, so later logins and role creation use the
                    // refreshed sub-accounts and session.
                    loginInfo = (LoginUserInfo) data;

                    accountTextView.setText(loginInfo.getUserName() != null ? loginInfo.getUserName() : "");
                    showRoles();
                    showNotices();
                }
            });
        } else {
            showNotices();
        }
    }
}
