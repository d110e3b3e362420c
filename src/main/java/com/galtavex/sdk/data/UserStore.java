/*
 * Caches the logged-in user, the start configuration and invite data in static fields and persists
 * each one as Gson JSON in private SharedPreferences. Each getter returns the cached object, else
 * one parsed from prefs, else a fresh empty object. Writers update the cache and prefs together.
 * clearUser drops user and invite data and clears the floating view's force-closed flag.
 * selectDefaultServer and saveUserWithServer decide which role of the user is current before
 * saving.
 */
package com.galtavex.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galtavex.sdk.KwUserInfo;
import com.galtavex.sdk.tools.AppContext;

import java.util.List;

public final class UserStore {
    public  static LoginUserInfo             currentUser;
    public  static ConfigData                startInfo;
    public  static InviteInfo                inviteInfo;
    private static final UserStore           instance = new UserStore();

    public static UserStore getInstance() {
        return instance;
    }

    /**
     * These accessors read through getUser, so they see the prefs copy when nothing is cached.
     */
    public double getBalance() {
        return getUser().getBalance();
    }

    public Long getUserId() {
        return getUser().getUserId();
    }

    public String getAccount() {
        return getUser().getUserName();
    }

    /**
     * Depends on AppContext.application, which SdkConfig.init sets.
     */
    private static SharedPreferences getPrefs(@NonNull final String name) {
        return AppContext.application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    public static void saveStartInfo(final ConfigData configData) {
        UserStore.startInfo = configData;
        if (configData != null) {
            getPrefs("").edit()
                    .putString("SF_START", new Gson().toJson(configData)).apply();
        }
    }
    
    public static void saveInviteInfo(final InviteInfo inviteInfo) {
        UserStore.inviteInfo = inviteInfo;
        if (inviteInfo != null) {
            getPrefs("sp_kw_invite").edit()
                    .putString("SF_INVITE", new Gson().toJson(inviteInfo)).apply();
        }
    }
    
    public static void setUser(@Nullable final LoginUserInfo user) {
        saveUserToPrefs(user);
    }
    
    /**
     * A null user means the currently stored one. updateSubAccount is applied before saving, so
     * the saved JSON carries the new role.
     */
    public static void saveUserWithServer(LoginUserInfo user, final RoleInfo subAccount) {
        if (user == null) {
            user = getUser();
        }
        user.updateSubAccount(subAccount);
        saveUserToPrefs(user);
    }
    
    /**
     * The user, cached or read from prefs, counts as logged in when its session is not null.
     */
    public static boolean isLoggedIn() {
        return getUser().getSession() != null;
    }
    
    /**
     * startInfo is kept. Only user and invite data are dropped from memory and prefs, and the
     * floating view force-close flag is reset.
     */
    public static void clearUser() {
        SdkConfig.setFloatViewForceClosed(false);
        UserStore.currentUser = null;
        UserStore.inviteInfo = null;
        getPrefs("sp_kw_invite").edit()
                .remove("SF_INVITE").apply();
        getPrefs("").edit()
                .remove("SF_USER").apply();
    }
    
    public static void selectDefaultServer(final LoginUserInfo loginUserInfo) {
        RoleInfo existSubAccount = getUser().getCurrentSubAccount();
        final List<RoleInfo> subAccounts = loginUserInfo.getSubAccounts();
        final RoleInfo currentSubAccount = loginUserInfo.getCurrentSubAccount();
        RoleInfo subInfo = null;
        // Without a current sub-account, use the match of the stored one, else the stored one or the first in the list
        if (currentSubAccount == null && subAccounts != null && subAccounts.size() > 0) {
            if (existSubAccount != null) {
                for (final RoleInfo item : subAccounts) {
                    // Example: the server gives no current role and lists ids 5 and 7, and the
                    // stored role has id 7, so the server's id 7 entry is used. A stored id 9
                    // matches nothing, so the stored role itself is kept.
                    if (item.getId() == existSubAccount.getId()) {
                        subInfo = item;
                        break;
                    }
                }
            } else {
                existSubAccount = subAccounts.get(0);
            }
        }
        loginUserInfo.setCurrentSubAccount(currentSubAccount != null ? currentSubAccount
                : subInfo != null ? subInfo : existSubAccount);
        saveUserToPrefs(loginUserInfo);
    }

    @NonNull
    public static LoginUserInfo getUser() {
        // A user parsed from prefs is not put into currentUser, so each call parses again and
        // returns a separate object. Edits to that object last only if it is passed back through a
        // saver. Unreadable JSON is printed and handled as if no user were stored.
        if (UserStore.currentUser != null) {
            return UserStore.currentUser;
        }
        final String user = getPrefs("")
                .getString("SF_USER", null);
        if (!TextUtils.isEmpty(user)) {
            try {
                return new Gson()
                        .fromJson(user, LoginUserInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new LoginUserInfo();
    }

    /**
     * Only a non-null user is written. A null user empties the cache and leaves any saved JSON,
     * which getUser then reads.
     */
    private static void saveUserToPrefs(@Nullable final LoginUserInfo user) {
        currentUser = user;
        if (user != null) {
            getPrefs("").edit()
                    .putString("SF_USER", new Gson().toJson(user)).apply();
        }
    }

    @NonNull
    public static ConfigData getStartInfo() {
        if (startInfo != null) {
            return startInfo;
        }
        final String start = getPrefs("")
                .getString("SF_START", null);
        if (!TextUtils.isEmpty(start)) {
            try {
                return new Gson()
                        .fromJson(start, ConfigData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ConfigData();
    }

    @NonNull
    public static InviteInfo getInviteInfo() {
        if (inviteInfo != null) {
            return inviteInfo;
        }
        final String invite = getPrefs("sp_kw_invite")
                .getString("SF_INVITE", null);
        if (!TextUtils.isEmpty(invite)) {
            try {
                return new Gson()
                        .fromJson(invite, InviteInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new InviteInfo();
    }

    /**
     * Returns a KwUserInfo only when a role in the user's list has the current role id. The role
     * only gates the result; the fourth argument is null. Without a match or without a list, it
     * returns null.
     */
    public static KwUserInfo buildUserInfo() {
        RoleInfo sub = null;
        final List<RoleInfo> subAccounts = getUser().getSubAccounts();
        if (subAccounts != null) {
            for (final RoleInfo current : subAccounts) {
                if (current.getId() == getUser().getCurrentSubAccountId()) {
                    sub = current;
                    break;
                }
            }
        }
        if (sub != null) {
            final LoginUserInfo user = getUser();
            return new KwUserInfo(user.getUserId(), user.getUserName(), user.getSession(), null);
        }
        return null;
    }
}
