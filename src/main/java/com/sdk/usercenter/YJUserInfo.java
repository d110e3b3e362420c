/*
 * Plain holder for a user's id, name, session id and extra data, set through the constructor and
 * exposed as public fields.
 */
package com.sdk.usercenter;

public class YJUserInfo {
    public long user_id;
    public String user_name;
    public String session_id;
    public String extend;

    public YJUserInfo(long userId, String userName, String sessionId, String extend) {
        this.user_id = userId;
        this.user_name = userName;
        this.session_id = sessionId;
        this.extend = extend;
    }
}
