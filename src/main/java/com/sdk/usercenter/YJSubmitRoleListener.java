/*
 * Callbacks that report whether a role submission succeeded or failed with a message.
 */
package com.sdk.usercenter;

public interface YJSubmitRoleListener {
    void submitSuccess();

    void submitFail(String msg);
}
