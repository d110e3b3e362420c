/*
 * Drives the SDK's user center end to end under Robolectric. It covers opening and closing it, the
 * home tab, the profile editor, the gift and activity lists, the open-server list, comments and
 * the floating button. Each test starts the game in setUp and usually logs in through
 * SdkTestSupport. It seeds the server's shared State, then opens UserCenterActivity through KwSDK,
 * YJSDKHelper or a built intent. It taps views found by resource name and polls with waitUntil
 * until the page reflects the server's replies. tearDown empties the server-wide lists the tests
 * seed, but per-user fields and comments stay. The helpers at the end locate views, fragments,
 * started intents and the float view.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galtavex.sdk.data.Comment;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.CryptoUtil;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.view.ActivityDetailFragment;
import com.galtavex.sdk.view.CommentDetailFragment;
import com.galtavex.sdk.view.CommentPublishFragment;
import com.galtavex.sdk.view.EditUserInfoFragment;
import com.galtavex.sdk.view.GiftCenterFragment;
import com.galtavex.sdk.view.OpenServerFragment;
import com.galtavex.sdk.view.PayRechargeActivity;
import com.galtavex.sdk.view.ReplyFragment;
import com.galtavex.sdk.view.StartBoxActivity;
import com.galtavex.sdk.view.UserCenterActivity;
import com.galtavex.sdk.view.UserCenterFragment;
import com.galtavex.sdk.view.dialog.ReportDialog;
import com.galtavex.sdk.widget.floatview.FloatViewManager;
import com.galtavex.stub.server.State;
import com.google.gson.Gson;
import com.sdk.helper.YJSDKHelper;
import com.sdk.usercenter.YJLoginListener;
import com.sdk.usercenter.YJUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class UserCenterJobsTest {

    /**
     * This is the game activity the SDK runs over. Some tests replace it with a fresh one after
     * changing the server state.
     */
    private Activity game;
    /**
     * This is the server's one State object, which the tests change while holding its lock.
     */
    private State state;

    @Before
    public void setUp() {
        game = startGame();
        state = server().state();
    }

    @After
    public void tearDown() {
        // The lock is held so no reply can be built from a half-cleared state. Without this
        // clearing, one test's switches, gifts or refusals would reach the next test's replies.
        synchronized (state) {
            state.switches.clear();
            state.news.clear();
            state.gameDetail.clear();
            state.contacts.clear();
            state.serviceTime = null;
            state.coupons.clear();
            state.gifts.clear();
            state.activities.clear();
            state.openServers.clear();
            state.commentTypes.clear();
            state.refuseNext.clear();
        }
    }

    @Test
    public void goUserCenterOpensTheTabsAndClosesByBackHideAndSwipe() {
        UserStore.clearUser();
        KwSDK.goUserCenter(game);
        // Without a logged-in user, the call shows the unlogged toast and starts no activity at
        // all.
        assertEquals(string("kw_unlogin"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login();
        // The bridge entry opens the same activity as KwSDK.goUserCenter.
        YJSDKHelper.enterUserCenter(game);
        UserCenterActivity center = nextActivity(UserCenterActivity.class);
        assertTrue(tab(center, "kw_tab_home") instanceof UserCenterFragment);
        openGiftTab(center);
        // Back pressed while on the gift tab finishes the whole activity, rather than returning to
        // the home tab.
        center.onBackPressed();
        waitUntil("closed by back", center::isFinishing);

        KwSDK.goUserCenter(game);
        UserCenterActivity hidden = nextActivity(UserCenterActivity.class);
        ((ViewGroup) view(root(hidden), "animView")).getChildAt(1).performClick();
        waitUntil("closed by hide", hidden::isFinishing);

        KwSDK.goUserCenter(game);
        UserCenterActivity swiped = nextActivity(UserCenterActivity.class);
        View swipe = view(root(swiped), "outAnimView");
        // Dragged leftwards past 40% of the width, released at a moderate speed (1250 px/s).
        int y = swipe.getHeight() / 2;
        long start = SystemClock.uptimeMillis();
        // The swipe uses 20-pixel moves that cover 60% of the width. For a width of 1000, steps is
        // 30, and the finger goes from x 995 to 395, 600 pixels in 480 ms.
        int steps = (int) (swipe.getWidth() * 0.6f / 20);
        // The drag starts 5 pixels inside the right edge, so the down event lands on the view.
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, swipe.getWidth() - 5, y, 0));
        for (int i = 1; i <= steps; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * i, MotionEvent.ACTION_MOVE,
                    swipe.getWidth() - 5 - 20 * i, y, 0));
        }
        // The release point and time equal those of the last move, so the measured speed stays at
        // one move per 16 ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * steps, MotionEvent.ACTION_UP,
                swipe.getWidth() - 5 - 20 * steps, y, 0));
        waitUntil("closed by swipe", swiped::isFinishing);
    }

    @Test
    public void userCenterRestoredBeforeInitCloses() {
        login();
        KwSDK.goUserCenter(game);
        // The activity is built from the intent that goUserCenter started, so it gets the same
        // extras as a real launch.
        ActivityController<UserCenterActivity> center = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        SdkConfig.getCommonParams().clear(); // a restored process, the SDK not yet initialised
        // recreate runs creation again as a restored process would. With the common params empty,
        // the activity finishes itself.
        center.recreate();
        assertTrue(center.get().isFinishing());
    }

    @Test
    public void homeTabShowsTheProfileContentAndContacts() {
        List<String> told = new ArrayList<>();
        // Before any init here, so that every start reply carries the switch.
        state.switches.add(State.item("key", "ACCOUNT_OTHER_GAME", "status", 0));
        YJSDKHelper.loginListener = null; // a game that has not logged in through the bridge yet
        YJSDKHelper.init(game);
        // Only the logout callback is recorded. It is checked after the change-role tap at the
        // end.
        YJSDKHelper.login(game, new YJLoginListener() {
            @Override
            public void loginSuccess(YJUserInfo info) {
            }

            @Override
            public void loginFail(String message) {
            }

            @Override
            public void logoutSuccess() {
                told.add("logout");
            }
        });
        // Activities started by the bridge's login are dropped, so nextActivity later finds the
        // user center.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LoginUserInfo info = login();
        // The user's server record. Its profile fields and the shared lists below are what the
        // home tab loads.
        State.User user = state.findUser(info.getUserName());
        synchronized (state) {
            user.phone = "13800000000";
            user.balance = 12.5;
            user.integral = 30;
            // The role is inserted at the front of the list, ahead of any role the login created.
            // The tab shows it as the current role.
            user.roles.add(0, State.item("id", 501, "roleId", "r1", "roleName", "Hero", "level", "9", "serverName", "S1"));
            state.coupons.add(State.item("couponId", 1, "usable", 1));
            state.news.add(State.item("id", 1, "type", "Strategy", "title", "Tips"));
            state.news.add(State.item("id", 2, "type", "News", "title", "Patch"));
            state.gameDetail.put("rebateContent", "Rebate\nline 2\nline 3\nline 4\nline 5");
            state.serviceTime = "9:00-18:00";
            state.contacts.add(State.item("type", "QQ", "value", "10001", "label", "QQ"));
            state.contacts.add(State.item("type", "Phone", "value", "400800", "label", "Tel"));
        }
        // The game is started again, so the start and login replies carry the seeded data.
        game = startGame();
        KwSDK.goUserCenter(game);
        UserCenterActivity center = nextActivity(UserCenterActivity.class);
        View home = root(center);
        ViewGroup news = view(home, "kw_user_center_news");
        ViewGroup contacts = view(home, "serviceLayout");
        // Profile, news, contacts and rebate text load separately, so the wait covers all four
        // before any assertion.
        waitUntil("profile, news and contacts", () -> text(home, "kw_user_center_phone").equals("13800000000")
                && news.getChildCount() == 2 && contacts.getChildCount() == 2
                && text(home, "kw_user_center_rebate_content").startsWith("Rebate"));
        // The default nickname is the kw_player text followed by the first 8 hex digits of the MD5
        // of "wk" plus the user id.
        assertEquals(string("kw_player") + md5("wk" + info.getUserId()).substring(0, 8), text(home, "kw_user_center_nickname"));
        // A balance of 12.5 is shown with two decimals.
        assertEquals("12.50", text(home, "kw_user_center_coin"));
        assertEquals("30", text(home, "integral"));
        // The one seeded coupon shows as a count of 1.
        assertEquals("1", text(home, "quan"));
        assertEquals("Hero", text(home, "curRole"));
        // The ACCOUNT_OTHER_GAME switch, added with status 0, hides this box.
        assertEquals(View.GONE, view(home, "kw_user_center_role_open_box").getVisibility());
        assertEquals(View.VISIBLE, view(home, "integralModule").getVisibility());
        // The news type Strategy is shown as the kw_raiders text, not as the raw value.
        assertEquals(string("kw_raiders"), text(news.getChildAt(0), "type"));
        assertEquals("Patch", text(news.getChildAt(1), "name"));
        assertEquals("9:00-18:00", text(home, "serviceTime"));

        news.getChildAt(0).performClick();
        // Tapping a news row starts StartBoxActivity. Only its sdk_key_action extra is checked.
        assertEquals(5, startedIntent(StartBoxActivity.class).getIntExtra("sdk_key_action", 0));
        contacts.getChildAt(0).performClick();
        // A null target accepts any component. The contact's value ends up in the data URI of the
        // started intent.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001", startedIntent(null).getDataString());
        contacts.getChildAt(1).performClick();
        assertEquals("tel:400800", startedIntent(null).getDataString());
        // With activity checks on, a start that nothing resolves fails, so the same tap now ends
        // in the dial-failure toast. The checks are switched off again for the later taps.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a tablet, no dialer
        contacts.getChildAt(1).performClick();
        assertEquals(string("kw_open_dial_fail"), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        click(home, "kw_user_center_rebate_fold");
        // The fold control toggles its own label between kw_fold and kw_watch_more.
        assertEquals(string("kw_fold"), text(home, "kw_user_center_rebate_fold"));
        click(home, "kw_user_center_rebate_fold");
        assertEquals(string("kw_watch_more"), text(home, "kw_user_center_rebate_fold"));

        click(home, "integralModule");
        // The integral module first asks for confirmation. StartBoxActivity starts only after
        // confirm.
        assertEquals(string("kw_integral_dialog_msg"), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        confirm();
        assertEquals(8, startedIntent(StartBoxActivity.class).getIntExtra("sdk_key_action", 0));
        click(home, "quanModule");
        confirm();
        assertEquals(7, startedIntent(StartBoxActivity.class).getIntExtra("sdk_key_action", 0));

        click(home, "kw_user_center_recharge_btn");
        // The recharge button opens PayRechargeActivity. startedIntent asserts the target itself.
        startedIntent(PayRechargeActivity.class);

        click(home, "changeRole");
        // Change role closes the screens and reaches the game through the logout callback
        // registered above.
        waitUntil("screens closed", center::isFinishing);
        assertTrue(told.contains("logout"));
    }

    @Test
    public void editProfileChangesNicknamePhonePasswordAndRealName() {
        LoginUserInfo info = login();
        State.User user = state.findUser(info.getUserName());
        KwSDK.goUserCenter(game);
        UserCenterActivity center = nextActivity(UserCenterActivity.class);
        View root = root(center);
        click(root, "kw_user_center_edit_layout");
        // The edit page is a fragment tagged with its class name, added on the same activity.
        waitUntil("edit page", () -> center.getSupportFragmentManager()
                .findFragmentByTag(EditUserInfoFragment.class.getName()) != null);

        click(root, "nicknameLayout");
        View dialog = dialog();
        type(dialog, "edNickname", "ab");
        click(dialog, "btnSubmit");
        // A two-letter nickname is refused on the client with the format toast, before any
        // request.
        assertEquals(string("kw_nickname_format_error"), ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed, so the user, the server record and both labels all hold
        // Neo1.
        type(dialog, "edNickname", "  Neo1  ");
        click(dialog, "btnSubmit");
        waitUntil("nickname", () -> "Neo1".equals(UserStore.getUser().getNickname()));
        assertEquals("Neo1", user.nickname);
        assertEquals("Neo1", text(root, "nickname"));
        assertEquals("Neo1", text(root, "kw_user_center_nickname"));

        click(root, "phoneLayout");
        dialog = dialog();
        type(dialog, "edPhone", "13900000001");
        click(dialog, "tvGetCode");
        // The reassigned dialog variable is copied into a local the lambda can use. The same is
        // done for password below.
        View bind = dialog;
        // After the code request, the 6-character code appears in edCode without typing, so the
        // test waits for it rather than entering one.
        waitUntil("code", () -> text(bind, "edCode").length() == 6);
        click(dialog, "btnSubmit");
        waitUntil("phone", () -> "13900000001".equals(user.phone));
        waitUntil("phone shown", () -> text(root, "kw_user_center_phone").equals("13900000001"));

        click(root, "passwordLayout");
        dialog = dialog();
        type(dialog, "edPhone", "13900000001");
        click(dialog, "tvGetCode");
        View password = dialog;
        waitUntil("code", () -> text(password, "edCode").length() == 6);
        type(dialog, "edPassword", "secret99");
        click(dialog, "btnSubmit");
        // The server keeps the new password as its sha1Base64 form in the user's sign field.
        waitUntil("password", () -> CryptoUtil.sha1Base64("secret99").equals(user.sign));

        click(root, "realNameLayout");
        dialog = dialog();
        type(dialog, "edRealname", "Li Lei");
        type(dialog, "edIDCard", "12345");
        click(dialog, "btnSubmit");
        // A 5-digit ID number is refused on the client. The 18-character one below is accepted and
        // sent.
        assertEquals(string("kw_idcard_format_error"), ShadowToast.getTextOfLatestToast());
        type(dialog, "edIDCard", "11010519491231002X");
        click(dialog, "btnSubmit");
        waitUntil("real name", () -> "11010519491231002X".equals(user.idCardNo));
        assertEquals("Li Lei", user.realName);
    }

    @Test
    public void giftTabReceivesGiftsAndPagesGiftsAndActivities() {
        LoginUserInfo info = login();
        synchronized (state) {
            for (int i = 1; i <= 12; i++) {
                // Twelve gifts are more than the first page of 10. Each has 5 codes, none taken
                // yet.
                state.gifts.add(State.item("id", i, "name", "Gift " + i, "description", "d", "total", 5, "received", 0, "useType", 0));
                state.activities.add(State.item("id", i, "title", "Event " + i));
            }
            // Gift 2 already holds a code for this user, so its row shows the code instead of a
            // receive action.
            state.findUser(info.getUserName()).giftCodes.put(2L, "OLDCODE");
        }
        KwSDK.goUserCenter(game);
        UserCenterActivity center = nextActivity(UserCenterActivity.class);
        openGiftTab(center);
        View giftPage = tab(center, "kw_tab_gift").getView();
        ListView gifts = view(giftPage, "giftList");
        // Each poll scrolls to the end, which asks for the next page, until all 12 rows are held.
        waitUntil("all gift pages", () -> scrolledToEnd(gifts) == 12);
        gifts.setSelection(0);
        // getChildAt indexes the visible children, so the list is scrolled back to make children 0
        // and 1 gifts 1 and 2.
        waitUntil("first rows", () -> gifts.getFirstVisiblePosition() == 0);
        TextView received = view(gifts.getChildAt(1), "giftCode");
        Spanned code = (Spanned) received.getText();
        assertEquals(string("kw_gift_code") + "OLDCODE", code.toString());
        // The code part is colored with kw_primary_color through a ForegroundColorSpan.
        assertEquals(ResourceUtils.getColor(ResourceUtils.getColorId(center, "kw_primary_color")),
                code.getSpans(0, code.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        click(gifts.getChildAt(1), "giftView");
        ClipboardManager clipboard = (ClipboardManager) center.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping a gift already received copies its code to the clipboard instead of requesting
        // one.
        assertEquals("OLDCODE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(gifts.getChildAt(0), "giftView");
        waitUntil("code dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        String handedOut = state.findUser(info.getUserName()).giftCodes.get(1L);
        // Tapping gift 1 makes the server hand out a code, and the dialog shows that same code.
        assertEquals(handedOut, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        click(giftPage, "tabActivity");
        ListView activities = view(giftPage, "activityList");
        waitUntil("all activity pages", () -> scrolledToEnd(activities) == 12);
        // When scrolled to the end, the last child is the footer, so count minus 2 is the last
        // row.
        assertEquals("Event 12", text(activities.getChildAt(activities.getChildCount() - 2), "activityTitle"));
        activities.setSelection(0);
        waitUntil("first row", () -> activities.getFirstVisiblePosition() == 0);
        activities.performItemClick(activities.getChildAt(0), 0, 0);
        // Tapping an activity row opens ActivityDetailFragment on the same activity.
        waitUntil("activity detail", () -> center.getSupportFragmentManager()
                .findFragmentByTag(ActivityDetailFragment.class.getName()) != null);
    }

    @Test
    public void giftPagesAreRetriedOnceAndReloadAfterAnError() {
        login();
        synchronized (state) {
            for (int i = 1; i <= 12; i++) {
                // Each gift has one code left, with 4 of 5 received.
                state.gifts.add(State.item("id", i, "name", "Gift " + i, "total", 5, "received", 4, "useType", 0));
            }
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a player's finger leaves it
        KwSDK.goUserCenter(game);
        UserCenterActivity center = nextActivity(UserCenterActivity.class);
        openGiftTab(center);
        View giftPage = tab(center, "kw_tab_gift").getView();
        ListView gifts = view(giftPage, "giftList");
        // The first page holds 10 rows.
        waitUntil("first page", () -> rows(gifts) == 10);
        synchronized (state) {
            // A refusal is queued for the next getGameGiftList request, so the second page fails.
            state.refuseNext.add("getGameGiftList");
        }
        // After the refused page, the list keeps its 10 rows and the footer shows the load-error
        // text.
        waitUntil("page error", () -> scrolledToEnd(gifts) == 10
                && text(giftPage, "tvLoadEndStatus").equals(string("kw_load_error")));
        synchronized (state) { // retried by a tap on the footer, the list laid out meanwhile
            assertTrue(((View) view(giftPage, "lay_load_more_footer").getParent()).performClick());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The retry loads the second page, and the footer reports that there is no more data.
        waitUntil("all pages", () -> scrolledToEnd(gifts) == 12
                && text(giftPage, "tvLoadEndStatus").equals(string("kw_no_more_data")));

        gifts.setSelection(0);
        waitUntil("first row", () -> gifts.getFirstVisiblePosition() == 0);
        synchronized (state) {
            // Gift 1 is now fully received on the server, so the tap below fails and the tab shows
            // its error page.
            state.gifts.get(0).put("received", 5); // another player took the last one
        }
        click(gifts.getChildAt(0), "giftView");
        waitUntil("error page", () -> view(giftPage, "reloadBtn").isShown());
        click(giftPage, "reloadBtn");
        // Reload fetches the first page again. The first row now shows 0 codes left.
        waitUntil("reloaded", () -> !view(giftPage, "reloadBtn").isShown() && rows(gifts) == 10);
        assertEquals(string("kw_rest_number") + 0, text(gifts.getChildAt(0), "giftCode"));
    }

    @Test
    public void openServerPageListsEveryPage() {
        login();
        synchronized (state) {
            for (int i = 1; i <= 12; i++) {
                // The open times lie one to twelve minutes in the past, so later servers are
                // older.
                state.openServers.add(State.item("name", "Server " + i, "openTime", System.currentTimeMillis() - i * 60000L));
            }
        }
        // The page is opened directly through the jump extra, without going through the home tab.
        UserCenterActivity center = centerOn(OpenServerFragment.class.getName());
        ListView servers = view(root(center), "listView");
        waitUntil("all server pages", () -> scrolledToEnd(servers) == 12);
        // Server 12 is the last row, just before the footer.
        assertEquals("Server 12", text(servers.getChildAt(servers.getChildCount() - 2), "name"));
    }

    @Test
    public void commentsArePublishedLikedReportedAndRepliedTo() {
        LoginUserInfo info = login();
        synchronized (state) {
            state.commentTypes.add(State.item("id", "t1", "name", "Bug"));
            state.commentTypes.add(State.item("id", "t2", "name", "Idea"));
        }
        UserCenterActivity center = centerOn(CommentPublishFragment.class.getName());
        View root = root(center);
        ViewGroup types = view(root, "typeLayout");
        // The two seeded comment types arrive as two child views of typeLayout.
        waitUntil("comment types", () -> types.getChildCount() == 2);
        click(root, "publish");
        assertEquals(string("kw_content_empty"), ShadowToast.getTextOfLatestToast());
        // new char[201] is filled with '\0', which replace turns into 201 'x' characters. The
        // client refuses that length.
        type(root, "content", new String(new char[201]).replace('\0', 'x'));
        click(root, "publish");
        assertEquals(string("kw_publish_comment_over"), ShadowToast.getTextOfLatestToast());
        // The second type is selected, so the comment is published with type t2.
        types.getChildAt(1).performClick();
        type(root, "content", "Nice game");
        click(root, "publish");
        // The server appends each comment, so the last entry is the newest one.
        waitUntil("published", () -> !state.comments.isEmpty()
                && "Nice game".equals(state.comments.get(state.comments.size() - 1).get("content")));
        Map<String, Object> published = state.comments.get(state.comments.size() - 1);
        assertEquals("t2", published.get("type"));
        long id = ((Number) published.get("id")).longValue();
        synchronized (state) {
            // Two replies point to the published comment through originId. Their times 1 and 2 set
            // their order.
            state.comments.add(State.item("id", id + 1000, "originId", id, "content", "first", "time", 1L,
                    "user", State.item("nickname", "A")));
            state.comments.add(State.item("id", id + 1001, "originId", id, "content", "second", "time", 2L,
                    "user", State.item("nickname", "B")));
        }

        Bundle args = new Bundle();
        // A Gson round trip turns the server's map into a Comment, passed as the detail page's
        // argument.
        args.putParcelable("intent_comment_detail_comment", new Gson().fromJson(new Gson().toJson(published), Comment.class));
        center.showFragment(Fragment.instantiate(center, CommentDetailFragment.class.getName(), args));
        waitUntil("detail", () -> fragment(center, CommentDetailFragment.class) != null
                && fragment(center, CommentDetailFragment.class).getView() != null);
        View detail = fragment(center, CommentDetailFragment.class).getView();
        ListView replies = view(detail, "listView");
        // getCount includes views besides the two replies, one of them ahead of the replies. Child
        // 1 is therefore the first reply, newest first by default.
        waitUntil("replies, newest first", () -> replies.getCount() == 4
                && text(replies.getChildAt(1), "content").equals("second"));
        click(detail, "sort");
        // The sort control flips the order, so the older reply comes first.
        waitUntil("oldest first", () -> text(replies.getChildAt(1), "content").equals("first"));

        click(detail, "supportCount");
        waitUntil("liked", () -> text(detail, "supportCount").equals("1"));
        // The first tap likes the comment on the server. The second tap below removes the like and
        // shows the cancel toast.
        assertTrue(state.findUser(info.getUserName()).liked.contains(id));
        click(detail, "supportCount");
        waitUntil("unliked", () -> text(detail, "supportCount").equals("0"));
        assertEquals(string("kw_cancel_support"), ShadowToast.getTextOfLatestToast());

        click(detail, "report");
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof ReportDialog);
        click(report.getWindow().getDecorView(), "advertisement");
        // Choosing a reason shows a progress dialog. After 600 ms on the main looper, both it and
        // the report dialog are closed.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(report.isShowing());
        assertFalse(spinner.isShowing());

        click(detail, "comment");
        waitUntil("reply page", () -> fragment(center, ReplyFragment.class) != null
                && fragment(center, ReplyFragment.class).getView() != null);
        View reply = fragment(center, ReplyFragment.class).getView();
        type(reply, "content", "Thanks");
        click(reply, "publish");
        waitUntil("reply", () -> "Thanks".equals(state.comments.get(state.comments.size() - 1).get("content")));
        assertEquals(id, ((Number) state.comments.get(state.comments.size() - 1).get("originId")).longValue());
        // The detail page, under the reply page, reloads its replies.
        waitUntil("detail page reloaded with the reply", () -> replies.getAdapter().getCount() == 5);
        center.onBackPressed(); // left before the reply page closes itself
        // Five seconds of looper time let any delayed close of the reply page run. The detail page
        // must survive that close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(fragment(center, CommentDetailFragment.class));
    }

    @Test
    public void floatViewShowsOverTheGameOnlyAndOpensTheUserCenter() throws Exception {
        // SdkConfig registers its lifecycle callbacks once per process, on the first test's
        // Application; this test has an Application of its own.
        Field field = SdkConfig.class.getDeclaredField("lifecycleCallbacks");
        field.setAccessible(true);
        Application.ActivityLifecycleCallbacks callbacks = (Application.ActivityLifecycleCallbacks) field.get(null);
        Application app = RuntimeEnvironment.getApplication();
        // The callbacks are removed first, so they are never registered twice on the same
        // Application.
        app.unregisterActivityLifecycleCallbacks(callbacks);
        app.registerActivityLifecycleCallbacks(callbacks);
        // Overlay permission is granted, so the float view can be added to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        login();

        YJSDKHelper.showFloatView(game);
        assertNotNull(floatView());
        KwSDK.goUserCenter(game);
        nextActivity(UserCenterActivity.class);
        // The float view is hidden while the user center is in front.
        assertNull(floatView());
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        // A plain activity in front shows the float view again, and tapping it opens the user
        // center.
        floatView().performClick();
        nextActivity(UserCenterActivity.class);

        KwSDK.hideFloatView(game);
        next = Robolectric.buildActivity(Activity.class).setup();
        // After hideFloatView, a newly resumed activity does not bring the float view back.
        assertNull(floatView());
        KwSDK.showFloatView(next.get());
        assertNotNull(floatView());
        next.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Once the activity pauses and 600 ms pass on the looper, the float view is removed.
        assertNull(floatView());
    }

    // ---- helpers

    /** The float view in the window manager, or null when none is shown. */
    private static ImageView floatView() {
        // The last ImageView among the window manager's views is taken as the float view.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        ImageView found = null;
        for (View view : windows.getViews()) {
            if (view instanceof ImageView) {
                found = (ImageView) view;
            }
        }
        // The window contents and FloatViewManager's own flag must agree on whether the view is
        // showing.
        assertEquals(found != null, FloatViewManager.getInstance().isShowing());
        return found;
    }

    /** A user center opened on one of its pages, as its intent_user_center_jump extra asks. */
    private UserCenterActivity centerOn(String page) {
        Intent intent = new Intent(game, UserCenterActivity.class).putExtra("intent_user_center_jump", page);
        // The activity is built and set up directly, without the start queue that nextActivity
        // reads.
        return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
    }

    /**
     * The gift tab, as a tap on its indicator selects it. (Under Robolectric a TabHost keeps its
     * indicators outside the TabWidget, so they take no taps.)
     */
    private static void openGiftTab(UserCenterActivity center) {
        ((TabHost) view(root(center), "tabhost")).setCurrentTabByTag(string("kw_tab_gift"));
        waitUntil("gift tab", () -> tab(center, "kw_tab_gift") instanceof GiftCenterFragment);
    }

    /** Taps the latest dialog's confirm button; its listener runs from the main looper. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click listener, so its effects are visible when confirm returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment tab(UserCenterActivity center, String name) {
        // Tabs are tagged with their string-resource text, the same text openGiftTab selects by.
        return center.getSupportFragmentManager().findFragmentByTag(string(name));
    }

    private static Fragment fragment(UserCenterActivity center, Class<?> type) {
        // Pages other than tabs are tagged with their class name.
        return center.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** Scrolls the list to its end, which asks for the next page; the rows held so far. */
    private static int scrolledToEnd(ListView list) {
        // Selecting the last entry scrolls to the footer, which asks for another page. Callers
        // poll this until the row count stops growing at the expected number.
        list.setSelection(list.getCount() - 1);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static int rows(ListView list) {
        // Footer views are subtracted, so the result counts only data rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The next started Intent, asserting its target (any when null). */
    private static Intent startedIntent(Class<?> target) {
        // Each call removes the intent from the start queue, so successive calls see successive
        // starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (target != null) {
            assertEquals(target.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(View root, String id) {
        // performClick returns true only when a click listener handled the tap, so a view with no
        // listener fails here.
        assertTrue(id + " not clickable", view(root, id).performClick());
    }

    private static void type(View root, String id, String text) {
        ((TextView) view(root, id)).setText(text);
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static String md5(String text) {
        try {
            // The %032x format keeps leading zeros that BigInteger drops. A digest starting with
            // byte 0x0a gives "0a..." and not "a...", so substring(0, 8) takes the right digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
