// A plain stand-in for the SDK's backend (sign-in, accounts, orders and pay, content), not the real service.
package com.galtavex.stub.server;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PARTIAL;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Answers every MainApi path ("/api/" + method name) on 127.0.0.1 in the envelope
 * {"code": 0, "msg": "...", "data": ...}; a refused request gets code 1 (wrong name, password or
 * code, bad input) or 2 (no or unknown session) with a message. Replies come from {@link State}
 * and the request: GET arguments are query parameters, POST arguments the "data" of the JSON
 * body, the session the "session" header. Orders stay unpaid unless a test calls
 * {@link State#markPaid}. Also serves GET /files/name (ranges too), keeps PUT /files/name, shows
 * an activity's detail page (/files/activity/detail?id=N) and a page for an order's pay URL
 * (/pay/orderNo).
 *
 * <pre>StubServer server = StubServer.start(0); server.baseUrl(); server.state(); server.stop();</pre>
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final State state = new State();
    private final Random random = new Random();

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the port, or a free one for 0. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http);
        http.createContext("/api/", server::handleApi);
        http.createContext("/files/", server::handleFile);
        http.createContext("/pay/", server::handlePayPage);
        http.createContext("/files/activity/detail", server::handleActivityPage);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8990);
        System.out.println("Backend stand-in listening at " + server.baseUrl());
    }

    /** "http://127.0.0.1:port", the value for the com.sfchannel.baseurl meta-data. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
    }

    // ---- HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> reply;
        try {
            Call call = new Call(exchange);
            Object data;
            synchronized (state) {
                data = answer(method, call);
            }
            reply = State.item("code", 0, "msg", "ok", "data", data);
        } catch (Refused e) {
            reply = State.item("code", e.code, "msg", e.getMessage());
        } catch (UnknownPath e) {
            send(exchange, HTTP_NOT_FOUND, "text/plain", ("no such path " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, HTTP_OK, "application/json;charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (exchange.getRequestMethod().equals("PUT")) {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (state) {
                state.files.put(name, body);
            }
            Map<String, Object> reply = State.item("code", 0, "msg", "ok", "data",
                    State.item("url", baseUrl() + "/files/" + name));
            send(exchange, HTTP_OK, "application/json;charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file;
        synchronized (state) {
            file = state.files.get(name);
        }
        if (file == null) {
            send(exchange, HTTP_NOT_FOUND, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // "Range: bytes=start-" resumes a download: 206 with the rest and its Content-Range.
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of the range is used. On a 100-byte file, "bytes=10-19" gets 206 with
        // bytes 10-99, while an HTTP server that honours Range sends just bytes 10-19.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (start < file.length) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
                byte[] rest = new byte[file.length - start];
                System.arraycopy(file, start, rest, 0, rest.length);
                send(exchange, HTTP_PARTIAL, "application/octet-stream", rest);
                return;
            }
        }
        send(exchange, HTTP_OK, "application/octet-stream", file);
    }

    private void handlePayPage(HttpExchange exchange) throws IOException {
        String orderNo = exchange.getRequestURI().getPath().substring("/pay/".length());
        State.Order order = state.findOrder(orderNo);
        String text = order == null ? "No order " + orderNo
                : "Order " + orderNo + ": " + order.status + ". This stand-in takes no payment.";
        send(exchange, order == null ? HTTP_NOT_FOUND : HTTP_OK, "text/html;charset=utf-8",
                ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void handleActivityPage(HttpExchange exchange) throws IOException {
        Long id = new Call(exchange).lng("id");
        Map<String, Object> activity;
        synchronized (state) {
            activity = id == null ? null : find(state.activities, "id", id);
        }
        if (activity == null) {
            send(exchange, HTTP_NOT_FOUND, "text/plain", ("no activity " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, HTTP_OK, "text/html;charset=utf-8", ("<html><body><h1>" + activity.get("title") + "</h1><p>"
                + activity.get("content") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The arguments (query parameters of a GET, "data" of a POST body) and the session. */
    private static final class Call {
        final JsonObject args;
        final String session;

        Call(HttpExchange exchange) throws IOException {
            session = exchange.getRequestHeaders().getFirst("session");
            if (exchange.getRequestMethod().equals("GET")) {
                args = new JsonObject();
                // Values come from the raw query and are never percent-decoded, so "name=a%20b"
                // arrives as "a%20b", unlike the usual form decoding of query strings.
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            args.addProperty(pair.substring(0, eq), pair.substring(eq + 1));
                        }
                    }
                }
            } else {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JsonObject wrapper = body.isEmpty() ? null : GSON.fromJson(body, JsonObject.class);
                JsonElement data = wrapper == null ? null : wrapper.get("data");
                args = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
            }
        }

        String str(String key) {
            JsonElement e = args == null ? null : args.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        Long lng(String key) {
            String s = str(key);
            try {
                return s == null ? null : new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                return null;
            }
        }

        long lng(String key, long otherwise) {
            Long value = lng(key);
            return value != null ? value : otherwise;
        }
    }

    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class UnknownPath extends RuntimeException {
    }

    private static Refused refused(String message) {
        return new Refused(1, message);
    }

    // ---- the endpoints

    private Object answer(String method, Call call) {
        if (state.refuseNext.remove(method)) {
            throw refused("refused once");
        }
        switch (method) {
            // start and accounts
            case "start":
                return startConfig();
            case "getUserInfo":
                return userInfo(user(call), call.session);
            case "userNameLogin":
                return userNameLogin(call);
            case "fastRegister":
                return fastRegister();
            case "sendSms":
                return sendSms(call);
            case "phoneLogin":
                return phoneLogin(call);
            case "forgetPwd":
                return forgetPwd(call);
            case "modfifyPwd":
                return modifyPwd(call);
            case "bindPhone":
                return bindPhone(call);
            case "bindRealName":
                return bindRealName(call);
            case "updateUserInfo":
                return updateUserInfo(call);
            case "logout":
                user(call);
                state.sessions.remove(call.session);
                return null;
            // roles
            case "createRole":
                return newRole(user(call));
            case "submitRole":
                return submitRole(call);
            // pay
            case "getPayMethod":
                return State.item("payMethods", state.payMethods, "pluginConfig", state.pluginConfig);
            case "order":
                return order(call);
            case "orderQuery":
                return orderQuery(call);
            case "getPayCouponCount":
                return State.item("count", usableCoupons(call.lng("amount", 0), call.str("channel")).size());
            case "getCalculationOrderPriceSubmit":
                return State.item("realAmount", priceAfterCoupon(call.lng("amount", 0), call.lng("couponId"), call.str("channel")));
            case "getPaySelectCouponList":
                return page(state.coupons, (int) call.lng("offset", 0), PAGE_SIZE);
            case "payRechargeInfo":
                return State.item("options", state.rechargeOptions, "exchangeRate", state.exchangeRate);
            case "getOrderList":
                return orderList(call);
            // content
            case "getNotice":
                return state.notices.isEmpty() ? null : state.notices.get(state.notices.size() - 1);
            case "getCustomerService":
                return State.item("serviceTime", state.serviceTime, "contacts", state.contacts);
            case "getGameDetail":
                return state.gameDetail;
            case "getGameNewsList":
                return page(state.news, (int) call.lng("offset", 0), (int) call.lng("limit", PAGE_SIZE));
            case "getGameGiftList":
                return giftList(call);
            case "receiveGift":
                return receiveGift(call);
            case "getGameActivityList":
                return page(state.activities, (int) call.lng("offset", 0), (int) call.lng("limit", PAGE_SIZE));
            case "getOpenServerList":
                return State.item("serverTime", System.currentTimeMillis(),
                        "servers", page(state.openServers, (int) call.lng("offset", 0), PAGE_SIZE));
            case "getCommentTypeList":
                return state.commentTypes;
            case "getCommentCommentList":
                return commentList(call);
            case "publishComment":
                return publishComment(call);
            case "publishCommentComment":
                return publishReply(call);
            case "supportComment":
                return supportComment(call);
            case "getAntiAddiction": {
                State.User user = user(call);
                return State.item("state", isEmpty(user.realName) ? 0 : 1);
            }
            case "gitCodeVerify": {
                State.User user = user(call);
                String gifCode = call.str("gifCode");
                if (user.giftCodes.containsValue(gifCode)) {
                    return State.item("state", 1);
                }
                for (State.User other : state.users) {
                    if (other.giftCodes.containsValue(gifCode)) {
                        return State.item("state", 0);
                    }
                }
                throw refused("礼包码不存在");
            }
            // statistics and upload
            case "statistics":
                if (call.args != null) {
                    state.statistics.add(GSON.fromJson(call.args, Map.class));
                }
                return null;
            case "getOssToken":
                return ossToken(call);
            default:
                throw new UnknownPath();
        }
    }

    private Map<String, Object> startConfig() {
        Map<String, Object> serviceInfo = State.item(
                "apiUrl", baseUrl() + "/files/",
                "cdnUrl", baseUrl() + "/files/",
                "serviceTime", state.serviceTime,
                "contacts", state.contacts);
        return State.item("serviceInfo", serviceInfo, "switches", state.switches,
                "gameInfo", state.gameInfo, "notice", state.startNotice, "update", state.update,
                "gameBoxInfo", state.gameBoxInfo);
    }

    // ---- accounts

    private State.User user(Call call) {
        State.User user = call.session == null ? null : state.sessions.get(call.session);
        if (user == null) {
            throw new Refused(2, "登录已失效，请重新登录");
        }
        return user;
    }

    private State.User sessionUser(Call call) {
        return call.session == null ? null : state.sessions.get(call.session);
    }

    private State.User newUser() {
        State.User user = new State.User();
        user.userId = state.nextId++;
        user.userName = "kw" + user.userId;
        // Its default role: no account id until the game first enters with it.
        newRole(user).put("accountId", "");
        state.users.add(user);
        return user;
    }

    private Map<String, Object> login(State.User user) {
        String session = UUID.randomUUID().toString();
        state.sessions.put(session, user);
        return userInfo(user, session);
    }

    private Map<String, Object> userInfo(State.User user, String session) {
        return State.item("userId", user.userId, "session", session, "userName", user.userName,
                "phone", user.phone, "nickname", user.nickname, "avatar", user.avatar,
                "realName", user.realName, "balance", user.balance, "integral", user.integral,
                "couponNum", usableCoupons(Long.MAX_VALUE, null).size(), "subAccounts", user.roles);
    }

    private Object userNameLogin(Call call) {
        State.User user = state.findUser(call.str("userName"));
        if (user == null || user.sign == null || !user.sign.equals(call.str("userSign"))) {
            throw refused("用户名或密码错误");
        }
        return login(user);
    }

    /** A new user with a new name and password; the password comes back once, in plain text. */
    private Object fastRegister() {
        State.User user = newUser();
        String password = randomText("abcdefghjkmnpqrstuvwxyz23456789", 8);
        user.sign = sha1Base64(password);
        Map<String, Object> info = login(user);
        info.put("password", password);
        return info;
    }

    private Object sendSms(Call call) {
        String phone = call.str("phone");
        String page = call.str("page");
        if (isEmpty(phone)) {
            throw refused("请输入手机号");
        }
        State.User owner = state.findUserByPhone(phone);
        if ("BindPhone".equals(page)) {
            State.User user = user(call);
            if (owner != null && owner != user) {
                throw refused("该手机号已绑定其他账号");
            }
        } else if ("ResetPWD".equals(page) && owner == null) {
            if (sessionUser(call) == null) {
                throw refused("该手机号未绑定账号");
            }
        }
        State.SmsCode sms = new State.SmsCode();
        sms.smsId = (int) state.nextId++;
        sms.code = randomText("0123456789", 6);
        sms.page = page;
        state.smsCodes.put(phone, sms);
        return State.item("smsId", sms.smsId, "smsCode", sms.code);
    }

    /** Checks the code last sent to the phone (and its id when given) and uses it up. */
    private void checkCode(Call call) {
        String phone = call.str("phone");
        State.SmsCode sms = phone == null ? null : state.smsCodes.get(phone);
        Long smsId = call.lng("smsId");
        if (sms == null || !sms.code.equals(call.str("code")) || (smsId != null && smsId != sms.smsId)) {
            throw refused("验证码错误");
        }
        state.smsCodes.remove(phone);
    }

    private Object phoneLogin(Call call) {
        checkCode(call);
        State.User user = state.findUserByPhone(call.str("phone"));
        if (user == null) {
            user = newUser();
            user.phone = call.str("phone");
        }
        return login(user);
    }

    private Object forgetPwd(Call call) {
        State.User user = state.findUserByPhone(call.str("phone"));
        if (user == null) {
            throw refused("该手机号未绑定账号");
        }
        checkCode(call);
        user.sign = call.str("userSign");
        return State.item("userName", user.userName);
    }

    private Object modifyPwd(Call call) {
        State.User user = user(call);
        State.User owner = state.findUserByPhone(call.str("phone"));
        if (owner != null && owner != user) {
            throw refused("该手机号已绑定其他账号");
        }
        checkCode(call);
        user.sign = call.str("userSign");
        user.phone = call.str("phone");
        return null;
    }

    private Object bindPhone(Call call) {
        State.User user = user(call);
        State.User owner = state.findUserByPhone(call.str("phone"));
        if (owner != null && owner != user) {
            throw refused("该手机号已绑定其他账号");
        }
        checkCode(call);
        user.phone = call.str("phone");
        return null;
    }

    private Object bindRealName(Call call) {
        State.User user = user(call);
        if (isEmpty(call.str("realName")) || isEmpty(call.str("idCardNo"))) {
            throw refused("请填写姓名和身份证号");
        }
        user.realName = call.str("realName");
        user.idCardNo = call.str("idCardNo");
        return null;
    }

    private Object updateUserInfo(Call call) {
        State.User user = user(call);
        if (call.str("nickname") != null) {
            user.nickname = call.str("nickname");
        }
        return null;
    }

    // ---- roles

    private Map<String, Object> newRole(State.User user) {
        long id = state.nextId++;
        Map<String, Object> role = State.item("id", id, "accountId", String.valueOf(id),
                "serverId", 0L, "serverName", "", "roleId", "", "roleName", "", "level", "",
                "createTime", System.currentTimeMillis(), "enterable", false);
        user.roles.add(role);
        return role;
    }

    /** Updates the user's current role (KwRoleInfo.currentRoleId) or adds one. */
    private Object submitRole(Call call) {
        State.User user = user(call);
        if (call.args == null) {
            throw refused("角色信息为空");
        }
        Map<String, Object> role = null;
        for (Map<String, Object> r : user.roles) {
            if (number(r.get("id")) == call.lng("currentRoleId", 0)) {
                role = r;
            }
        }
        if (role == null) {
            role = newRole(user);
        }
        role.put("type", call.str("type"));
        role.put("roleId", call.str("roleId"));
        role.put("roleName", call.str("roleName"));
        role.put("level", call.str("level"));
        role.put("serverName", call.str("serverName"));
        role.put("serverId", call.lng("serverId", 0));
        return role;
    }

    // ---- pay

    private Object order(Call call) {
        State.User user = user(call);
        long amount = call.lng("amount", 0);
        if (amount <= 0) {
            throw refused("订单金额错误");
        }
        State.Order order = new State.Order();
        order.orderNo = "KW" + state.nextId++;
        order.status = "Create";
        order.userId = user.userId;
        order.channel = call.str("channel");
        order.gameType = call.str("gameType");
        order.subject = call.str("subject");
        order.cpOrderId = call.str("orderId");
        order.callbackUrl = call.str("callbackUrl");
        order.callbackInfo = call.str("callbackInfo");
        order.amount = amount;
        order.couponId = call.lng("couponId");
        order.realAmount = priceAfterCoupon(amount, order.couponId, order.channel);
        order.createTime = System.currentTimeMillis();
        state.orders.add(order);

        String payUrl = baseUrl() + "/pay/" + order.orderNo;
        String payParams = "orderNo=" + order.orderNo + "&amount=" + order.realAmount;
        return State.item("orderNo", order.orderNo, "status", order.status, "payType", order.channel,
                "payData", payParams, "payUrl", payUrl, "webPayParams", payUrl,
                "payOrderInfo", State.item("clientOrderNo", order.orderNo, "price", order.realAmount,
                        "payType", order.channel, "subject", order.subject, "notifyUrl", payUrl));
    }

    private Object orderQuery(Call call) {
        State.Order order = state.findOrder(call.str("orderNo"));
        if (order == null) {
            throw refused("订单不存在");
        }
        order.queries++;
        return State.item("status", order.status);
    }

    private Object orderList(Call call) {
        State.User user = user(call);
        List<Map<String, Object>> records = new ArrayList<>();
        for (State.Order order : state.orders) {
            if (order.userId == user.userId) {
                records.add(0, State.item("productName", order.subject, "orderNo", order.orderNo,
                        "status", order.status, "amount", order.realAmount, "type", order.gameType,
                        "createTime", order.createTime));
            }
        }
        return page(records, (int) call.lng("offset", 0), PAGE_SIZE);
    }

    /** Coupons in use, not expired, whose minimum (yuan) the amount (cents) reaches, for the channel (null: any). */
    private List<Map<String, Object>> usableCoupons(long amount, String channel) {
        List<Map<String, Object>> usable = new ArrayList<>();
        for (Map<String, Object> coupon : state.coupons) {
            long expireTime = number(coupon.get("expireTime"));
            if (number(coupon.get("usable")) > 0
                    && (expireTime == 0 || expireTime > System.currentTimeMillis())
                    && cents(coupon.get("minAmount")) <= amount
                    && (channel == null || coupon.get("channel") == null || channel.equals(coupon.get("channel")))) {
                usable.add(coupon);
            }
        }
        return usable;
    }

    private long priceAfterCoupon(long amount, Long couponId, String channel) {
        if (couponId == null) {
            return amount;
        }
        for (Map<String, Object> coupon : usableCoupons(amount, channel)) {
            if (number(coupon.get("couponId")) == couponId) {
                return Math.max(0, amount - cents(coupon.get("discountAmount")));
            }
        }
        throw refused("优惠券不可用");
    }

    // ---- content

    private Object giftList(Call call) {
        State.User user = sessionUser(call);
        List<Map<String, Object>> gifts = new ArrayList<>();
        for (Map<String, Object> gift : page(state.gifts, (int) call.lng("offset", 0), PAGE_SIZE)) {
            String code = user == null ? null : user.giftCodes.get(number(gift.get("id")));
            Map<String, Object> copy = new LinkedHashMap<>(gift);
            copy.put("code", code != null ? code : "");
            gifts.add(copy);
        }
        return gifts;
    }

    /** Hands the user a new code of the gift while some are left. */
    private Object receiveGift(Call call) {
        State.User user = user(call);
        long giftId = call.lng("giftId", 0);
        Map<String, Object> gift = find(state.gifts, "id", giftId);
        if (gift == null) {
            throw refused("礼包不存在");
        }
        if (user.giftCodes.containsKey(giftId)) {
            throw refused("已领取过该礼包");
        }
        long received = number(gift.get("received"));
        if (received >= number(gift.get("total"))) {
            throw refused("该礼包已被领完");
        }
        String code = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 10);
        user.giftCodes.put(giftId, code);
        gift.put("received", received + 1);
        Map<String, Object> copy = new LinkedHashMap<>(gift);
        copy.put("code", code);
        return copy;
    }

    private Object commentList(Call call) {
        State.User user = sessionUser(call);
        long commentId = call.lng("commentId", 0);
        List<Map<String, Object>> replies = new ArrayList<>();
        for (Map<String, Object> comment : state.comments) {
            if (comment.get("originId") != null && number(comment.get("originId")) == commentId) {
                Map<String, Object> copy = new LinkedHashMap<>(comment);
                copy.put("liked", user != null && user.liked.contains(number(comment.get("id"))) ? 1 : 0);
                replies.add(copy);
            }
        }
        replies.sort((a, b) -> Long.compare(number(a.get("time")), number(b.get("time"))) != 0
                ? Long.compare(number(a.get("time")), number(b.get("time")))
                : Long.compare(number(a.get("id")), number(b.get("id"))));
        if ("Desc".equals(call.str("sort"))) {
            Collections.reverse(replies);
        }
        return page(replies, (int) call.lng("offset", 0), PAGE_SIZE);
    }

    private Map<String, Object> newComment(State.User user, Call call) {
        if (isEmpty(call.str("content"))) {
            throw refused("评论内容不能为空");
        }
        Map<String, Object> comment = State.item("id", state.nextId++,
                "user", State.item("nickname", isEmpty(user.nickname) ? user.userName : user.nickname,
                        "avatar", user.avatar),
                "content", call.str("content"), "model", call.str("model"),
                "time", System.currentTimeMillis(), "reward", 0, "replyCount", 0, "supportCount", 0L,
                "userId", user.userId);
        state.comments.add(comment);
        return comment;
    }

    private Object publishComment(Call call) {
        State.User user = user(call);
        Map<String, Object> comment = newComment(user, call);
        comment.put("type", call.str("type"));
        return comment;
    }

    /** A reply to the comment originId (or replyId when no origin is given). */
    private Object publishReply(Call call) {
        State.User user = user(call);
        Long originId = call.lng("originId") != null ? call.lng("originId") : call.lng("replyId");
        Map<String, Object> origin = originId == null ? null : find(state.comments, "id", originId);
        if (origin == null) {
            throw refused("评论不存在");
        }
        Long replyId = call.lng("replyId");
        Map<String, Object> replied = replyId == null ? null : find(state.comments, "id", replyId);
        Map<String, Object> reply = newComment(user, call);
        reply.put("originId", originId);
        if (replied != null && replied != origin) {
            reply.put("parent", replied.get("user"));
        }
        origin.put("replyCount", number(origin.get("replyCount")) + 1);
        return reply;
    }

    /** Likes the comment, or takes the like back when the user already likes it. */
    private Object supportComment(Call call) {
        State.User user = user(call);
        long commentId = call.lng("commentId", 0);
        Map<String, Object> comment = find(state.comments, "id", commentId);
        if (comment == null) {
            throw refused("评论不存在");
        }
        boolean liked = !user.liked.remove(Long.valueOf(commentId));
        if (liked) {
            user.liked.add(commentId);
        }
        comment.put("supportCount", number(comment.get("supportCount")) + (liked ? 1 : -1));
        return State.item("liked", liked ? 1 : 0, "supportCount", comment.get("supportCount"));
    }

    /** Where to PUT the file: its upload URL on this server. */
    private Object ossToken(Call call) {
        if (isEmpty(call.str("bucket")) || isEmpty(call.str("fileName"))) {
            throw refused("文件名为空");
        }
        return State.item("bucket", call.str("bucket"), "fileName", call.str("fileName"),
                "uploadUrl", baseUrl() + "/files/" + call.str("fileName"),
                "token", randomText("0123456789abcdef", 32));
    }

    // ---- helpers

    private static List<Map<String, Object>> page(List<Map<String, Object>> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, long value) {
        for (Map<String, Object> item : list) {
            if (item.get(key) != null && number(item.get(key)) == value) {
                return item;
            }
        }
        return null;
    }

    private static long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : new BigDecimal(value.toString()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Yuan to cents. */
    private static long cents(Object yuan) {
        return yuan == null ? 0 : new BigDecimal(yuan.toString()).movePointRight(2).longValue();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /** The password sign the SDK sends, as CryptoUtil.sha1Base64 makes it. */
    static String sha1Base64(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
