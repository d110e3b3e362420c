/*
 * Exercises the SDK calls games make outside the login and pay screens, through the three entry
 * points KwSDK, YJSDKHelper and HGameThirdSDKImpl, against the test server whose State the tests
 * read or change. Tests start the game through SdkTestSupport, usually log in, make a call, then
 * poll with waitUntil until listener results land in a list of strings; the whole list is compared
 * at the end, so both order and count matter. Host records each HGameResultCallback call by name,
 * so tests can assert exactly which host callbacks fired and in what order. The tests that add a
 * switch, a pay method or a plugin config restore them in finally blocks.
 */
package com.galtavex.sdk;

import static com.galtavex.sdk.SdkTestSupport.login;
import static com.galtavex.sdk.SdkTestSupport.nextActivity;
import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.string;
import static com.galtavex.sdk.SdkTestSupport.view;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.RoleInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.view.BindRealNameDialogActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.widget.floatview.FloatViewManager;
import com.galtavex.stub.server.State;
import com.sdk.helper.YJSDKHelper;
import com.sdk.usercenter.YJRoleInfo;
import com.sdk.usercenter.YJSubmitRoleListener;
import com.zenvivel.hgame.thirdsdk.HGameResultCallback;
import com.zenvivel.hgame.thirdsdk.HGameThirdSDKImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The game-facing calls not about login or pay screens, through the bridge a game uses (KwSDK,
 * YJSDKHelper, or the host's HGameThirdSDKImpl), against the backend stand-in.
 */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class BridgeJobsTest {

    /**
     * Init runs twice, then there is one logout broadcast while registered and one after
     * onDestroy; only the first may reach the host as onRelogin.
     */
    @Test
    public void hostInitReachesTheSdkAndOnDestroyExits() {
        Activity game = startGame();
        // Clearing commonParams, the login listener and startInfo makes init run in full, and lets
        // the wait below see start info fetched by this init.
        SdkConfig.commonParams.clear();
        YJSDKHelper.loginListener = null;
        Host host = new Host();
        HGameThirdSDKImpl sdk = new HGameThirdSDKImpl(game, host, null);
        UserStore.startInfo = null;
        // As after the game's Activity is recreated: init twice before any login.
        sdk.init();
        sdk.init();
        assertTrue(SdkConfig.isInitialized());
        waitUntil("start config", () -> UserStore.startInfo != null);
        sdk.login();
        sendLogoutBroadcast();
        // Counts the onRelogin results while the receiver is still registered, before the
        // lifecycle calls.
        int whileRegistered = Collections.frequency(host.results, "onRelogin");
        sdk.onResume();
        sdk.onPause();
        sdk.onStop();
        // Set to false here so the later assertion shows that onDestroy sets the flag back to
        // enabled.
        SdkConfig.setEnabled(false);
        sdk.onDestroy();
        sendLogoutBroadcast();
        // Exactly one onRelogin: the double init yields a single delivery, and the broadcast after
        // onDestroy adds none.
        assertEquals(1, whileRegistered);
        assertEquals(whileRegistered, Collections.frequency(host.results, "onRelogin"));
        // The first host result must be onInitSuccess.
        assertEquals("onInitSuccess", host.results.get(0));
        assertNull(YJSDKHelper.loginOutReceiver);
        assertTrue(SdkConfig.isSdkEnabled());
    }

    @Test
    public void callsBeforeInitAndBeforeLoginFailWithTheirMessages() {
        // Each test has a new app, in which no init has run yet: AppContext was set as it started.
        assertSame(RuntimeEnvironment.getApplication(), AppContext.application);
        // A bare Activity, not started through startGame, so init has not run for this call.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> got = new ArrayList<>();
        // With commonParams empty, the SDK treats itself as uninitialized and each call fails with
        // kw_sdk_uninit.
        SdkConfig.commonParams.clear();
        KwSDK.login(game, new KwLoginListener() {
            @Override
            public void onLoginSuccess(KwUserInfo userInfo) {
                got.add("onLoginSuccess");
            }

            @Override
            public void onFail(String message) {
                got.add("login " + message);
            }
        });
        // The first pass runs uninitialized; after startGame, clearUser leaves the SDK initialized
        // but logged out for the second pass.
        callEachNeedingAUser(game, got);
        game = startGame();
        UserStore.clearUser();
        callEachNeedingAUser(game, got);
        String uninit = string("kw_sdk_uninit");
        String unlogin = string("kw_unlogin");
        // Each call adds one entry per pass: the role listener's message, codes 1 and 8 from the
        // two queries, then a toast with no started screen.
        assertEquals(Arrays.asList("login " + uninit, "submitFail " + uninit, "1 " + uninit, "8 " + uninit, "toast " + uninit,
                "submitFail " + unlogin, "1 " + unlogin, "8 " + unlogin, "toast " + unlogin), got);
    }

    private static void callEachNeedingAUser(Activity game, List<String> got) {
        // A default YJRoleInfo is enough, since these calls fail before any role field is used.
        YJSDKHelper.submitRoleInfo(game, new YJRoleInfo(), new YJSubmitRoleListener() {
            @Override
            public void submitSuccess() {
                got.add("submitSuccess");
            }

            @Override
            public void submitFail(String message) {
                got.add("submitFail " + message);
            }
        });
        YJSDKHelper.antiAddictionQuery(game, (code, message) -> got.add(code + " " + message));
        YJSDKHelper.checkGiftCode(game, "ANY", (code, message) -> got.add(code + " " + message));
        YJSDKHelper.realNameRegister(game);
        // Runs the posted work so the toast and any started activity exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is appended only when there is one, so a screen opened by
        // realNameRegister would show up in the list.
        got.add("toast " + ShadowToast.getTextOfLatestToast() + (screen == null ? "" : " and " + screen));
    }

    @Test
    public void submitRoleInfoKeepsTheRoleTheStandInReturns() {
        Activity game = startGame();
        login();
        List<String> got = new ArrayList<>();
        KwRoleInfo info = new KwRoleInfo();
        // First GetIntoGame, then RoleUpgrade with level 4 for the same role, then a null role.
        info.type = "GetIntoGame";
        info.roleId = "r1";
        info.roleName = "Hero";
        info.level = "3";
        info.serverId = "7";
        info.serverName = "S7";
        KwSDK.submitRoleInfo(game, info, messages(got));
        waitUntil("submitRole", () -> got.size() == 1);
        // The sub account id is recorded after the first submit; the same id after the upgrade
        // shows the upgrade edited that role rather than adding a new one.
        long roleId = UserStore.getUser().getCurrentSubAccountId();
        info.type = "RoleUpgrade";
        info.level = "4";
        KwSDK.submitRoleInfo(game, info, messages(got));
        waitUntil("submitRole", () -> got.size() == 2);
        // A null role fails with the message the final assertion expects, without touching the
        // stored role.
        KwSDK.submitRoleInfo(game, null, messages(got));
        waitUntil("submitRole", () -> got.size() == 3);
        assertEquals(Arrays.asList("onSuccess", "onSuccess", "onFail 角色信息为空"), got);
        RoleInfo role = UserStore.getUser().getCurrentSubAccount();
        assertEquals(roleId, role.getId());
        assertEquals("Hero", role.getRoleName());
        assertEquals("4", role.getLevel());
        // serverId is sent as the string "7" and kept as the number 7.
        assertEquals(7, role.getServerId());
        assertEquals("S7", role.getServerName());
    }

    @Test
    public void hostReportsRoleInfoAsJson() {
        Activity game = startGame();
        LoginUserInfo user = login();
        // The host passes a JSON string with lowercase keys; type is the number 2 and rolelevel
        // the number 15.
        new HGameThirdSDKImpl(game, new Host(), null).reportRoleInfo("{\"serverid\":\"9\",\"servername\":\"S9\","
                + "\"roleid\":\"r9\",\"rolename\":\"Mage\",\"type\":2,\"rolelevel\":15}");
        // Waits until the returned role's name is stored, since an earlier role may already be the
        // current sub account.
        waitUntil("submitRole", () -> UserStore.getUser().getCurrentSubAccount() != null
                && "Mage".equals(UserStore.getUser().getCurrentSubAccount().getRoleName()));
        RoleInfo role = UserStore.getUser().getCurrentSubAccount();
        assertEquals("r9 Mage 15 9 S9", role.getRoleId() + " " + role.getRoleName() + " " + role.getLevel()
                + " " + role.getServerId() + " " + role.getServerName());
        Map<String, Object> onServer = null;
        // Finds the server's copy of the role by id; onServer stays null if no role matches.
        for (Map<String, Object> r : server().state().findUser(user.getUserName()).roles) {
            if (((Number) r.get("id")).longValue() == role.getId()) {
                onServer = r;
            }
        }
        // Type 2 from the host JSON is stored on the server as "RoleUpgrade".
        assertEquals("RoleUpgrade", onServer.get("type"));
    }

    @Test
    public void antiAddictionFollowsTheRealNameOnTheStandIn() {
        Activity game = startGame();
        LoginUserInfo user = login();
        List<String> got = new ArrayList<>();
        YJSDKHelper.antiAddictionQuery(game, (code, message) -> got.add(code + " " + message));
        waitUntil("getAntiAddiction", () -> got.size() == 1);
        // Gives the user a real name directly in the server's State, under its lock.
        synchronized (server().state()) {
            server().state().findUser(user.getUserName()).realName = "张三";
        }
        YJSDKHelper.antiAddictionQuery(game, (code, message) -> got.add(code + " " + message));
        waitUntil("getAntiAddiction", () -> got.size() == 2);
        // The second field changes from 1 to 2 once the server record holds a real name; the code
        // stays 0 both times.
        assertEquals(Arrays.asList("0 1", "0 2"), got);
    }

    @Test
    public void checkGiftCodeAcceptsACodeTheUserReceivedAndRefusesAnUnknownOne() {
        Activity game = startGame();
        LoginUserInfo user = login();
        synchronized (server().state()) {
            // Grants the user a gift code in the server's State, so only that code is known.
            server().state().findUser(user.getUserName()).giftCodes.put(1L, "GIFT2024");
        }
        List<String> got = new ArrayList<>();
        YJSDKHelper.checkGiftCode(game, "GIFT2024", (code, message) -> got.add(code + " " + message));
        waitUntil("gitCodeVerify", () -> got.size() == 1);
        YJSDKHelper.checkGiftCode(game, "OTHER", (code, message) -> got.add(code + " " + message));
        waitUntil("gitCodeVerify", () -> got.size() == 2);
        // A known code reports 0 with a null message; an unknown one reports 8 with
        // kw_data_exception.
        assertEquals(Arrays.asList("0 null", "8 " + string("kw_data_exception")), got);
        // The server's own message for an unknown code is also shown as a toast.
        assertEquals("礼包码不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameRegisterBindsTheNameOnTheStandIn() {
        Activity game = startGame();
        LoginUserInfo user = login();
        YJSDKHelper.realNameRegister(game);
        BindRealNameDialogActivity screen = nextActivity(BindRealNameDialogActivity.class);
        // The form lives in a dialog, so its fields are looked up in the dialog's window rather
        // than in the activity's.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) view(dialog, "edRealname")).setText("张三");
        ((EditText) view(dialog, "edIDCard")).setText("110101199003077777");
        view(dialog, "btnSubmit").performClick();
        // The screen finishes after a successful bind and shows kw_real_name_verify_success.
        waitUntil("bindRealName", screen::isFinishing);
        assertEquals(string("kw_real_name_verify_success"), ShadowToast.getTextOfLatestToast());
        State.User onServer = server().state().findUser(user.getUserName());
        // The server must store exactly the name and ID number typed into the form.
        assertEquals("张三 110101199003077777", onServer.realName + " " + onServer.idCardNo);
    }

    @Test
    public void exitAsksFirstAndResetsTheFlagsAndTheFloatView() {
        Activity game = startGame();
        // Overlay permission is granted so the float view can show and its hiding on exit can be
        // checked.
        ShadowSettings.setCanDrawOverlays(true);
        KwSDK.showFloatView(game);
        // Set to false so the test can show that only a confirmed exit resets the flag to enabled.
        SdkConfig.setEnabled(false);
        List<String> got = new ArrayList<>();
        KwSDK.exit(game, messages(got));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("kw_logout_game"), shadowOf(ask).getMessage());
        // Cancelling reports kw_user_cancel and leaves both the flag and the float view as they
        // were.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(SdkConfig.isSdkEnabled());
        assertTrue(FloatViewManager.getInstance().isShowing());
        KwSDK.exit(game, messages(got));
        // Confirming reports onSuccess, resets the flag and hides the float view.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("onFail " + string("kw_user_cancel"), "onSuccess"), got);
        assertTrue(SdkConfig.isSdkEnabled());
        assertFalse(FloatViewManager.getInstance().isShowing());
        Host host = new Host();
        // The host's exitApplication reports only onExit to its callback.
        new HGameThirdSDKImpl(game, host, null).exitApplication();
        assertEquals(Arrays.asList("onExit"), host.results);
    }

    @Test
    public void exitDialogSwitchAndTheHostsMetaData() {
        // A SWITCH_SHOW_EXIT_DIALOG switch with status 0 turns the exit dialog off for the game
        // started next.
        Map<String, Object> off = State.item("key", "SWITCH_SHOW_EXIT_DIALOG", "status", 0);
        synchronized (server().state()) {
            server().state().switches.add(off);
        }
        // The switch is removed in finally, so the next startGame reads the switches again and the
        // dialog is back on.
        try {
            startGame();
            assertFalse(KwSDK.isShowExitDialog());
        } finally {
            synchronized (server().state()) {
                server().state().switches.remove(off);
            }
        }
        Activity game = startGame();
        assertTrue(KwSDK.isShowExitDialog());
        // Version, app key and app id come from the test app's metadata; YJSDKHelper reports the
        // same version.
        assertEquals("1.0.0 test-example 1001", KwSDK.getSDKVersion(game) + " " + KwSDK.getAppKey(game)
                + " " + KwSDK.getAppId(game));
        assertEquals("1.0.0", YJSDKHelper.getVersion());
    }

    @Test
    public void hostHearsAUserCancelAsCancelAndAnErrorAsFailure() {
        Activity game = startGame();
        login();
        Host host = new Host();
        HGameThirdSDKImpl sdk = new HGameThirdSDKImpl(game, host, null);
        // The host passes the order as JSON with productName, money and orderId.
        String order = "{\"productName\":\"gems\",\"money\":600,\"orderId\":\"cp-1\"}";
        sdk.pay(order);
        PayGameActivity pay = nextActivity(PayGameActivity.class);
        // Closing the pay screen must reach the host as onPayCancel only.
        view(pay.getWindow().getDecorView(), "ivClose").performClick();
        assertEquals(Arrays.asList("onPayCancel"), host.results);

        State state = server().state();
        Map<String, Object> coin = State.item("channel", "KWCoin", "title", "coins");
        Map<String, Object> plugin;
        synchronized (state) {
            // KWCoin goes first in the list and a plugin config is set; the old plugin config is
            // kept to restore it in finally.
            state.payMethods.add(0, coin);
            plugin = state.pluginConfig;
            state.pluginConfig = State.item("name", "plugin");
        }
        try {
            sdk.pay(order);
            PayGameActivity pay2 = nextActivity(PayGameActivity.class);
            TextView price = view(pay2.getWindow().getDecorView(), "tvRealAmount");
            waitUntil("the price", () -> price.getText().length() > 0);
            // Advances the paused main looper by two seconds so work it has delayed runs before
            // submitting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            view(pay2.getWindow().getDecorView(), "btnSubmit").performClick();
            // The order stays unpaid on the stand-in: the SDK queries it until it gives up.
            waitUntil("onPayFail", () -> {
                // Each poll advances the looper clock by 500 ms so the SDK's delayed order queries
                // can run until it reports failure.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return host.results.size() == 2;
            });
        } finally {
            synchronized (state) {
                state.payMethods.remove(coin);
                state.pluginConfig = plugin;
            }
        }
        assertEquals(Arrays.asList("onPayCancel", "onPayFail"), host.results);
    }

    private static void sendLogoutBroadcast() {
        // Sends the logout action through LocalBroadcastManager, which reaches only receivers
        // registered in this app.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.kwsdk.broadcast.logout"));
        // Idles the main looper so every registered receiver has run before results are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicks, then idles the main looper so the dialog's handlers and the work they post
        // finish before assertions.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KwMessageListener messages(List<String> got) {
        // Adds "onSuccess" or "onFail " + message to the shared list, so the order of calls can be
        // compared.
        return new KwMessageListener() {
            @Override
            public void onSuccess() {
                got.add("onSuccess");
            }

            @Override
            public void onFail(String message) {
                got.add("onFail " + message);
            }
        };
    }

    /** The host platform's callback, keeping each result. */
    static class Host implements HGameResultCallback {
        /**
         * Callback names in the order the host received them.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onInitSuccess() {
            results.add("onInitSuccess");
        }

        @Override
        public void onLoginSuccess(Object loginData) {
            results.add("onLoginSuccess");
        }

        @Override
        public void onLoginFail() {
            results.add("onLoginFail");
        }

        @Override
        public void onRelogin() {
            results.add("onRelogin");
        }

        @Override
        public void onPaySuccess() {
            results.add("onPaySuccess");
        }

        @Override
        public void onPayCancel() {
            results.add("onPayCancel");
        }

        @Override
        public void onPayFail() {
            results.add("onPayFail");
        }

        @Override
        public void onExit() {
            results.add("onExit");
        }
    }
}
