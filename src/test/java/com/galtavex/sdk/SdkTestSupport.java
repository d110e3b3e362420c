package com.galtavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.galtavex.http.ServiceProxy;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.stub.example.ExampleHostRun;
import com.galtavex.stub.server.StubServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.inject.Injector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.inject.Named;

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

    /** The backend out of reach for one call: the method is built afresh against a closed port. */
    public static void cutOff(Method method) throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServiceProxy.getInstance().methodCache.remove(method);
        ServiceProxy.getInstance().setBaseUrl("http://127.0.0.1:" + closedPort);
    }

    /** Undoes cutOff: the method is built afresh against the stand-in. */
    public static void reconnect(Method method) {
        ServiceProxy.getInstance().methodCache.remove(method);
        ServiceProxy.getInstance().setBaseUrl(server().baseUrl());
    }

    /**
     * The game's Activity after KwSDK.init, with the start config received from the stand-in. The
     * storage permission is granted, as a player would when the login screen asks for it.
     */
    public static Activity startGame() {
        ExampleHostRun.setGameMetaData(server().baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UserStore.startInfo = null;
        // FileProvider keeps the directories of the first Application it served; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        KwSDK.init(game);
        waitUntil("start config", () -> UserStore.startInfo != null);
        return game;
    }

    /**
     * A new player registered on the stand-in and signed in, left as the login screens leave one:
     * stored in UserStore, its session in the SDK's request headers, KwSDK.isLogin() true.
     */
    public static LoginUserInfo login() {
        LoginUserInfo[] user = new LoginUserInfo[1];
        ServiceProxy.getInstance().createService(MainApi.class).fastRegister().enqueue(new BaseCallback<LoginUserInfo>() {
            @Override
            protected void onSuccess(LoginUserInfo data) {
                user[0] = data;
            }
        });
        waitUntil("fastRegister", () -> user[0] != null);
        SdkConfig.setEnabled(false);
        UserStore.setUser(user[0]);
        SdkConfig.getCommonParams().put("session", user[0].getSession());
        return user[0];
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
        return ResourceUtils.getString(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Robolectric's runner, creating the providers of the manifest as each test's app starts, as a
     * device does (Robolectric has that step but leaves it off).
     */
    public static final class ProvidersAtStartRunner extends RobolectricTestRunner {
        private static final Injector INJECTOR = defaultInjector().bind(AndroidSandbox.TestEnvironmentSpec.class,
                new AndroidSandbox.TestEnvironmentSpec(ProvidersAtStart.class)).build();

        public ProvidersAtStartRunner(Class<?> testClass) throws InitializationError {
            super(testClass, INJECTOR);
        }
    }

    public static final class ProvidersAtStart extends AndroidTestEnvironment {
        public ProvidersAtStart(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            setInstallContentProviders(true);
        }
    }
}
