/*
 * Drives the SDK's payment entry points (KwSDK.pay, KwSDK.kwCoinRecharge, the host's JSON bridge
 * and YJSDKHelper) under Robolectric against the StubServer. It works the pay, recharge, coupon,
 * web pay and history screens through their views, looked up by resource name. setUp starts the
 * game, signs in a new player and sets the plugin config on the server's State, which every test
 * shares because server() keeps one server per JVM; tearDown empties what tests add to it. Each
 * test submits an order, then marks it paid or failed on the server and pumps the main looper
 * until a result arrives. Listener calls are recorded as strings so a whole sequence can be
 * compared in one assertion.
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
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.OrderItem;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.view.BuyHistoryActivity;
import com.galtavex.sdk.view.CouponActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.view.PayRechargeActivity;
import com.galtavex.sdk.view.webpay.WebPayActivity;
import com.galtavex.stub.server.State;
import com.sdk.helper.YJPayInfo;
import com.sdk.helper.YJSDKHelper;
import com.sdk.pay.YJPayListener;
import com.zenvivel.hgame.thirdsdk.HGameResultCallback;
import com.zenvivel.hgame.thirdsdk.HGameThirdSDKImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** KwSDK.pay and its bridges through PayGameActivity, each pay path, and the coupon round trip. */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class PayJobsTest {

    /**
     * Package of the pay plugin: the pluginConfig's packageName, the package installed in the
     * plugin tests and the prefix of the broadcast action the plugin answers with.
     */
    static final String PLUGIN = "com.galtavex.payment";

    Activity game;
    LoginUserInfo user;
    /**
     * The server's mutable State, the same object in every test since server() is a singleton, so
     * anything added here must be removed in tearDown.
     */
    State state;
    /**
     * Listener calls in order, compared through toString, e.g. "[paid <orderNo>]" or "[2
     * <message>]".
     */
    final List<String> results = new ArrayList<>();
    /**
     * Formats a success as "paid " plus the order number and a failure as its code, a space and
     * its message.
     */
    final KwPayListener listener = new KwPayListener() {
        @Override
        public void onPaySuccess(String orderNo) {
            results.add("paid " + orderNo);
        }

        @Override
        public void onPayFail(int code, String message) {
            results.add(code + " " + message);
        }
    };

    /**
     * startGame comes first so KwSDK.init has run before the player signs in; pay checks both.
     */
    @Before
    public void setUp() {
        game = startGame();
        user = login();
        state = server().state();
        // The config carries no sign here; the download test adds one later, and downloadUrl
        // points at the file that test places in state.files.
        state.pluginConfig = State.item("name", "kwpay", "packageName", PLUGIN,
                "downloadUrl", server().baseUrl() + "/files/kwpay.apk");
    }

    /**
     * The server and its State outlive each test, so pay methods, coupons, recharge options and
     * the plugin config are emptied, and the static user and session header are dropped.
     */
    @After
    public void tearDown() {
        state.payMethods.clear();
        state.coupons.clear();
        state.rechargeOptions.clear();
        state.pluginConfig = null;
        UserStore.clearUser();
        SdkConfig.getCommonParams().remove("session");
    }

    /** Runs the main looper, its clock 2 s on each round (the pay views query again after 2 s), until cond. */
    static void runUntil(String what, BooleanSupplier cond) {
        // waitUntil idles the looper without moving its clock; idleFor here moves the paused clock
        // 2 s per poll, so a screen that needs N delayed re-queries is satisfied after about N
        // polls, still within waitUntil's 10 s of real time.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return cond.getAsBoolean();
        });
    }

    /** The game's KwSDK.pay of 6 yuan with one pay method, the screen shown once its price is in. */
    PayGameActivity payScreen(String channel) {
        // A single pay method whose title is its channel, so the screen lists one row and selects
        // it.
        state.payMethods.add(State.item("channel", channel, "title", channel));
        // Amounts are in fen: 600 is shown as "6.00" once the server has priced the order.
        KwSDK.pay(game, new KwPayInfo(600, "60 gems", "cp-1"), listener);
        // nextActivity builds the screen from the Intent KwSDK.pay started; priced then waits for
        // the server's price.
        return priced(nextActivity(PayGameActivity.class));
    }

    static PayGameActivity priced(PayGameActivity pay) {
        // tvRealAmount is the price after any coupon; with no coupon, 600 shows as "6.00".
        runUntil("price", () -> text(pay, "tvRealAmount").equals("6.00"));
        return pay;
    }

    static String text(Activity activity, String id) {
        return ((TextView) view(activity.getWindow().getDecorView(), id)).getText().toString();
    }

    /** The order the submit placed on the stand-in. */
    State.Order submit(Activity pay) {
        // The new order is appended, so the index it lands at is the list size before the click;
        // this assumes each submit adds exactly one order.
        int before = state.orders.size();
        if (pay instanceof PayRechargeActivity) {
            ((PayRechargeActivity) pay).onClickSubmit(null);
        } else {
            ((PayGameActivity) pay).onClickSubmit(null);
        }
        // The order is placed from an HTTP thread, so the looper is idled until the server's list
        // grows.
        waitUntil("order", () -> state.orders.size() > before);
        return state.orders.get(before);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity called) {
        // The called screen must have finished itself; receiveResult then matches its start Intent
        // to the caller's request and delivers its result code and data to the caller's
        // onActivityResult.
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
                shadowOf(called).getResultIntent());
    }

    static <T extends Activity> T started(Class<T> type) {
        // Some screens are started only after an HTTP reply; peek leaves the Intent in place for
        // nextActivity to take.
        waitUntil(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextActivity(type);
    }

    /** A coupon of 0.29 yuan off any order. */
    void addCoupon() {
        // 0.29 off with minAmount 0 fits any price: 6.00 becomes 5.71 and 30 becomes 29.71;
        // expireTime is now plus 864000000 ms, i.e. ten days.
        state.coupons.add(State.item("couponId", 5, "name", "Spring", "description", "any order",
                "discountAmount", 0.29, "minAmount", 0, "expireTime", System.currentTimeMillis() + 864000000L,
                "usable", 1));
    }

    /** Picks the first coupon in CouponActivity, opened from the caller's coupon row. */
    static void pickCoupon(Activity caller, String row) {
        // The row is named "voucher" on PayGameActivity and "coupon" on PayRechargeActivity.
        view(caller.getWindow().getDecorView(), row).performClick();
        CouponActivity coupons = nextActivity(CouponActivity.class);
        AdapterView<?> list = view(coupons.getWindow().getDecorView(), "listView");
        // Waits until the list holds more than one item, then clicks position 0, the first coupon.
        runUntil("coupons", () -> list.getCount() > 1);
        list.performItemClick(null, 0, 0);
        returnResult(caller, coupons);
    }

    /**
     * Registers a package whose application meta-data holds the key "com.sfchannel.appkey"; the
     * Alipay app is installed with a null key, the plugin with "test-plugin".
     */
    static void installApp(String packageName, String appKey) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("com.sfchannel.appkey", appKey);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    static String loadedUrl(WebPayActivity web) {
        // The URL the web pay screen last loaded into its WebView, e.g. the server's base URL plus
        // "/pay/" plus the order number.
        return shadowOf((WebView) view(web.getWindow().getDecorView(), "webView")).getLastLoadedUrl();
    }

    @Test
    public void payNeedsAnInitialisedSdkAndAPlayer() {
        HashMap<String, String> params = new HashMap<>(SdkConfig.commonParams);
        SdkConfig.commonParams.clear();
        try {
            KwSDK.pay(game, new KwPayInfo(600, "60 gems", "cp-1"), listener);
            KwSDK.kwCoinRecharge(game, "cp-1", listener);
        } finally {
            SdkConfig.commonParams.putAll(params);
        }
        // Both pay and kwCoinRecharge report code 100 with the kw_sdk_uninit text to the listener.
        assertEquals("[100 " + string("kw_sdk_uninit") + ", 100 " + string("kw_sdk_uninit") + "]", results.toString());

        // With the SDK initialised but no user, pay only toasts kw_unlogin: the listener gets no
        // third call and no screen starts.
        UserStore.clearUser();
        KwSDK.pay(game, new KwPayInfo(600, "60 gems", "cp-1"), listener);
        assertEquals(string("kw_unlogin"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, results.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hostPaysWithAlipayFromItsJson() {
        List<String> host = new ArrayList<>();
        // A dynamic proxy records the name of each callback method the host receives; add's
        // boolean is returned from every call.
        HGameResultCallback callback = (HGameResultCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HGameResultCallback.class}, (proxy, method, args) -> host.add(method.getName()));
        state.payMethods.add(State.item("channel", "KWAlipayNative", "title", "Alipay"));
        state.payMethods.add(State.item("channel", "KWCoin", "title", "Coins"));
        // The Alipay app is installed for the native Alipay channel, and the two methods give the
        // list its two rows.
        installApp("com.eg.android.AlipayGphone", null);
        // The host's JSON: money 600 is priced as "6.00", and orderId, callbackURL, callbackInfo
        // and productName are expected back on the order.
        new HGameThirdSDKImpl(game, callback, null).pay("{\"money\":600,\"productName\":\"60 gems\","
                + "\"orderId\":\"cp-7\",\"callbackURL\":\"https://game.example/cb\",\"callbackInfo\":\"r1\"}");
        PayGameActivity pay = priced(nextActivity(PayGameActivity.class));
        assertEquals("6.00", text(pay, "tvOriginAmount"));
        assertEquals("0", text(pay, "couponCount"));
        assertEquals(2, ((AdapterView<?>) view(pay.getWindow().getDecorView(), "listView")).getCount());

        // Makes the next PayTask result report paid.
        PayTask.setNextResultPaid(true);
        State.Order order = submit(pay);
        // The first method, KWAlipayNative, is the one selected by default, and the order carries
        // the host's fields as sent.
        assertEquals("KWAlipayNative 600 cp-7 https://game.example/cb r1 60 gems", order.channel + " " + order.amount
                + " " + order.cpOrderId + " " + order.callbackUrl + " " + order.callbackInfo + " " + order.subject);
        // Once the server reports the order paid, the screen tells the host onPaySuccess and
        // finishes.
        state.markPaid(order.orderNo);
        runUntil("host told", () -> !host.isEmpty());
        assertEquals("[onPaySuccess]", host.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void alipayCancelStaysOnTheScreenAndBackReportsTheCancel() {
        installApp("com.eg.android.AlipayGphone", null);
        PayGameActivity pay = payScreen("KWAlipayNative");
        submit(pay);
        runUntil("cancel toast", () -> string("kw_user_cancel").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());
        assertFalse(pay.isFinishing());

        // Only leaving the screen reports the cancel, as code 1 with the kw_user_cancel text.
        pay.onBackPressed();
        assertEquals("[1 " + string("kw_user_cancel") + "]", results.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void yiJieH5PaysInWebPayActivity() {
        state.payMethods.add(State.item("channel", "YiJieAlipayH5", "title", "Alipay H5"));
        List<String> yj = new ArrayList<>();
        YJPayInfo info = new YJPayInfo();
        info.setMoney(600);
        info.productName = "60 gems";
        info.orderid = "cp-2";
        YJSDKHelper.pay(game, info, new YJPayListener() {
            @Override
            public void paySuccess(String orderNo) {
                yj.add("paid " + orderNo);
            }

            @Override
            public void payFail(int code, String msg) {
                yj.add(code + " " + msg);
            }
        });
        PayGameActivity pay = priced(nextActivity(PayGameActivity.class));
        State.Order order = submit(pay);
        // The H5 channel opens WebPayActivity on the server's "/pay/<orderNo>" page.
        WebPayActivity web = started(WebPayActivity.class);
        assertEquals(server().baseUrl() + "/pay/" + order.orderNo, loadedUrl(web));

        // The order is marked paid before btnSubmit, so the status query that follows the returned
        // result finds it paid.
        state.markPaid(order.orderNo);
        view(web.getWindow().getDecorView(), "btnSubmit").performClick();
        returnResult(pay, web);
        runUntil("result", () -> !yj.isEmpty());
        assertEquals("[paid " + order.orderNo + "]", yj.toString());
    }

    @Test
    public void webPayCancelIsAUserCancel() {
        PayGameActivity pay = payScreen("YiJieWechatH5");
        submit(pay);
        WebPayActivity web = started(WebPayActivity.class);
        view(web.getWindow().getDecorView(), "btnCancel").performClick();
        returnResult(pay, web);
        runUntil("cancel toast", () -> string("kw_user_cancel").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void payPageLinkToAnAppNotInstalledKeepsThePayPage() {
        PayGameActivity pay = payScreen("YiJieWechatH5");
        submit(pay);
        WebPayActivity web = started(WebPayActivity.class);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves a started Intent, as a device without the app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = view(web.getWindow().getDecorView(), "webView");
        // No app handles the examplepay scheme, yet the link is reported handled and the web pay
        // screen stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://pay?no=1#Intent;scheme=examplepay;end"));
        assertFalse(web.isFinishing());
    }

    @Test
    public void huiFuBaoOrderLeftUnpaidIsNotFound() {
        PayGameActivity pay = payScreen("HuiFuBaoWechatH5");
        State.Order order = submit(pay);
        WebPayActivity web = started(WebPayActivity.class);
        assertEquals(server().baseUrl() + "/pay/" + order.orderNo, loadedUrl(web));

        view(web.getWindow().getDecorView(), "btnSubmit").performClick();
        returnResult(pay, web);
        runUntil("result", () -> !results.isEmpty());
        assertEquals("[2 " + string("kw_find_no_order") + "]", results.toString());
        assertEquals(6, order.queries);
    }

    @Test
    public void missingPayPluginIsOfferedForDownloadThenInstalledOnlyWithItsSign() {
        // The file the server serves at the plugin config's downloadUrl.
        state.files.put("kwpay.apk", new byte[] {'P', 'K', 3, 4});
        PayGameActivity pay = payScreen("PayCenterAlipayNative");
        // The plugin is not installed, so submit asks with the kw_no_install_alipay_plugin dialog;
        // its positive button starts the download.
        pay.onClickSubmit(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("kw_no_install_alipay_plugin"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no sign in the plugin config, the check-failed toast shows and no installer is
        // started.
        waitUntil("check", () -> "插件检测失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // resetPageCount lets the screen query again, and runUntil waits until the plugin's config
        // carries the sign.
        state.pluginConfig.put("sign", "10893fd7cff66dca193f658ca9438d15");
        pay.resetPageCount();
        runUntil("signed config", () -> pay.getPayPlugin().getPluginConfig().getSign() != null);
        pay.onClickSubmit(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] installer = new Intent[1];
        waitUntil("installer", () -> (installer[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        // The downloaded file is handed to the installer as an ACTION_VIEW of the APK MIME type,
        // and the listener is still not called.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive",
                installer[0].getAction() + " " + installer[0].getType());
        assertTrue(results.isEmpty());
    }

    @Test
    public void payPluginPaysAndAnswersByBroadcast() {
        // With the plugin installed, submit starts its .PayActivity instead of offering a
        // download.
        installApp(PLUGIN, "test-plugin");
        PayGameActivity pay = payScreen("PayCenterAlipayNative");
        State.Order order = submit(pay);
        Intent[] started = new Intent[1];
        runUntil("plugin started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(PLUGIN + "/.PayActivity", started[0].getComponent().flattenToShortString());
        // The plugin gets the order number as client_order_no and the price in fen as a long, 600.
        assertEquals(order.orderNo, started[0].getStringExtra("client_order_no"));
        assertEquals(600, started[0].getLongExtra("price", 0));

        state.markPaid(order.orderNo);
        // The plugin answers by broadcast with the order number and result true; the screen then
        // checks the order on the server, marked paid just before.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.galtavex.payment.action")
                .putExtra("client_order_no", order.orderNo).putExtra("result", true));
        runUntil("result", () -> !results.isEmpty());
        assertEquals("[paid " + order.orderNo + "]", results.toString());
    }

    @Test
    public void coinPaymentFailedOnTheServerIsReported() {
        PayGameActivity pay = payScreen("KWCoin");
        State.Order order = submit(pay);
        // Changed under the State's monitor, as the history test also does, because the server
        // reads orders on its own threads.
        synchronized (state) {
            order.status = "Fail";
        }
        runUntil("result", () -> !results.isEmpty());
        // A server-side "Fail" reaches the listener as code 2 with the kw_pay_fail text, and the
        // screen finishes.
        assertEquals("[2 " + string("kw_pay_fail") + "]", results.toString());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void couponPickedLowersThePriceAndDontUseDropsIt() {
        addCoupon();
        PayGameActivity pay = payScreen("KWCoin");
        // The coupon count shows "1" once the server's coupons for this order are in.
        runUntil("coupon count", () -> text(pay, "couponCount").equals("1"));

        pickCoupon(pay, "voucher");
        // After a pick the row shows the discount, 0.29 yuan, and the price becomes 6.00 − 0.29 =
        // 5.71.
        assertEquals("已优惠0.29元", text(pay, "couponCount"));
        runUntil("price with coupon", () -> text(pay, "tvRealAmount").equals("5.71"));

        view(pay.getWindow().getDecorView(), "voucher").performClick();
        CouponActivity coupons = nextActivity(CouponActivity.class);
        // dontUseBtn returns without a coupon: the row shows the count again and the price goes
        // back to 6.00.
        view(coupons.getWindow().getDecorView(), "dontUseBtn").performClick();
        returnResult(pay, coupons);
        assertEquals("1", text(pay, "couponCount"));
        priced(pay);
    }

    @Test
    public void switchingThePayMethodCountsTheCouponsForItInPayAndRecharge() {
        state.payMethods.add(State.item("channel", "KWCoin", "title", "Coins"));
        addCoupon();
        // The coupon is limited to YiJieAlipayH5, while KWCoin, added first, is the row selected
        // by default, so the count starts at "0".
        state.coupons.get(0).put("channel", "YiJieAlipayH5");
        PayGameActivity pay = payScreen("YiJieAlipayH5");
        runUntil("coupon count", () -> text(pay, "couponCount").equals("0"));
        ((AdapterView<?>) view(pay.getWindow().getDecorView(), "listView")).performItemClick(null, 1, 1);
        runUntil("coupon count for Alipay", () -> text(pay, "couponCount").equals("1"));

        state.rechargeOptions.add(State.item("price", 1000, "coins", 100));
        // The recharge screen lists the same two methods and recounts the same way when position 1
        // is picked.
        KwSDK.kwCoinRecharge(game, "cp-9", listener);
        PayRechargeActivity recharge = nextActivity(PayRechargeActivity.class);
        AdapterView<?> methods = view(recharge.getWindow().getDecorView(), "listView");
        runUntil("pay methods", () -> methods.getCount() == 2 && text(recharge, "couponCount").equals("0"));
        methods.performItemClick(null, 1, 1);
        runUntil("recharge coupon count for Alipay", () -> text(recharge, "couponCount").equals("1"));
    }

    @Test
    public void rechargeOptionsCouponAndCustomAmountThenPay() {
        // Recharge prices in fen: 1000 shows as ¥10 on the pay button and 3000 as ¥30.
        state.rechargeOptions.add(State.item("price", 1000, "coins", 100));
        state.rechargeOptions.add(State.item("price", 3000, "coins", 300));
        state.exchangeRate = State.item("yuan", 0.57, "coins", 5);
        state.payMethods.add(State.item("channel", "HuiFuBaoWechatH5", "title", "WeChat"));
        addCoupon();
        KwSDK.kwCoinRecharge(game, "cp-9", listener);
        PayRechargeActivity recharge = nextActivity(PayRechargeActivity.class);
        AdapterView<?> methods = view(recharge.getWindow().getDecorView(), "listView");
        runUntil("price and pay methods", () -> text(recharge, "btnSubmit").equals("立即支付¥10")
                && methods.getCount() == 1);
        // The exchange rate is shown as 0.57 yuan for 5 platform coins; the new player has a
        // balance of 0.00.
        assertEquals("0.57元=5平台币", text(recharge, "tvRatio"));
        assertEquals(user.getUserName() + " 0.00", text(recharge, "tvAccount") + " " + text(recharge, "tvBalance"));
        AdapterView<?> grid = view(recharge.getWindow().getDecorView(), "gridView");
        // The second option moves the button to ¥30.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("立即支付¥30", text(recharge, "btnSubmit"));

        pickCoupon(recharge, "coupon");
        assertEquals("已优惠0.29元", text(recharge, "couponCount"));
        // With the coupon, 30 − 0.29 = 29.71.
        runUntil("price with coupon", () -> text(recharge, "btnSubmit").equals("立即支付¥29.71"));

        EditText amount = view(recharge.getWindow().getDecorView(), "edInput");
        amount.performClick();
        // A typed amount of 50 yuan replaces the option, and the coupon is dropped: the button
        // shows ¥50.
        amount.setText("50");
        assertEquals("立即支付¥50", text(recharge, "btnSubmit"));
        State.Order order = submit(recharge);
        // The order is 5000 fen of KWCoin for cp-9 with no couponId.
        assertEquals("5000 KWCoin cp-9 null", order.amount + " " + order.gameType + " " + order.cpOrderId + " " + order.couponId);
        // The only method, HuiFuBaoWechatH5, opens the web pay screen.
        WebPayActivity web = started(WebPayActivity.class);
        state.markPaid(order.orderNo);
        view(web.getWindow().getDecorView(), "btnSubmit").performClick();
        returnResult(recharge, web);
        runUntil("result", () -> !results.isEmpty());
        assertEquals("[paid " + order.orderNo + "]", results.toString());
    }

    @Test
    public void rechargeHistoryIsGroupedByMonthAndPaged() {
        Calendar time = Calendar.getInstance();
        // A fixed time is used, and each order adds i ms to it, so orders within a month keep a
        // set order.
        time.set(2026, Calendar.FEBRUARY, 15, 12, 0);
        synchronized (state) {
            // Twelve paid orders of 1000 fen: i 0–6 in the earlier month, i 7–11 in the later one;
            // i 11, the newest, is a game purchase, the rest coin recharges.
            for (int i = 0; i < 12; i++) {
                State.Order order = new State.Order();
                order.orderNo = "H" + user.getUserId() + "-" + i;
                order.status = "Paid";
                order.userId = user.getUserId();
                order.gameType = i == 11 ? "Game" : "KWCoin";
                order.subject = "60 gems";
                order.realAmount = 1000;
                time.set(Calendar.MONTH, i < 7 ? Calendar.FEBRUARY : Calendar.MARCH);
                order.createTime = time.getTimeInMillis() + i;
                state.orders.add(order);
            }
        }
        KwSDK.kwCoinRecharge(game, "cp-9", listener);
        PayRechargeActivity recharge = nextActivity(PayRechargeActivity.class);
        view(recharge.getWindow().getDecorView(), "tvChargeHistory").performClick();
        BuyHistoryActivity history = nextActivity(BuyHistoryActivity.class);
        ListView list = view(history.getWindow().getDecorView(), "orderRecordList");
        runUntil("both pages", () -> {
            // Each round selects the last item, moving the list to its end so the next page is
            // fetched; 14 items means both pages are in.
            list.setSelection(list.getCount() - 1);
            return list.getCount() == 14;
        });
        // Positions 0–4 hold the later month's five orders and 5 the earlier month's heading; the
        // earlier month's seven orders follow, the oldest, i 0, at 12.
        OrderItem heading = (OrderItem) list.getItemAtPosition(5);
        assertEquals("true 2026年2月", heading.isHeading() + " " + heading.getMonth());
        assertEquals("H" + user.getUserId() + "-0", ((OrderItem) list.getItemAtPosition(12)).getOrderNo());
        list.setSelection(0);
        // Back at the top, the date bar shows the later month.
        runUntil("top", () -> text(history, "date").equals("2026年3月"));
        assertEquals(14, list.getCount());
        // Row 0 is the game purchase, shown with its subject and an icon.
        View gameRow = list.getAdapter().getView(0, null, list);
        assertEquals("60 gems", ((TextView) view(gameRow, "name")).getText().toString());
        assertNotNull(((ImageView) view(gameRow, "icon")).getDrawable());
    }
}
