/*
 * Exercises the SDK's login and account flows under Robolectric, from the game-side calls on
 * KwSDK, YJSDKHelper and HGameThirdSDKImpl through the SDK's dialogs and activities to the backend
 * state read through server().state(). Each test starts the flow, then drives the screens by view
 * id name through the find, click and type helpers and waits for asynchronous replies with
 * waitUntil. Tests check three things: the messages the game's listeners collect in told, the
 * local UserStore, and the server's users and sessions. Dialogs are located through the list of
 * dialogs Robolectric has shown, taking the newest one still showing. The static players counter
 * keeps every user id, role id and phone number distinct within the run.
 */
package com.galtavex.sdk;

import static com.galtavex.sdk.SdkTestSupport.cutOff;
import static com.galtavex.sdk.SdkTestSupport.login;
import static com.galtavex.sdk.SdkTestSupport.nextActivity;
import static com.galtavex.sdk.SdkTestSupport.reconnect;
import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.string;
import static com.galtavex.sdk.SdkTestSupport.view;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.view.LoginDialogActivity;
import com.galtavex.sdk.view.StartBoxActivity;
import com.galtavex.sdk.view.dialog.ForgetPasswordDialog;
import com.galtavex.sdk.view.dialog.LoadingDialog;
import com.galtavex.sdk.view.dialog.LoginDialog;
import com.galtavex.sdk.view.dialog.PhoneLoginDialog;
import com.galtavex.sdk.view.dialog.RegisterSuccessDialog;
import com.galtavex.sdk.view.dialog.SingleNoticeDialog;
import com.galtavex.stub.server.State;
import com.sdk.helper.YJSDKHelper;
import com.sdk.usercenter.YJLoginListener;
import com.sdk.usercenter.YJUserInfo;
import com.zenvivel.hgame.thirdsdk.HGameResultCallback;
import com.zenvivel.hgame.thirdsdk.HGameThirdSDKImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The login and account jobs, from the game's call through the SDK's screens to the stand-in. */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class LoginJobsTest {

    /**
     * Static, so it keeps counting across the fresh test instances JUnit creates. player, role and
     * the phone tests each pre-increment it, so the first player made gets userId 900001, and a
     * phone built when it holds 2 becomes "1390000" + 1003.
     */
    private static int players;
    private Activity game;
    /** What the game's listeners were told, in order. */
    private final List<String> told = new ArrayList<>();
    /**
     * Success is recorded as "userId userName sessionId", the same shape loggedIn builds, so a
     * whole told list can be compared with one assertEquals.
     */
    private final KwLoginListener listener = new KwLoginListener() {
        @Override
        public void onLoginSuccess(KwUserInfo info) {
            told.add(info.userId + " " + info.userName + " " + info.sessionId);
        }

        @Override
        public void onFail(String message) {
            told.add("fail " + message);
        }
    };
    /**
     * Writes into the same told list as the login listener, so one list shows both login and
     * logout reports in the order they happened.
     */
    private final KwMessageListener logoutListener = new KwMessageListener() {
        @Override
        public void onSuccess() {
            told.add("logout");
        }

        @Override
        public void onFail(String message) {
            told.add("fail " + message);
        }
    };

    @Before
    public void setUp() {
        // Clearing the stored user after the game starts makes each test begin logged out. Tests
        // that need an existing login call login() themselves.
        game = startGame();
        UserStore.clearUser();
    }

    @Test
    public void quickRegisterShowsTheNewAccountAndEntersWithItsRole() {
        KwSDK.login(game, listener);
        nextActivity(LoginDialogActivity.class);
        // Quick registration is answered asynchronously, so the success dialog has to be waited
        // for rather than read at once.
        click(dialog(PhoneLoginDialog.class), "tvFastRegister");
        waitUntil("register dialog", () -> showing(RegisterSuccessDialog.class) != null);
        RegisterSuccessDialog done = showing(RegisterSuccessDialog.class);
        // The dialog shows the generated name and plain password. The server keeps only the SHA-1
        // Base64 sign of the password, so hashing the shown password must reproduce the stored
        // sign.
        State.User user = server().state().findUser(text(done, "tvUserName"));
        assertEquals(user.sign, CryptoUtil.sha1Base64(text(done, "tvPassword")));

        click(done, "btnSubmit");
        AccountSelectorActivity selector = started(AccountSelectorActivity.class);
        // A non-empty screenshot under usersys on external storage shows that one was written once
        // the new account was confirmed.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "usersys/screenshot.png").length() > 0);
        // Submitting twice checks the guard against a repeated report: the assertion below still
        // expects exactly one entry.
        click(selector, "tvSubmit");
        click(selector, "tvSubmit");
        // Reported once.
        assertEquals(Collections.singletonList(loggedIn(user)), told);
    }

    @Test
    public void nameLoginEntersWithTheChosenRole() {
        // Two roles on servers 3 and 5, added Hero first.
        State.User user = player("secret1", role(3, "Hero"), role(5, "Mage"));
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        assertEquals(user.userName, text(selector, "tvAccount"));
        ListView roles = (ListView) find(selector, "listView");
        assertEquals(2, roles.getAdapter().getCount());
        // The assertion below requires position 1 to pick the Hero role.
        roles.performItemClick(null, 1, 1);
        assertEquals(Collections.singletonList(loggedIn(user)), told);
        assertEquals("Hero", UserStore.getUser().getCurrentSubAccount().getRoleName());
    }

    @Test
    public void nameLoginRefusesAMisshapenNameAndAWrongPassword() {
        State.User user = player("secret1");
        KwSDK.login(game, listener);
        nextActivity(LoginDialogActivity.class);
        click(dialog(PhoneLoginDialog.class), "tvNameLogin");
        LoginDialog login = dialog(LoginDialog.class);
        // The trailing "!" breaks the name format, so the dialog refuses it with a toast before
        // any request is made.
        type(login, "edUserName", user.userName + "!");
        type(login, "edPassword", "secret1");
        click(login, "btnSubmit");
        assertEquals(string("kw_username_format_error"), ShadowToast.getTextOfLatestToast());
        // A request's start shows the loading dialog at once: nothing was sent.
        assertNull(showing(LoadingDialog.class));

        type(login, "edUserName", user.userName);
        type(login, "edPassword", "wrong12");
        click(login, "btnSubmit");
        // The refusal comes back from the server as a toast text, so the test waits for that text
        // to appear.
        waitUntil("refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        // No started activity means the account selector never opened after the wrong password.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(UserStore.isLoggedIn());
        assertTrue(told.isEmpty());
    }

    @Test
    public void phoneLoginSendsACodeFillsItInAndEnters() {
        // With players at 2 this gives "13900001003". The counter keeps each run's phone distinct,
        // so an earlier test's user or SMS code is never reused.
        String phone = "1390000" + (1000 + ++players);
        KwSDK.login(game, listener);
        nextActivity(LoginDialogActivity.class);
        PhoneLoginDialog dialog = dialog(PhoneLoginDialog.class);
        // Seven digits fail the phone format check locally, giving a toast and no request.
        type(dialog, "edPhone", phone.substring(0, 7));
        click(dialog, "tvGetCode");
        assertEquals(string("kw_phone_format_error"), ShadowToast.getTextOfLatestToast());

        type(dialog, "edPhone", phone);
        click(dialog, "tvGetCode");
        // With the default key the SDK fills in the code the server issued itself, so its six
        // characters appearing marks the reply.
        waitUntil("code", () -> text(dialog, "edCode").length() == 6);
        assertEquals(server().state().smsCodes.get(phone).code, text(dialog, "edCode"));
        // The button turns into a countdown that starts at 59 seconds and stays disabled while it
        // runs.
        assertEquals(string("kw_rest") + "59s", text(dialog, "tvGetCode"));
        assertFalse(find(dialog, "tvGetCode").isEnabled());
        // Advancing the main looper by 60 seconds runs the whole countdown, after which the label
        // returns to kw_get_code and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(string("kw_get_code"), text(dialog, "tvGetCode"));
        assertTrue(find(dialog, "tvGetCode").isEnabled());

        // Submitting with the auto-filled code logs in. The server creates the user for that
        // phone, found below by matching the phone.
        click(dialog, "btnSubmit");
        click(started(AccountSelectorActivity.class), "tvSubmit");
        State.User user = server().state().users.stream().filter(u -> phone.equals(u.phone)).findFirst().get();
        assertEquals(Collections.singletonList(loggedIn(user)), told);
    }

    /** A game with a production key: the player types the code the SMS brings. */
    @Test
    public void phoneCodeIsNotFilledInForAProductionKey() {
        // A non-null app key takes the production path. It is reset to null in finally so the
        // other tests keep the default behaviour.
        AppUtils.appKey = "5f0c1a";
        try {
            KwSDK.login(game, listener);
            nextActivity(LoginDialogActivity.class);
            PhoneLoginDialog dialog = dialog(PhoneLoginDialog.class);
            type(dialog, "edPhone", "1390000" + (1000 + ++players));
            click(dialog, "tvGetCode");
            // The countdown label at 59s shows that the send succeeded, so the empty code field
            // checked next is not just a reply that has not arrived yet.
            waitUntil("code sent", () -> text(dialog, "tvGetCode").equals(string("kw_rest") + "59s"));
            assertEquals("", text(dialog, "edCode"));
        } finally {
            AppUtils.appKey = null;
        }
    }

    @Test
    public void forgottenPasswordIsResetByCodeAndTheNewOneLogsIn() {
        State.User user = player("oldpass1", role(2, "Hero"));
        // The phone is set after the user is registered in the state. The reset looks the user up
        // by phone, so it must be set before the code is requested.
        user.phone = "1370000" + (1000 + ++players);
        KwSDK.login(game, listener);
        nextActivity(LoginDialogActivity.class);
        click(dialog(PhoneLoginDialog.class), "tvNameLogin");
        click(dialog(LoginDialog.class), "tvForgetPwd");
        ForgetPasswordDialog forget = dialog(ForgetPasswordDialog.class);
        type(forget, "edPhone", user.phone);
        click(forget, "tvGetCode");
        waitUntil("code", () -> text(forget, "edCode").length() == 6);
        type(forget, "edPassword", "newpass2");
        click(forget, "btnSubmit");
        // After a successful reset the flow returns to the name login dialog, and by then the
        // server holds the new sign.
        waitUntil("login dialog", () -> showing(LoginDialog.class) != null);
        assertEquals(CryptoUtil.sha1Base64("newpass2"), user.sign);

        LoginDialog login = showing(LoginDialog.class);
        type(login, "edUserName", user.userName);
        type(login, "edPassword", "newpass2");
        click(login, "btnSubmit");
        click(started(AccountSelectorActivity.class), "tvSubmit");
        assertEquals(Collections.singletonList(loggedIn(user)), told);
    }

    @Test
    public void selectorAsksForARoleOnBackThenCreatesOneAndEntersWithIt() {
        State.User user = player("secret1", role(1, "Hero"));
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        // Back is refused while no role has been chosen: a toast asks for a role and the selector
        // stays open.
        selector.onBackPressed();
        assertEquals(string("kw_choose_role_enter_game"), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());

        // Creating a role goes to the server and then enters with the new role, which finishes the
        // selector.
        click(selector, "tvCreateRole");
        waitUntil("role created", selector::isFinishing);
        assertEquals(2, user.roles.size());
        assertEquals(Collections.singletonList(loggedIn(user)), told);
        // The created role is appended after the existing Hero at index 1, and its id must become
        // the current sub-account id.
        assertEquals(((Number) user.roles.get(1).get("id")).longValue(), UserStore.getUser().getCurrentSubAccountId());
        assertTrue(KwSDK.isLogin());
    }

    @Test
    public void selectorRefusesAnEleventhRoleAndFailsWithNoRoleAtAll() {
        State.User user = player("secret1");
        // Ten roles already reach the limit the selector enforces.
        for (int i = 1; i <= 10; i++) {
            user.roles.add(role(i, "R" + i));
        }
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        // The eleventh role is refused locally: a toast, no loading dialog (so no request was
        // sent), and still ten roles on the server.
        click(selector, "tvCreateRole");
        assertEquals(string("kw_cannot_more_ten_roles"), ShadowToast.getTextOfLatestToast());
        assertNull(showing(LoadingDialog.class));
        assertEquals(10, user.roles.size());

        // With no roles at all, a second login reaches a selector with nothing to choose.
        // Submitting shows kw_role_empty and reports kw_login_fail, the only entry because the
        // first login was never completed.
        user.roles.clear();
        selector = loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        click(selector, "tvSubmit");
        assertEquals(string("kw_role_empty"), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("fail " + string("kw_login_fail")), told);
    }

    @Test
    public void selectorShowsTheStopNoticeOrTheFetchedOne() {
        State state = server().state();
        // The start notice is set before startGame so game start picks it up. It is cleared
        // afterwards so later fetches do not return it.
        state.startNotice = State.item("noticeId", 1, "title", "Maintenance", "content", "Back at six");
        startGame();
        state.startNotice = null;
        State.User user = player("secret1", role(1, "Hero"));
        loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        // After login the selector shows the start notice kept from game start in a
        // SingleNoticeDialog.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice instanceof SingleNoticeDialog && notice.isShowing());
        assertEquals("Back at six", shadowOf(notice).getMessage());
        // The positive button starts StartBoxActivity. Idling the looper lets that start happen
        // before the intent is read.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent box = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartBoxActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(3, box.getIntExtra("sdk_key_action", 0));

        // A second game start with no start notice, so the selector has to fetch the notice added
        // to the notices list.
        startGame();
        state.notices.add(State.item("noticeId", 2, "title", "News", "content", "New server"));
        try {
            loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
            // The fetched notice opens a new alert dialog, so the test waits for the latest dialog
            // to differ from the first one.
            waitUntil("fetched notice", () -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        } finally {
            // Cleared in finally so no later test's login fetches this notice.
            state.notices.clear();
        }
        assertEquals("New server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void changeAccountLogsOutAndTheNewLoginReachesTheGame() {
        State.User first = player("secret1", role(1, "Hero"));
        State.User second = player("secret2", role(1, "Mage"));
        AccountSelectorActivity selector = loginByName(first.userName, "secret1", () -> KwSDK.login(game, listener));
        String firstSession = UserStore.getUser().getSession();
        // Changing account logs out on the server, which drops the session, clears the local user,
        // and closes the selector.
        click(selector, "tvChangeAccount");
        waitUntil("selector closed", selector::isFinishing);
        assertFalse(server().state().sessions.containsKey(firstSession));
        assertFalse(UserStore.isLoggedIn());

        // The empty runnable relies on the account change having already started the login dialog
        // activity that loginByName expects next.
        selector = loginByName(second.userName, "secret2", () -> { });
        ((ListView) find(selector, "listView")).performItemClick(null, 0, 0);
        // Only the second login is reported: the first never chose a role, so it never reached the
        // game.
        assertEquals(Collections.singletonList(loggedIn(second)), told);
    }

    @Test
    public void loginWithAStoredUserGoesStraightToItsFreshRoles() {
        // login() leaves a stored user. The role is added on the server afterwards, so the
        // selector can show it only by fetching roles again.
        LoginUserInfo stored = login();
        State.User user = server().state().findUser(stored.getUserName());
        user.roles.add(role(4, "Hero"));
        KwSDK.login(game, listener);
        // With a stored user the SDK skips the login dialog and opens the selector directly.
        AccountSelectorActivity selector = nextActivity(AccountSelectorActivity.class);
        ListView roles = (ListView) find(selector, "listView");
        // The adapter stays null until the roles reply arrives.
        waitUntil("roles from the stand-in", () -> roles.getAdapter() != null);
        roles.performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList(loggedIn(user)), told);
        assertEquals("Hero", UserStore.getUser().getCurrentSubAccount().getRoleName());
    }

    @Test
    public void loginOutAsksThenLogsOutOnTheStandIn() {
        // Logged out, loginOut only shows a kw_unlogin toast and opens no confirm dialog.
        KwSDK.loginOut(game, logoutListener);
        assertEquals(string("kw_unlogin"), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String session = login().getSession();
        KwSDK.loginOut(game, logoutListener);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("kw_logout_account"), shadowOf(confirm).getMessage());
        // The negative button reports kw_user_cancel to the listener and keeps the user logged in.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("fail " + string("kw_user_cancel")), told);
        assertTrue(UserStore.isLoggedIn());

        KwSDK.loginOut(game, logoutListener);
        // The positive button logs out on the server. The logout report arrives asynchronously as
        // told's second entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("logout", () -> told.size() == 2);
        assertEquals("logout", told.get(1));
        assertFalse(server().state().sessions.containsKey(session));
        assertFalse(UserStore.isLoggedIn());
    }

    @Test
    public void logoutWithoutDialogReportsANetworkFailure() throws Exception {
        login();
        // The backend out of reach: logout is built afresh against a closed port.
        Method logout = MainApi.class.getMethod("logout");
        // cutOff and reconnect come in a pair on the same method. reconnect runs in finally so
        // later tests reach the backend again even if this wait fails.
        cutOff(logout);
        try {
            KwSDK.loginOutNoDialog(game, logoutListener);
            waitUntil("the failure", () -> !told.isEmpty());
        } finally {
            reconnect(logout);
        }
        assertEquals(Collections.singletonList("fail " + string("kw_net_error")), told);
        // A failed logout keeps the local login.
        assertTrue(UserStore.isLoggedIn());
    }

    @Test
    public void userInfoAndIsLoginFollowLoginAndLogout() {
        assertFalse(KwSDK.isLogin());
        assertNull(KwSDK.getUserInfo());
        State.User user = player("secret1", role(1, "Hero"));
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", () -> KwSDK.login(game, listener));
        ((ListView) find(selector, "listView")).performItemClick(null, 0, 0);
        KwUserInfo info = KwSDK.getUserInfo();
        // getUserInfo exposes the same id, name and session that the listener was given.
        assertEquals(loggedIn(user), info.userId + " " + info.userName + " " + info.sessionId);
        assertTrue(KwSDK.isLogin());

        KwSDK.loginOutNoDialog(game, logoutListener);
        waitUntil("logout", () -> told.contains("logout"));
        assertNull(KwSDK.getUserInfo());
        assertFalse(KwSDK.isLogin());
    }

    @Test
    public void yjHelperLogsInAndOut() {
        State.User user = player("secret1", role(1, "Hero"));
        List<String> yj = new ArrayList<>();
        // The YJ listener records in the same format as the Kw listener, so loggedIn can check its
        // success entry too.
        YJLoginListener yjListener = new YJLoginListener() {
            @Override
            public void loginSuccess(YJUserInfo info) {
                yj.add(info.user_id + " " + info.user_name + " " + info.session_id);
            }

            @Override
            public void loginFail(String message) {
                yj.add("fail " + message);
            }

            @Override
            public void logoutSuccess() {
                yj.add("logout");
            }
        };
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", () -> YJSDKHelper.login(game, yjListener));
        ((ListView) find(selector, "listView")).performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList(loggedIn(user)), yj);

        YJSDKHelper.logout(game);
        // YJSDKHelper.logout goes through the same confirm dialog as loginOut, and confirming it
        // reports logoutSuccess.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("logout", () -> yj.size() == 2);
        assertEquals("logout", yj.get(1));
    }

    @Test
    public void hostLogsInWithUidAndSessionAndSwitchesAccount() {
        State.User user = player("secret1", role(1, "Hero"));
        List<String> host = new ArrayList<>();
        // The callback is a dynamic proxy that records each method name. When there are arguments
        // it also records the first one as PTLoginData.toUrl(), and args is null for methods
        // taking none.
        HGameThirdSDKImpl sdk = new HGameThirdSDKImpl(game, (HGameResultCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HGameResultCallback.class}, (proxy, method, args) -> {
                    host.add(method.getName() + (args == null ? "" : " " + ((HGameThirdSDKImpl.PTLoginData) args[0]).toUrl()));
                    return null;
                }), null);
        AccountSelectorActivity selector = loginByName(user.userName, "secret1", sdk::login);
        ((ListView) find(selector, "listView")).performItemClick(null, 0, 0);
        // The session is the third space-separated field of loggedIn's string.
        String session = loggedIn(user).split(" ")[2];
        assertEquals(1, host.size());
        assertTrue(host.get(0), host.get(0).startsWith("onLoginSuccess ?"));
        // The login URL must carry both the player's uid and the session the server holds.
        assertTrue(host.get(0), host.get(0).contains("uid=" + user.userId) && host.get(0).contains("session=" + session));

        // switchAccount asks for confirmation. Accepting it leads to onRelogin, recorded with no
        // arguments.
        sdk.switchAccount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("relogin", () -> host.size() == 2);
        assertEquals("onRelogin", host.get(1));
    }

    @Test
    public void storedAccountsLoadIntoEachDropdownWhichSelectsAndRemoves() throws Exception {
        // Accounts another game left in the shared file: phones (type "1") for the phone dialogs, a
        // signed name (type "2") for the name login.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // The account file in the external storage root that the SDK reads and writes.
        File file = new File(Environment.getExternalStorageDirectory(), "kw.store.dev");
        // Both phone accounts are type "1". The one with updateTime 2 is the phone the dialog is
        // expected to show first.
        String json = "[{\"type\":\"1\",\"uName\":\"13800000001\",\"updateTime\":2},"
                + "{\"type\":\"1\",\"uName\":\"13800000002\",\"updateTime\":1},"
                + "{\"type\":\"2\",\"uName\":\"named1\",\"uSign\":\"s1\",\"updateTime\":3}]";
        // Written with the same encrypt call that read() reverses, so the SDK can load it.
        Files.write(file.toPath(), CryptoUtil.encrypt(json, "").getBytes(StandardCharsets.UTF_8));
        // Denying the permission first makes the account load wait for a permission result.
        // Granting it and delivering a granted result then stands in for the player's answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KwSDK.login(game, listener);
        LoginDialogActivity host = nextActivity(LoginDialogActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Loading runs asynchronously, so the test waits until both phone accounts are in the
        // store.
        waitUntil("accounts loaded", () -> {
            List<AccountStore.Account> accounts = AccountStore.getInstance().getPhoneAccounts();
            return accounts != null && accounts.size() == 2;
        });

        click(dialog(PhoneLoginDialog.class), "tvNameLogin");
        // The title bar of the name login dialog leads back to the phone dialog, which now shows
        // the stored phones.
        click(dialog(LoginDialog.class), "titleLayout");
        PhoneLoginDialog phoneLogin = dialog(PhoneLoginDialog.class);
        assertEquals("13800000001", text(phoneLogin, "edPhone"));
        ListView rows = openDropdown(phoneLogin);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("13800000002", ((TextView) view(second, "tvUserName")).getText().toString());
        // Deleting a row removes it both from the dropdown and from the encrypted file.
        view(second, "ivDelete").performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertFalse(read(file).contains("13800000002"));
        // Emptying the field first proves the row click itself fills the phone in.
        type(phoneLogin, "edPhone", "");
        rows.performItemClick(null, 0, 0);
        assertEquals("13800000001", text(phoneLogin, "edPhone"));

        click(phoneLogin, "tvNameLogin");
        LoginDialog login = dialog(LoginDialog.class);
        // The name login dropdown holds the type "2" account.
        openDropdown(login).performItemClick(null, 0, 0);
        assertEquals("named1", text(login, "edUserName"));
        click(login, "tvForgetPwd");
        // openDropdown asserts that the forget password dialog also has a working dropdown.
        openDropdown(dialog(ForgetPasswordDialog.class));

        // The account logged in is written to the file.
        State.User user = player("secret1", role(1, "Hero"));
        // The title bar returns from the forget password dialog to name login. A successful login
        // there then writes the account into the file.
        click(dialog(ForgetPasswordDialog.class), "titleLayout");
        type(dialog(LoginDialog.class), "edUserName", user.userName);
        type(dialog(LoginDialog.class), "edPassword", "secret1");
        click(dialog(LoginDialog.class), "btnSubmit");
        started(AccountSelectorActivity.class);
        assertTrue(read(file).contains("\"uName\":\"" + user.userName + "\""));
    }

    // ---- a player's steps and what they see

    /** From the game's call through the phone dialog's "name login" to the account selector. */
    private static AccountSelectorActivity loginByName(String name, String password, Runnable gameCall) {
        // May be an empty runnable when an earlier step already opened the login dialog activity.
        gameCall.run();
        nextActivity(LoginDialogActivity.class);
        click(dialog(PhoneLoginDialog.class), "tvNameLogin");
        LoginDialog login = dialog(LoginDialog.class);
        type(login, "edUserName", name);
        type(login, "edPassword", password);
        click(login, "btnSubmit");
        // The selector opens only after the login reply, so started waits for it.
        return started(AccountSelectorActivity.class);
    }

    private static ListView openDropdown(Dialog dialog) {
        // Comparing the popup from before and after the click keeps an older popup from passing
        // for the new dropdown.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(dialog, "ivAccountSelector");
        PopupWindow dropdown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dropdown != before && dropdown.isShowing());
        return (ListView) dropdown.getContentView();
    }

    private static <T extends Activity> T started(Class<T> type) {
        // peekNextStartedActivity leaves the intent in place, so nextActivity can still take it
        // after the wait.
        waitUntil(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextActivity(type);
    }

    /** The dialog of that type now showing, or null. */
    private static <T extends Dialog> T showing(Class<T> type) {
        // shown lists the newest first, so this returns the most recently shown dialog of that
        // type that is still open.
        for (Dialog dialog : shown(type)) {
            if (dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        T dialog = showing(type);
        // Fails with the dialog type's name, so a wrong step in a flow is easy to locate.
        assertTrue("no " + type.getSimpleName() + " showing", dialog != null);
        return dialog;
    }

    /** The dialogs of that type shown so far, the latest first. */
    private static List<Dialog> shown(Class<?> type) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                // Inserting each match at the front reverses the order of Robolectric's
                // shown-dialog list.
                dialogs.add(0, dialog);
            }
        }
        return dialogs;
    }

    private static View find(Object screen, String id) {
        // Searches the dialog's window, or the activity's window, for the view named by id.
        return view(screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView()
                : ((Activity) screen).getWindow().getDecorView(), id);
    }

    private static void click(Object screen, String id) {
        // performClick returns false when the view has no click handler, so a dead view fails the
        // test here rather than later.
        assertTrue(id + " not clickable", find(screen, id).performClick());
    }

    private static void type(Object screen, String id, String text) {
        // The first key on a remembered password clears it, as a player's does.
        ((TextView) find(screen, id)).setText("");
        ((TextView) find(screen, id)).setText(text);
    }

    private static String text(Object screen, String id) {
        // Reads whatever text a TextView or EditText currently holds.
        return ((TextView) find(screen, id)).getText().toString();
    }

    private static String read(File accountFile) throws Exception {
        // Reverses the encryption used to write the file, so tests can search its JSON for names.
        return CryptoUtil.decrypt(new String(Files.readAllBytes(accountFile.toPath()), StandardCharsets.UTF_8), "");
    }

    // ---- the stand-in's players

    /** A player with that password and those roles, known to the stand-in. */
    @SafeVarargs
    private static State.User player(String password, Map<String, Object>... roles) {
        // The id comes from the shared counter, so with players at 0 this user is 900001, named
        // "player900001". Only the password's sign is stored, as the server keeps it.
        State.User user = new State.User();
        user.userId = 900000 + ++players;
        user.userName = "player" + user.userId;
        user.sign = CryptoUtil.sha1Base64(password);
        user.roles.addAll(Arrays.asList(roles));
        // The add is made while holding the state object's monitor, so code that locks the same
        // object never sees the list mid-change.
        synchronized (server().state()) {
            server().state().users.add(user);
        }
        return user;
    }

    private static Map<String, Object> role(long serverId, String name) {
        // The id, offset by 800000 from the counter, also serves as createTime and inside
        // accountId "a" + id. The serverName is "S" followed by the server id.
        long id = 800000 + ++players;
        return State.item("id", id, "accountId", "a" + id, "serverId", serverId, "serverName", "S" + serverId,
                "roleName", name, "level", "10", "createTime", id, "enterable", false);
    }

    /** What the game is told for the player's login: id, name and the session the stand-in holds. */
    private static String loggedIn(State.User user) {
        // The session comes from the local store and must map to this user in the server's
        // sessions, so a match ties the local login to the server's.
        String session = UserStore.getUser().getSession();
        assertEquals(user, server().state().sessions.get(session));
        return user.userId + " " + user.userName + " " + session;
    }
}
