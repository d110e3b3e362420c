// The in-memory state of the backend stand-in (StubServer): a plain stand-in, not the real service.
package com.galtavex.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the stand-in knows. Content lists hold JSON objects (maps) named with the fields of the
 * com.galtavex.sdk.data classes and are whatever the caller puts there, e.g.
 * {@code state.news.add(State.item("id", 1, "type", "Strategy", "title", "Tips"))}. Users, sessions,
 * orders, comments, statistics batches and files are kept from the requests.
 * Lock the state ({@code synchronized (state)}) to change it while the server runs.
 */
public final class State {

    // ---- content put in by the caller

    /** SwitchInfo: key, status (0 off). */
    public final List<Map<String, Object>> switches = new ArrayList<>();
    /** NoticeInfo: noticeId, title, content, postTime; getNotice gives the last one. */
    public final List<Map<String, Object>> notices = new ArrayList<>();
    /** ConfigData's notice, gameInfo, update and gameBoxInfo in the start reply; null when unset. */
    public Map<String, Object> startNotice;
    public Map<String, Object> gameInfo;
    public Map<String, Object> update;
    public Map<String, Object> gameBoxInfo;
    /** ServiceInfo: serviceTime and contacts (ServiceContact: type, value, label). */
    public String serviceTime;
    public final List<Map<String, Object>> contacts = new ArrayList<>();
    /** GameInfo, the data of getGameDetail. */
    public final Map<String, Object> gameDetail = new LinkedHashMap<>();
    /** NewsItem: id, type, title. */
    public final List<Map<String, Object>> news = new ArrayList<>();
    /** GiftPackage: id, name, description, total, received, useType (code is per user). */
    public final List<Map<String, Object>> gifts = new ArrayList<>();
    /** GameActivityInfo: id, title, startTime, endTime; content, the text of its detail page. */
    public final List<Map<String, Object>> activities = new ArrayList<>();
    /** OpenServer: name, openTime. */
    public final List<Map<String, Object>> openServers = new ArrayList<>();
    /** CommentType: id, name. */
    public final List<Map<String, Object>> commentTypes = new ArrayList<>();
    /**
     * Comment: id, user {nickname, avatar}, content, model, time, reward, replyCount, supportCount;
     * a reply also has originId (the comment it belongs to) and parent (the user replied to).
     * Published comments are added here.
     */
    public final List<Map<String, Object>> comments = new ArrayList<>();
    /** PayMethod: channel, title, iconUrl; PayConfig (pluginConfig): name, packageName, downloadUrl, sign. */
    public final List<Map<String, Object>> payMethods = new ArrayList<>();
    public Map<String, Object> pluginConfig;
    /** Coupon: couponId, name, description, discountAmount and minAmount (yuan), expireTime, usable; channel, if set, the one pay channel it is for. */
    public final List<Map<String, Object>> coupons = new ArrayList<>();
    /** PayRechargeInfo: options (Option: price in cents, coins) and exchangeRate (yuan, coins). */
    public final List<Map<String, Object>> rechargeOptions = new ArrayList<>();
    public Map<String, Object> exchangeRate;
    /** Endpoints (MainApi method names) whose next call is refused with an error envelope. */
    public final List<String> refuseNext = new ArrayList<>();

    // ---- kept from the requests

    public final List<User> users = new ArrayList<>();
    public final Map<String, User> sessions = new HashMap<>();
    /** The last code sent to each phone. */
    public final Map<String, SmsCode> smsCodes = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    /** The EventBatch bodies of statistics, in arrival order. */
    public final List<Map<String, Object>> statistics = new ArrayList<>();
    /** Files served at GET /files/name and stored by PUT /files/name. */
    public final Map<String, byte[]> files = new HashMap<>();

    long nextId = 100001;

    /** A JSON object from key, value pairs. */
    public static Map<String, Object> item(Object... keysAndValues) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    /**
     * The one way an order becomes paid: a test's own call. The stand-in itself leaves every order
     * unpaid ("Create").
     */
    public synchronized void markPaid(String orderNo) {
        Order order = findOrder(orderNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderNo);
        }
        order.status = "Paid";
    }

    public synchronized User findUser(String userName) {
        for (User user : users) {
            if (userName != null && userName.equals(user.userName)) {
                return user;
            }
        }
        return null;
    }

    synchronized User findUserByPhone(String phone) {
        for (User user : users) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Order findOrder(String orderNo) {
        for (Order order : orders) {
            if (order.orderNo.equals(orderNo)) {
                return order;
            }
        }
        return null;
    }

    public static final class User {
        public long userId;
        public String userName;
        /** CryptoUtil.sha1Base64 of the password. */
        public String sign;
        public String phone;
        public String nickname;
        public String avatar;
        public String realName;
        public String idCardNo;
        public double balance;
        public int integral;
        /** RoleInfo: id, accountId, serverId, serverName, roleId, roleName, level, createTime, enterable; and the type last submitted. */
        public final List<Map<String, Object>> roles = new ArrayList<>();
        /** Gift id to the code handed out to this user. */
        public final Map<Long, String> giftCodes = new HashMap<>();
        /** Ids of the comments this user likes. */
        public final List<Long> liked = new ArrayList<>();
    }

    public static final class SmsCode {
        public int smsId;
        public String code;
        public String page;
    }

    public static final class Order {
        public String orderNo;
        /** "Create" until a test calls markPaid. */
        public String status;
        public long userId;
        public String channel;
        public String gameType;
        public String subject;
        /** The game's own order id, callbackUrl and callbackInfo of the request. */
        public String cpOrderId;
        public String callbackUrl;
        public String callbackInfo;
        /** In cents: the price asked and the price after the coupon. */
        public long amount;
        public long realAmount;
        public Long couponId;
        public long createTime;
        /** How many times orderQuery asked for it. */
        public int queries;
    }
}
