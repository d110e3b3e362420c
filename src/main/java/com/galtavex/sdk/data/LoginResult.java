/*
 * Reply model of forgetPwd in MainApi, carrying only a read-only user name.
 */
package com.galtavex.sdk.data;

public class LoginResult {
    private String userName;

    public LoginResult() {
    }

    public String getUserName() {
        return userName;
    }
}
