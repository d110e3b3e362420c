// Example host run: starts the backend stand-in and the example host under Robolectric.
package com.galtavex.stub.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host platform and the game's manifest provide: the meta-data (app key, app id, SDK
 * version, and the base URL pointing at the stand-in), then the game Activity.
 * Run: mvn -B -q test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        ExampleHostActivity.print("backend stand-in at " + server.baseUrl());
        setGameMetaData(server.baseUrl());

        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while (UserStore.getStartInfo() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ConfigData config = UserStore.getStartInfo();
        ExampleHostActivity.print("start config from the stand-in: " + (config == null ? "none"
                : config.getSwitches().size() + " switches, api " + config.getServiceInfo().getApiUrl()));
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        ExampleHostActivity.print("screen opened by login(): "
                + (next == null ? "none" : next.getComponent().getClassName()));
        server.stop();
    }

    /** Sets the meta-data that a game's manifest holds. */
    public static void setGameMetaData(String baseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.sfchannel.appkey", "test-example");
        metaData.putInt("com.sfchannel.appid", 1001);
        metaData.putString("com.sfchannel.version", "1.0.0");
        metaData.putString("com.sfchannel.baseurl", baseUrl);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }
}
