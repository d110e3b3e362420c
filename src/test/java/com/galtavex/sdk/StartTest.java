/*
 * Checks SDK start-up and that each SDK screen shows a layout, under Robolectric against the
 * StubServer. One test starts the example host Activity with System.out captured and reads the
 * start config, common params and the login screen it opens. The other starts the game, sets a
 * user parsed from JSON and opens each screen through its own start method; assertShows then
 * requires that the screen did not finish and has content in its own window or in the latest
 * dialog.
 */
package com.galtavex.sdk;

import static com.galtavex.sdk.SdkTestSupport.nextActivity;
import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.BoxLauncher;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.view.BindRealNameDialogActivity;
import com.galtavex.sdk.view.BuyHistoryActivity;
import com.galtavex.sdk.view.CouponActivity;
import com.galtavex.sdk.view.LoginDialogActivity;
import com.galtavex.sdk.view.Mi8LoginDialogActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.view.PayRechargeActivity;
import com.galtavex.sdk.view.StartBoxActivity;
import com.galtavex.sdk.view.UserCenterActivity;
import com.galtavex.sdk.view.webpay.WebPayActivity;
import com.galtavex.stub.example.ExampleHostActivity;
import com.galtavex.stub.example.ExampleHostRun;
import com.galtavex.stub.server.State;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class StartTest {

    @Test
    public void exampleHostInitialisesTheSdkFromTheStandIn() {
        // A switch put on the server comes back as the first entry of the start config's switches;
        // it is removed at the end so later starts do not get it.
        server().state().switches.add(State.item("key", "SWITCH_SHOW_EXIT_DIALOG", "status", 1));
        ExampleHostRun.setGameMetaData(server().baseUrl());
        // System.out is swapped for a buffer to catch the host's printout and restored in finally
        // even when the wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(ExampleHostActivity.class).setup();
            waitUntil("start config", () -> UserStore.getStartInfo() != null);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[host] onInitSuccess"));
        ConfigData config = UserStore.getStartInfo();
        assertEquals("SWITCH_SHOW_EXIT_DIALOG", config.getSwitches().get(0).getKey());
        assertTrue(SdkConfig.isInitialized());
        // The app_key read from the meta-data set above is in the common params.
        assertEquals("test-example", SdkConfig.commonParams.get("app_key"));
        // Start-up also opened the login screen.
        nextActivity(LoginDialogActivity.class);
        server().state().switches.clear();
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        // Box info and a file to serve are set before startGame so that start's config carries
        // them; they are cleared right after.
        server().state().gameBoxInfo = State.item("apkName", "box", "downloadUrl", "box.apk");
        server().state().files.put("box.apk", new byte[] {1, 2, 3});
        Activity game = startGame();
        server().state().gameBoxInfo = null;
        // The user is parsed from JSON and never registered on the server, with no sub-accounts.
        LoginUserInfo user = new Gson().fromJson("{\"userId\":7,\"userName\":\"player7\",\"session\":\"s7\",\"subAccounts\":[]}",
                LoginUserInfo.class);
        UserStore.setUser(user);

        LoginDialogActivity.start(game);
        assertShows(nextActivity(LoginDialogActivity.class));
        // These two screens are built directly, with no start Intent.
        assertShows(Robolectric.buildActivity(Mi8LoginDialogActivity.class).setup().get());
        BindRealNameDialogActivity.start(game);
        assertShows(nextActivity(BindRealNameDialogActivity.class));
        AccountSelectorActivity.start(game, user, false);
        assertShows(nextActivity(AccountSelectorActivity.class));
        PayGameActivity.start(game, new KwPayInfo(600, "gems", "cp-1"));
        PayGameActivity pay = nextActivity(PayGameActivity.class);
        assertShows(pay);
        // The coupon screen is opened from the pay screen with an order of amount 600.
        CouponActivity.start(pay, new Gson().fromJson("{\"amount\":600}", OrderRequest.class));
        assertShows(nextActivity(CouponActivity.class));
        PayRechargeActivity.launch(game, "cp-2");
        assertShows(nextActivity(PayRechargeActivity.class));
        assertShows(Robolectric.buildActivity(BuyHistoryActivity.class).setup().get());
        UserCenterActivity.start(game);
        assertShows(nextActivity(UserCenterActivity.class));
        WebPayActivity.start(game, server().baseUrl() + "/pay/order-1", "order-1");
        assertShows(nextActivity(WebPayActivity.class));
        BoxLauncher.openBox(game, 5);
        assertShows(nextActivity(StartBoxActivity.class));
    }

    /** The Activity's layout, or for a screen that hosts a dialog, the dialog's. */
    private static void assertShows(Activity activity) {
        assertFalse(activity.getClass().getSimpleName() + " finished at once", activity.isFinishing());
        View content = activity.findViewById(android.R.id.content);
        // A screen that hosts a dialog leaves its content view empty, so the latest dialog must be
        // showing and its content is checked instead.
        if (((ViewGroup) content).getChildCount() == 0) {
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        }
        assertNotNull(content);
        assertTrue(activity.getClass().getSimpleName() + " shows no layout", ((ViewGroup) content).getChildCount() > 0);
    }
}
