/*
 * Exposes the KwSDK static calls through a static facade that speaks the YJ types. Each method
 * forwards to KwSDK and wraps the Kw callback in an anonymous adapter, converting user info, pay
 * info, role info and status codes into what the YJ listeners expect. Shared state lives in static
 * fields: the listener stored by login is the one notified both by the logout broadcast receiver
 * and by logout's success callback. init initialises KwSDK and registers that receiver, and exit
 * unregisters it and clears the field so a later init can register again.
 */
package com.sdk.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galtavex.sdk.KwLoginListener;
import com.galtavex.sdk.KwMessageListener;
import com.galtavex.sdk.KwPayInfo;
import com.galtavex.sdk.KwPayListener;
import com.galtavex.sdk.KwRoleInfo;
import com.galtavex.sdk.KwSDK;
import com.galtavex.sdk.KwStatesListener;
import com.galtavex.sdk.KwUserInfo;
import com.sdk.pay.YJPayListener;
import com.sdk.usercenter.YJLoginListener;
import com.sdk.usercenter.YJRoleInfo;
import com.sdk.usercenter.YJSubmitRoleListener;
import com.sdk.usercenter.YJUserInfo;

public class YJSDKHelper {

	/**
	 * Set by login and read by the logout receiver and by logout; while it is still null, logout
	 * events reach no one.
	 */
	public static YJLoginListener loginListener;
	public static BroadcastReceiver loginOutReceiver;


