/*
 * Checks the SDK's statistics engine and local stores through the classes that startGame brings
 * up: crash and event rows in EventStore, the account file that AccountStore reads and writes
 * through CryptoUtil, the user and start configuration kept by UserStore, and switches that hide
 * user-center modules. Each test seeds the server's recorded State, locking it while doing so, as
 * uploaded does while reading it. It then drives the SDK and checks both the local store and what
 * the server recorded. Switches added for a test are removed in finally blocks, so later start
 * replies in the same process do not carry them.
 */
package com.galtavex.sdk;

import static com.galtavex.sdk.SdkTestSupport.cutOff;
import static com.galtavex.sdk.SdkTestSupport.nextActivity;
import static com.galtavex.sdk.SdkTestSupport.reconnect;
import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.view;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SwitchInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.stat.CrashHandler;
import com.galtavex.sdk.stat.EventBatch;
import com.galtavex.sdk.stat.EventStore;
import com.galtavex.sdk.view.UserCenterActivity;
import com.galtavex.stub.server.State;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The statistics engine and the local stores, through the classes the SDK joins at init. */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class StoresAndStatsTest {

    @Test
    public void eventsAreKeptAfterAFailedUploadAndDeletedAfterASuccessfulOne() throws Exception {
        startGame();
        // startGame must already have made CrashHandler the process-wide handler. The block below
        // swaps that handler out and must put it back.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A unique label marks every row and upload of this run, so rows and uploaded can ignore
        // data that other tests left in the shared store and server.
        String tag = "t" + System.nanoTime();
        // The backend out of reach: statistics is built afresh against a closed port.
        Method statistics = MainApi.class.getMethod("statistics", EventBatch.class);
        cutOff(statistics);
        try {
            // A crash is stored as an error row, then handed on to the handler that was there before.
            List<Throwable> handedOn = new ArrayList<>();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            // This is installed before the new CrashHandler is built and called, so the handler it
            // hands on to is this collecting lambda and not the real one. The finally block
            // restores the real one even if the call throws.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            try {
                new CrashHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(tag));
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(installed);
            }
            assertEquals(tag, handedOn.get(0).getMessage());
            // Event type 2 marks the error row. Its stackTrace starts with the exception's
            // toString form, class name, colon, message.
            assertEquals(2, rows(tag).get(0).eventType);
            assertTrue(rows(tag).get(0).stackTrace.startsWith(IllegalStateException.class.getName() + ": " + tag));

            // The toast count is taken before logging, so a count that grows proves that the
            // upload attempt against the closed port failed and was reported.
            int toasts = ShadowToast.shownToastCount();
            Analytics.logEvent("Count", tag);
            Analytics.recordTimedEvent("Timed", tag, 1000L, 5L);
            Analytics.logEvent("Count", tag);
            waitUntil("the failed upload", () -> ShadowToast.shownToastCount() > toasts);
            // Four rows are the error row plus three count-type events, the timed one included.
            // All are kept because the upload failed.
            waitUntil("3 count rows", () -> rows(tag).size() == 4);
            // Rows come back in insertion order: error, Count, Timed, Count. Index 2 is therefore
            // the timed event.
            EventStore.EventRecord timed = rows(tag).get(2);
            assertEquals(1, timed.eventType);
            assertEquals("Timed", timed.eventId);
            assertEquals(5L, (long) timed.duration);
            assertEquals(1000L, timed.startTime);
        } finally {
            // The statistics call is restored even when an assertion above fails. Otherwise every
            // later upload in the process would hit the closed port.
            reconnect(statistics);
        }

        // The tag + "-next" label does not equal tag, so rows and uploaded skip these three
        // events. They only prompt another upload, which must also carry the four rows kept from
        // the failed attempt.
        for (int i = 0; i < 3; i++) {
            Analytics.logEvent("Count", tag + "-next");
        }
        waitUntil("the upload", () -> uploaded(tag).size() == 4);
        // Stored rows disappear only after the server has received them.
        waitUntil("rows deleted", () -> rows(tag).isEmpty());
        List<Map<?, ?>> sent = uploaded(tag);
        // uploaded lists every error event before any count event, so index 0 is the crash and
        // indexes 1 to 3 follow insertion order.
        assertTrue(((String) sent.get(0).get("stackTrace")).contains(tag));
        assertEquals("Count", sent.get(1).get("eventId"));
        assertEquals("Timed", sent.get(2).get("eventId"));
        // Numbers arrive as doubles in the server's untyped maps, hence 5.0 and 1000.0 rather than
        // longs.
        assertEquals(5.0, sent.get(2).get("duration"));
        assertEquals(1000.0, sent.get(2).get("startTime"));
    }

    /** The stored rows of this test, in insertion order. */
    private static List<EventStore.EventRecord> rows(String tag) {
        List<EventStore.EventRecord> rows = new ArrayList<>();
        for (EventStore.EventRecord row : EventStore.queryEvents()) {
            // && binds tighter than ||, so the null check guards only the contains call. A row
            // matches either by its label or by a crash trace that mentions the tag.
            if (tag.equals(row.label) || row.stackTrace != null && row.stackTrace.contains(tag)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The events of this test the stand-in received: error events first, then count events. */
    private static List<Map<?, ?>> uploaded(String tag) {
        List<Map<?, ?>> events = new ArrayList<>();
        State state = server().state();
        synchronized (state) {
            // The list name is the outer loop, so errors from all batches come before any count
            // events. That is the order the test indexes.
            for (String list : new String[] {"errorEvents", "countEvents"}) {
                for (Map<String, Object> batch : state.statistics) {
                    for (Object item : (List<?>) batch.get(list)) {
                        Map<?, ?> event = (Map<?, ?>) item;
                        // String.valueOf turns a missing stackTrace into the text "null", so
                        // contains needs no null check. A tag of "t" plus digits never matches it.
                        if (tag.equals(event.get("label")) || String.valueOf(event.get("stackTrace")).contains(tag)) {
                            events.add(event);
                        }
                    }
                }
            }
        }
        return events;
    }

    /** The account file sits in the blank-named folder (external storage itself), ciphered with the blank key. */
    @Test
    public void accountFileIsReadAndWrittenThroughCryptoUtil() throws Exception {
        startGame();
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        File file = new File(Environment.getExternalStorageDirectory(), "kw.store.dev");
        // The parent folder is created first, so the write below does not fail on a fresh file
        // system.
        file.getParentFile().mkdirs();
        String earlier = "[{\"type\":\"2\",\"uName\":\"earlier\",\"uSign\":\"s1\",\"updateTime\":1}]";
        // The earlier account is written as ciphertext, through the same CryptoUtil call and key
        // that the decrypt further down uses.
        Files.write(file.toPath(), CryptoUtil.encrypt(earlier, "").getBytes(StandardCharsets.UTF_8));

        AccountStore store = AccountStore.getInstance();
        // Loading runs off the calling thread, so the test polls until exactly the one earlier
        // account is present.
        store.loadInBackground();
        waitUntil("accounts read", () -> store.getSignedAccounts() != null && store.getSignedAccounts().size() == 1
                && "earlier".equals(store.getSignedAccounts().get(0).getUserName()));
        assertEquals("s1", store.getSignedAccounts().get(0).getUserSign());

        store.saveAccount(AccountStore.Account.createSignedAccount("player", "s2", "game"));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved name is absent from the raw file bytes, which shows the file is stored only in
        // ciphered form.
        assertFalse(written.contains("player"));
        String plain = CryptoUtil.decrypt(written, "");
        assertTrue(plain, plain.contains("\"uName\":\"earlier\"") && plain.contains("\"uName\":\"player\""));
        // Signed accounts (type "2") are the name login's, the newest first; none is a phone account (type "1").
        assertEquals("player", store.getSignedAccounts().get(0).getUserName());
        assertEquals(2, store.getSignedAccounts().size());
        assertTrue(store.getPhoneAccounts().isEmpty());
        // Both added accounts are removed, so the shared file holds nothing from this test
        // afterwards. The second removal passes a freshly built account with the saved one's
        // fields.
        store.removeAccount(store.getSignedAccounts().get(1));
        store.removeAccount(AccountStore.Account.createSignedAccount("player", "s2", "game"));
    }

    @Test
    public void userAndStartConfigOutliveAReload() {
        State state = server().state();
        synchronized (state) {
            // The switch must be present before startGame, so the start reply stores it. The
            // finally block removes it again by dropping the last list entry.
            state.switches.add(State.item("key", "STORE_TEST", "status", 0));
        }
        try {
            startGame();
        } finally {
            synchronized (state) {
                state.switches.remove(state.switches.size() - 1);
            }
        }
        // setUser writes the user through UserStore, which is what the reload below reads back.
        UserStore.setUser(new Gson().fromJson("{\"userId\":7,\"userName\":\"player7\",\"session\":\"s7\"}",
                LoginUserInfo.class));
        // A new process: only what the stores wrote remains.
        UserStore.currentUser = null;
        // Both static caches are emptied, so getUser and getStartInfo must read what was written
        // before.
        UserStore.startInfo = null;
        assertEquals("player7", UserStore.getUser().getUserName());
        assertEquals("s7", UserStore.getUser().getSession());
        // The test switch was appended last, so it is the last entry of the stored switch list.
        SwitchInfo last = UserStore.getStartInfo().getSwitches().get(UserStore.getStartInfo().getSwitches().size() - 1);
        assertEquals("STORE_TEST", last.getKey());

        UserStore.clearUser();
        // clearUser leaves no user logged in for the tests that follow.
        assertFalse(UserStore.isLoggedIn());
    }

    /** User data from the server that names its current role keeps that role over the stored one. */
    @Test
    public void userDataKeepsTheRoleTheServerNames() {
        Gson gson = new Gson();
        // The stored user names role 1 as current.
        UserStore.setUser(gson.fromJson("{\"userId\":9,\"session\":\"s9\",\"currentSubAccount\":{\"id\":1}}",
                LoginUserInfo.class));
        // The server data lists roles 1 and 2 and names 2 as current. After selectDefaultServer,
        // the stored user should follow the server.
        UserStore.selectDefaultServer(gson.fromJson("{\"userId\":9,\"session\":\"s9\",\"subAccounts\":[{\"id\":1},"
                + "{\"id\":2}],\"currentSubAccount\":{\"id\":2}}", LoginUserInfo.class));
        // The cache is dropped, so getUser reads the stored record and not the object still held
        // in memory.
        UserStore.currentUser = null;
        assertEquals(2, UserStore.getUser().getCurrentSubAccountId());
        UserStore.clearUser();
    }

    /** The user center hides the module whose switch is off and shows the one whose switch is on. */
    @Test
    public void viewBindingHidesAViewWhoseSwitchIsOff() {
        State state = server().state();
        synchronized (state) {
            // COUPON with status 0 is off and should hide quanModule. INTEGRAL with status 1 is on
            // and should show integralModule.
            state.switches.add(State.item("key", "COUPON", "status", 0));
            state.switches.add(State.item("key", "INTEGRAL", "status", 1));
        }
        Activity game;
        try {
            game = startGame();
        } finally {
            synchronized (state) {
                // This clears the two switches appended above, once the start reply has carried
                // them.
                state.switches.subList(state.switches.size() - 2, state.switches.size()).clear();
            }
        }
        UserStore.setUser(new Gson().fromJson("{\"userId\":8,\"userName\":\"player8\",\"session\":\"s8\"}",
                LoginUserInfo.class));
        // The user center shows only for a logged-in user, hence the setUser just before.
        UserCenterActivity.start(game);
        View center = nextActivity(UserCenterActivity.class).getWindow().getDecorView();
        assertEquals(View.GONE, view(center, "quanModule").getVisibility());
        assertEquals(View.VISIBLE, view(center, "integralModule").getVisibility());
        UserStore.clearUser();
    }
}
