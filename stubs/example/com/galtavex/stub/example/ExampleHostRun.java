// Example host run: starts the backend stand-in and the example host under Robolectric.
package com.galtavex.stub.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * What the host platform and the game's manifest provide: the meta-data (app key, app id, SDK
 * version, and the base URL pointing at the stand-in), then the game Activity; and the player's
 * taps on the SDK's screens.
 * Run: mvn -B -q test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        ExampleHostActivity.print("backend stand-in at " + server.baseUrl());
        setGameMetaData(server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<ExampleHostActivity> game = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        idleUntil("the start config", () -> UserStore.startInfo != null);
        ConfigData config = UserStore.getStartInfo();
        ExampleHostActivity.print("start config from the stand-in: " + config.getSwitches().size()
                + " switches, api " + config.getServiceInfo().getApiUrl());

        // The player's part: fast register on the login screen, keep the account, enter the game.
        openNextScreen();
        Dialog login = ShadowDialog.getLatestDialog();
        click(login.getWindow().getDecorView(), "tvFastRegister");
        int userName = ResourceUtils.getViewId(app, "tvUserName");
        idleUntil("the new account", () -> ShadowDialog.getLatestDialog().findViewById(userName) != null);
        View registered = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ExampleHostActivity.print("player registered as "
                + ((TextView) registered.findViewById(userName)).getText());
        click(registered, "btnSubmit");
        click(openNextScreen().getWindow().getDecorView(), "tvSubmit");
        // The game reported its role and opened the pay screen, which the player closes.
        idleUntil("the role on the stand-in", () -> UserStore.getUser().getCurrentSubAccount() != null
                && "Hero".equals(UserStore.getUser().getCurrentSubAccount().getRoleName()));
        ExampleHostActivity.print("role the stand-in returned: "
                + UserStore.getUser().getCurrentSubAccount().getRoleName());
        click(openNextScreen().getWindow().getDecorView(), "ivClose");
        // Switching account asks first; the player confirms.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ExampleHostActivity.print("asked: " + shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the exit", () -> game.get().isFinishing());
        game.pause().stop().destroy();
        server.stop();
    }

    /** Starts the screen the SDK asked for last, as Android would. */
    private static Activity openNextScreen() throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil("a screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        ExampleHostActivity.print("screen: " + next[0].getComponent().getShortClassName());
        try {
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(View root, String idName) {
        root.findViewById(ResourceUtils.getViewId(root.getContext(), idName)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the stand-in's replies arrive, until done. */
    private static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what + " after 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Sets the meta-data and the icon that a game's manifest gives. */
    public static void setGameMetaData(String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.sfchannel.appkey", "test-example");
        metaData.putInt("com.sfchannel.appid", 1001);
        metaData.putString("com.sfchannel.version", "1.0.0");
        metaData.putString("com.sfchannel.baseurl", baseUrl);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo;
        info.metaData = metaData;
        info.icon = android.R.drawable.sym_def_app_icon;
    }
}
