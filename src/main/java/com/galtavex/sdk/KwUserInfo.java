/*
 * Plain holder for a user's id, name, session id and an extra string, all in public mutable
 * fields.
 */
package com.galtavex.sdk;

public class KwUserInfo {
    public long   userId;
    public String userName;
    public String sessionId;
    public String extend;

    public KwUserInfo(long userId, String userName, String sessionId, String extend) {
        this.userId = userId;
        this.userName = userName;
        this.sessionId = sessionId;
        this.extend = extend;
    }
}
