/*
 * Keeps a process-wide list of saved login accounts of two kinds, told apart by a type code, and
 * mirrors it to an encrypted JSON file on external storage. loadInBackground replaces the
 * in-memory list from that file on a worker thread. saveAccount and removeAccount change the list
 * and then write the whole list back through saveToFile. getPhoneAccounts and getSignedAccounts
 * return new sorted lists of one kind. Work on the list inside saveAccount, the two getters and
 * the loader holds the shared lock object.
 */
package com.galtavex.sdk.data;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.FileUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.Md5Utils;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.StreamCloser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountStore {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AccountStore instance;
    /**
     * Null until the first saveAccount or a successful load. filterByType returns null and
     * saveToFile writes nothing while it stays null.
     */
    private       List<Account> accounts;
    /**
     * Guards assignment and mutation of accounts, which the loader thread also writes.
     */
    private final Object        lock = new Object();

    private AccountStore() {
    }

    @NonNull
    public static AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    @Nullable
    private List<Account> filterByType(@NonNull final String type) {
        if (accounts != null) {
            final List<Account> list = new ArrayList<>();
            for (final Account account : accounts) {
                if (type.equals(account.type)) {
                    list.add(account);
                }
            }
            Collections.sort(list);
            return list;
        }
        return null;
    }

    /**
     * Both conditions must hold: WRITE_EXTERNAL_STORAGE is granted to the application and external
     * storage is emulated.
     */
    private static boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(AppContext.application,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.isExternalStorageEmulated();
    }

    /**
     * The file name follows SdkConfig.isCurrentAppKeyValid. App keys that isValidAppKey accepts
     * use kw.store.dev and all others use kw.store.prod. The containing directory is created if it
     * is missing.
     */
    private static File getStorageFile() {
        final String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        final File   root   = new File(extDir, "");
        if (!root.exists()) {
            root.mkdir();
        }

        return new File(root, SdkConfig.isCurrentAppKeyValid() ? "kw.store.dev" : "kw.store.prod");
    }

    public final void saveAccount(@NonNull final Account account) {
        synchronized (lock) {
            // equals matches on userName and type only, so remove drops an older entry for the
            // same account and the add that follows leaves one up-to-date entry at the end.
            // Example: saving a type "1" account for the same user twice keeps a single entry with
            // the later updateTime.
            if (accounts == null) {
                accounts = new ArrayList<>();
            } else {
                accounts.remove(account);
            }

            accounts.add(account);
        }
        // The file write happens outside the lock and only with storage permission. Without that
        // permission the change lives in memory for this process only.
        if (hasStoragePermission()) {
            saveToFile();
        }
    }

    @Nullable
    public final List<Account> getPhoneAccounts() {
        synchronized (lock) {
            return filterByType("1");
        }
    }

    /**
     * Does nothing when no list exists. Otherwise it removes the entry matching userName and type
     * and rewrites the file.
     */
    public final void removeAccount(@NonNull final Account account) {
        if (accounts != null) {
            accounts.remove(account);
            saveToFile();
        }
    }

    @Nullable
    public final List<Account> getSignedAccounts() {
        synchronized (lock) {
            return filterByType("2");
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked. Nothing happens when permission is
     * missing or when the file is absent or empty.
     */
    public final void loadInBackground() {
        if (hasStoragePermission()) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    final File file = getStorageFile();
                    if (file.exists() && file.length() > 0) {
                        try {
                            synchronized (lock) {
                                // Assigning the decoded list replaces whatever accounts held at
                                // that moment, including entries saveAccount added before the load
                                // finished. Any failure in reading, decrypting or parsing is
                                // printed and leaves the previous list in place.
                                accounts = new Gson().fromJson(
                                        CryptoUtil.decrypt(StreamCloser.readAsString(FileUtils.openInputStream(file)), ""),
                                        new AccountListToken().getType());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Serialises the whole list to JSON, encrypts it with CryptoUtil and writes the bytes to the
     * storage file. A null list writes nothing. A null encryption result skips the write but still
     * logs the success message.
     */
    public final void saveToFile() {
        if (accounts != null) {
            try {
                final String encrypted = CryptoUtil.encrypt(new Gson().toJson(accounts), "");
                if (encrypted != null) {
                    final File file = getStorageFile();
                    FileUtils.writeBytes(encrypted.getBytes(), file, true);
                }
                KwLog.logDebug("AccountStore", "保存用户数据-" + ResourceUtils.getString(AppContext.application, "kw_success"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Type "1" entries come from createAccount and type "2" entries come from createSignedAccount,
     * which also sets userSign. The SerializedName keys fix the JSON field names in the stored
     * file, so changing them stops existing files from loading into these fields.
     */
    public static final class Account implements Comparable {
        @SerializedName("type")
        String type;
        @SerializedName("uName")
        String userName;
        @SerializedName("uSign")
        String userSign;
        @SerializedName("lastLoginGame")
        String lastLoginGame;
        @SerializedName("updateTime")
        long   updateTime;

        public static Account createAccount(@NonNull final String userName, final String lastLoginGame) {
            final Account account = new Account();
            account.type = "1";
            account.userName = userName;
            account.updateTime = System.currentTimeMillis();
            account.lastLoginGame = lastLoginGame;
            return account;
        }

        public static Account createSignedAccount(@NonNull final String userName,
                                                  @NonNull final String userSign,
                                                  final String lastLoginGame) {
            final Account account = new Account();
            account.type = "2";
            account.userName = userName;
            account.userSign = userSign;
            account.updateTime = System.currentTimeMillis();
            account.lastLoginGame = lastLoginGame;
            return account;
        }

        public final String getUserName() {
            return userName;
        }

        public final String getUserSign() {
            return userSign;
        }

        public final String getLastLoginGame() {
            return lastLoginGame;
        }

        @Override
        public final int compareTo(@NonNull final Object another) {
            final Account account = (Account) another;
            return account != null ?
                    account.updateTime > updateTime ? 1 : account.updateTime == updateTime ? 0 : -1 :
                    -1;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final Account account = (Account) o;
            return Md5Utils.equalsSafe(userName, account.userName) &&
                    Md5Utils.equalsSafe(type, account.type);
        }

        @Override
        public final int hashCode() {
            return this.userName != null && type != null ? this.userName.hashCode() + type.hashCode() :
                    super.hashCode();
        }

        @Override
        public final String toString() {
            return "KwAccount{type='" + type + "', uName='" + userName + "', uSign='" + userSign
                    + "', lastLoginGame='" + lastLoginGame + "', updateTime=" + updateTime + "}";
        }
    }
}
