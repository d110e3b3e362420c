/*
 * Callback interface that reports a result as an integer code and a message.
 */
package com.sdk.helper;

public interface YJInfoListener {
	void onCallBack(int code, String msg);
}
