package com.galtavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.stub.example.ExampleHostRun;
import com.galtavex.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: one backend stand-in per JVM (ServiceProxy keeps the host of a method from
 * its first call), the game's meta-data pointing at it, a game Activity with the SDK initialised,
 * and waiting on the main looper for replies from the HTTP threads.
 */
public final class SdkTestSupport {

    private static StubServer server;

    private SdkTestSupport() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The game's Activity after KwSDK.init, with the start config received from the stand-in. */
    public static Activity startGame() {
        ExampleHostRun.setGameMetaData(server().baseUrl());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        KwSDK.init(game);
        waitUntil("start config", () -> UserStore.getStartInfo() != null);
        return game;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the Activity that the code under test asked for last, asserting its class. */
    public static <T extends Activity> T nextActivity(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no Activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A view looked up by its resource name, as the SDK itself does. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(View root, String idName) {
        T view = (T) root.findViewById(ResourceUtils.getViewId(root.getContext(), idName));
        assertNotNull("no view " + idName, view);
        return view;
    }

    public static String string(String name) {
        return ResourceUtils.getString2(RuntimeEnvironment.getApplication(), name);
    }
}