	public static void init(Activity activity){
		KwSDK.init(activity);
		// The logout receiver is registered only while none is, so calling init again registers
		// nothing.
		if(loginOutReceiver==null) {
			// The receiver reads the static loginListener when a broadcast arrives, not when it is
			// built, so it notifies whichever listener the most recent login stored.
			loginOutReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(loginListener!=null){
						loginListener.logoutSuccess();
					}
				}
			};
			IntentFilter filter = new IntentFilter("com.kwsdk.broadcast.logout");
			try {
				// A registration failure is only printed, so init still returns normally but
				// logout broadcasts will not be forwarded.
				LocalBroadcastManager.getInstance(activity).registerReceiver(loginOutReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onPause(Activity activity){
	}

	public static void onDestroy(Activity activity){
	}

	public static void onResume(Activity activity){
	}

	public static void onStop(Activity activity){
	}

	public static String getVersion(){
		return KwSDK.getSDKVersion(KwSDK.getApplication());
	}

	public static void login(Activity activity, final YJLoginListener loginListener){
		// Stored statically for the logout paths, while the adapter below uses the parameter; an
		// earlier login's callbacks therefore still go to that earlier listener.
		YJSDKHelper.loginListener = loginListener;
		KwSDK.login(activity, new KwLoginListener() {
			@Override
			public void onLoginSuccess(KwUserInfo kwUserInfo) {
				// Copies the four KwUserInfo fields into a YJUserInfo so callers never handle
				// KwSDK types.
				YJUserInfo userInfo = new YJUserInfo(kwUserInfo.userId,kwUserInfo.userName,kwUserInfo.sessionId, kwUserInfo.extend);
				loginListener.loginSuccess(userInfo);
			}

			@Override
			public void onFail(String message) {
				loginListener.loginFail(message);
			}
		});
	}

	/**
	 * 退出登录
	 * @param activity
	 */
	public static void logout(Activity activity) {
		Log.d("loginout","YJSDKHelper logout()  method call");
		// The failure callback is left empty, so a failed logout gives the caller no signal.
		KwSDK.loginOut(activity, new KwMessageListener() {
			@Override
			public void onSuccess() {
				if(loginListener!=null){
					Log.d("loginout","YJSDKHelper 回调 YJLoginListener#logoutSuccess()");
					loginListener.logoutSuccess();
				}
			}
			@Override
			public void onFail(String message) {
			}
		});
	}

	/**
	 * 进入会员中心
	 * @param activity
	 */
	public static void enterUserCenter(Activity activity){
		KwSDK.goUserCenter(activity);
	}

	/**
	 * 在应用关闭之前调用
	 * @param activity
	 */
	public static void exit(Activity activity){
		KwSDK.exit(activity);
		// The receiver is unregistered before the field is cleared, and the null check makes a
		// second exit, or exit without init, do nothing.
		if(loginOutReceiver!=null) {
			try {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(loginOutReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loginOutReceiver = null;
		}
	}

	/**
	 * 显示悬浮窗
	 * @param activity
	 */
	public static void showFloatView(Activity activity){
		KwSDK.showFloatView(activity);
	}

	/**
	 * 隐藏悬浮窗
	 * @param activity
	 */
	public static void hideFloatView(Activity activity){
		KwSDK.hideFloatView(activity);
	}
	
	/**
	 * 检测是否登录，返回用户登录状态
	 * @return
	 */
	public static boolean isLogin(){
		return KwSDK.isLogin();
	}

	/**
	 * Each payment or recharge call overwrites this with its own listener, so it holds only the
	 * most recent one.
	 */
	public static YJPayListener payListener ;

	/**
	 * 扩展
	 * 游币充值
	 * @param activity
	 * @param rechargeListener
	 *rechargeListener.paySuccess(s)
	 *rechargeListener.payFail(i, s)
	 */
	public static void rechargeCurrency(Activity activity,String kwOrderId, final YJPayListener rechargeListener){
		payListener = rechargeListener;
		// Both callbacks pass straight through, so the order number or the code and message come
		// from KwSDK unchanged.
		KwSDK.kwCoinRecharge(activity,kwOrderId, new KwPayListener() {
			@Override
			public void onPaySuccess(String orderNo) {
				rechargeListener.paySuccess(orderNo);
			}

			@Override
			public void onPayFail(int code, String message) {
				rechargeListener.payFail(code,message);
			}
		});
	}

	/**
	 * 扩展
	 * 钱包充值
	 * @param activity
	 * @param rechargeListener
	 *rechargeListener.paySuccess(s)
	 *rechargeListener.payFail(i, s)
	 */
	public static void rechargeWallet(Activity activity,String kwOrderId, final YJPayListener rechargeListener){
		payListener = rechargeListener;
		KwSDK.kwCoinRecharge(activity,kwOrderId ,new KwPayListener() {
			@Override
			public void onPaySuccess(String orderNo) {
				rechargeListener.paySuccess(orderNo);
			}

			@Override
			public void onPayFail(int code, String message) {
				rechargeListener.payFail(code,message);
			}
		});
	}

	/**
	 * 支付
	 * @param activity
	 * @param payInfo		 	支付信息，包含价格、商品名称和自定义订单号
	 * @param payResultListener 支付结果回调
	 */
	public static void pay(Activity activity, YJPayInfo payInfo,final YJPayListener payResultListener){
		payListener = payResultListener;
		// Money, product name and the caller's order id go into the constructor, and the callback
		// URL and info are set separately before the call.
		KwPayInfo kwPayInfo = new KwPayInfo(payInfo.getMoney(),payInfo.getProductName(),payInfo.orderid);
		kwPayInfo.setCallbackUrl(payInfo.callbackURL);
		kwPayInfo.setCallbackInfo(payInfo.callbackInfo);
		KwSDK.pay(activity, kwPayInfo, new KwPayListener() {
			@Override
			public void onPaySuccess(String orderNo) {
				payResultListener.paySuccess(orderNo);
			}

			@Override
			public void onPayFail(int code, String message) {
				payResultListener.payFail(code,message);
			}
		});
	}

	/**
	 * 提交角色信息统计
	 * @param activity
	 * @param roleInfo 角色信息
	 * @param callback 提交角色信息后回调
	 */
	public static void submitRoleInfo(Activity activity, YJRoleInfo roleInfo, final YJSubmitRoleListener callback){

		// Role types map 1 to GetIntoGame, 2 to CreateRole and 3 to RoleUpgrade; any other value
		// keeps this default, so a type of 5 is sent as GetIntoGame.
		String submitType = "GetIntoGame";
		if(roleInfo.getRoleType() == 1){
			submitType = "GetIntoGame";
		}else if(roleInfo.getRoleType() == 2){
			submitType = "CreateRole";
		}else if(roleInfo.getRoleType() == 3){
			submitType = "RoleUpgrade";
		}


		KwRoleInfo kwRoleInfo = new KwRoleInfo();
		kwRoleInfo.type = submitType;
		kwRoleInfo.roleId = roleInfo.getRoleId();
		kwRoleInfo.roleName = roleInfo.getRoleName();
		kwRoleInfo.level = roleInfo.getRoleLevel();
		kwRoleInfo.roleVip = roleInfo.getRoleVip();
		// The balance is held as a string but KwRoleInfo takes a double, so it is parsed here with
		// a fallback of zero.
		kwRoleInfo.roleBalance = stringToDouble(roleInfo.getRoleBalance());
		kwRoleInfo.serverId = roleInfo.getServerId();
		kwRoleInfo.serverName = roleInfo.getServerName();
		kwRoleInfo.partyName = roleInfo.getPartyName();

		KwSDK.submitRoleInfo(activity, kwRoleInfo, new KwMessageListener() {
			@Override
			public void onSuccess() {

				callback.submitSuccess();
				Log.d("yjdebug","onSuccess: ");
			}

			@Override
			public void onFail(String message) {
				callback.submitFail(message);
				Log.d("yjdebug",message);
			}
		});
	}

	/**
	 * Returns 0.0 for null or for text that does not parse, for example "abc", after printing the
	 * exception; "12.5" gives 12.5.
	 */
	private static double stringToDouble(String text){
		if(text == null){
			return 0.00;
		}
		double value = 0.00;
		try {
			value = Double.parseDouble(text);
		}catch (Exception e){
			e.printStackTrace();
		}
		return value;
	}


	/**
	 * 扩展
	 * 实名
	 * @param activity
	 */
	public static void realNameRegister(Activity activity){
		KwSDK.realNameRegister(activity);
	}

	/**
	 *防沉迷
	 */
	public static void antiAddictionQuery(Activity activity , final YJInfoListener listener){

		KwSDK.antiAddictionQuery(activity, new KwStatesListener() {
			@Override
			public void onSuccess(int state) {

				// KwSDK state 1 becomes "2", state 2 becomes "0" and any other state becomes "1";
				// the result always goes out with code 0, while a failure uses code 1 and carries
				// the message.
				String result = "1" ;

				if(1 == state  ){
					result = "2";
				}
				else if(2 == state){
					result = "0";
				}else {
					result = "1";
				}
				listener.onCallBack(0,result);
			}

			@Override
			public void onFail(String message) {
				listener.onCallBack(1,message);
			}
		});
	}

	/**
	 * 校验礼包码
	 */
	public static void checkGiftCode(Activity activity , final String giftCode , final YJInfoListener listener){

		KwSDK.gifCodeVerify(activity, giftCode, new KwStatesListener() {
			@Override
			public void onSuccess(int state) {

				// State 1 maps to code 0 and any other state to 8, with no message on this path.
				int result = 0 ;

				if(1 == state){
					result = 0 ;
				}else {
					result = 8 ;
				}

				listener.onCallBack(result,null);
			}

			@Override
			public void onFail(String message) {

				// A failure uses the same code 8 as a rejected state, so callers can tell the two
				// apart only by the non-null message.
				listener.onCallBack(8,message);
			}
		});
	}


}
