package com.galtavex.sdk.net;

import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galtavex.http.RequestCall;
import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.sdk.SdkTestSupport;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.net.ObservableLoadStatus.LoadStatus;
import com.galtavex.stub.server.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainApi through ServiceProxy as SdkConfig.init joins them, against the backend stand-in. */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class MainApiTest {

    private static final String WRONG_PASSWORD = "用户名或密码错误";

    /**
     * Built from the ServiceProxy singleton, so each request carries whatever
     * SdkConfig.commonParams hold when it is sent, which commonParamsTravelAsHeaders relies on.
     */
    private final MainApi api = ServiceProxy.getInstance().createService(MainApi.class);

    /** What a BaseCallback was handed: the data of a success or the response of an error envelope. */
    static final class Reply<T> extends BaseCallback<T> {
        T data;
        ResponseEnvelope<T> error;
        /**
         * Set last in both callbacks, after data or error, so a waiter that sees it can read the
         * outcome; only one of data and error gets filled.
         */
        boolean done;

        @Override
        protected void onSuccess(T data) {
            this.data = data;
            done = true;
        }

        @Override
        protected void onError(ResponseEnvelope<T> response) {
            // Kept so BaseCallback's own error handling still runs; the login test checks the
            // toast that follows.
            super.onError(response);
            error = response;
            done = true;
        }
    }

    /**
     * Enqueues the request, then holds the test thread in waitUntil until either callback has set
     * done.
     */
    private static <T> Reply<T> call(RequestCall<T> request) {
        Reply<T> reply = new Reply<>();
        request.enqueue(reply);
        waitUntil("reply", () -> reply.done);
        return reply;
    }

    private LoginUserInfo register() {
        // Fast registration returns generated credentials; the password must be present because
        // the login test hashes it.
        LoginUserInfo user = call(api.fastRegister()).data;
        assertNotNull(user.getPassword());
        return user;
    }

    @Test
    public void loginReturnsTheUserAndAWrongPasswordReachesOnError() {
        startGame();
        LoginUserInfo registered = register();

        // Login sends the SHA-1 Base64 of the password, not the password itself.
        LoginUserInfo user = call(api.userNameLogin(registered.getUserName(),
                CryptoUtil.sha1Base64(registered.getPassword()))).data;
        assertEquals(registered.getUserId(), user.getUserId());
        assertEquals(registered.getUserName(), user.getUserName());
        assertNotNull(user.getSession());

        Reply<LoginUserInfo> wrong = call(api.userNameLogin(registered.getUserName(),
                CryptoUtil.sha1Base64(registered.getPassword() + "x")));
        assertNull(wrong.data);
        assertEquals(WRONG_PASSWORD, wrong.error.getMessage());
        assertEquals(WRONG_PASSWORD, ShadowToast.getTextOfLatestToast());
    }

    /** The session put in the common params after init travels as a header and names the user. */
    @Test
    public void commonParamsTravelAsHeaders() {
        startGame();
        // Saved so that the finally block can restore a session that was already in the shared
        // params.
        String before = SdkConfig.commonParams.get("session");
        LoginUserInfo registered = register();
        try {
            SdkConfig.commonParams.put("session", registered.getSession());
            assertEquals(registered.getUserName(), call(api.getUserInfo()).data.getUserName());

            // Without a session the same call ends in an error envelope with code 2.
            SdkConfig.commonParams.remove("session");
            Reply<LoginUserInfo> none = call(api.getUserInfo());
            assertNull(none.data);
            assertEquals(2, none.error.getCode());
        } finally {
            if (before != null) {
                SdkConfig.commonParams.put("session", before);
            }
        }
    }

    @Test
    public void loadStatusCallbackFollowsTheReply() {
        startGame();
        // The server thread reads the same State, so every change to it is made under its lock.
        State state = server().state();
        synchronized (state) {
            state.commentTypes.clear();
        }
        // An empty list ends in LOAD_EMPTY after LOADING.
        assertEquals(Arrays.asList(LoadStatus.LOADING_STATUS_LOADING, LoadStatus.LOADING_STATUS_LOAD_EMPTY),
                statuses(api.getCommentTypeList()));

        synchronized (state) {
            state.commentTypes.add(State.item("id", 1, "name", "Strategy"));
        }
        try {
            assertEquals(Arrays.asList(LoadStatus.LOADING_STATUS_LOADING, LoadStatus.LOADING_STATUS_LOADED),
                    statuses(api.getCommentTypeList()));
        } finally {
            synchronized (state) {
                // Cleared again so later tests start from an empty list.
                state.commentTypes.clear();
            }
        }

        // remove returns the old session, which the finally block restores; getUserInfo without
        // one ends in LOAD_ERROR.
        String before = SdkConfig.commonParams.remove("session");
        try {
            assertEquals(Arrays.asList(LoadStatus.LOADING_STATUS_LOADING, LoadStatus.LOADING_STATUS_LOAD_ERROR),
                    statuses(api.getUserInfo()));
        } finally {
            if (before != null) {
                SdkConfig.commonParams.put("session", before);
            }
        }
    }

    /**
     * Records each status the callback pushes and waits for two, LOADING and then the one for the
     * reply, so a third status would not be seen.
     */
    private static <T> List<LoadStatus> statuses(RequestCall<T> request) {
        List<LoadStatus> seen = new ArrayList<>();
        ObservableLoadStatus status = new ObservableLoadStatus();
        status.addListener(seen::add);
        request.enqueue(new LoadStatusCallback<T>(status));
        waitUntil("load status", () -> seen.size() == 2);
        return seen;
    }
}
