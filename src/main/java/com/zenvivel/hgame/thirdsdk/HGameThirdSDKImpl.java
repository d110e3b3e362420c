/*
 * Adapts the game's HGameThirdSDK interface onto YJSDKHelper calls and reports results back
 * through an HGameResultCallback. The three-argument constructor supplies the activity used as
 * context for every helper call, along with the callback. It must be used before init(), login(),
 * pay() or the lifecycle hooks run, since the no-argument constructor leaves both unset. Payment
 * and role data arrive as JSON strings, are parsed with Gson into the inner PT classes, and are
 * copied field by field into the helper's own objects. Many lifecycle hooks are empty.
 */
package com.zenvivel.hgame.thirdsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sdk.helper.YJPayInfo;
import com.sdk.helper.YJSDKHelper;
import com.sdk.pay.YJPayListener;
import com.sdk.usercenter.YJLoginListener;
import com.sdk.usercenter.YJRoleInfo;
import com.sdk.usercenter.YJSubmitRoleListener;
import com.sdk.usercenter.YJUserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HGameThirdSDKImpl implements HGameThirdSDK {

    /**
     * Activity passed to every helper call; it is set only by the three-argument constructor.
     */
    private Activity mContext;
    private HGameResultCallback mResultCallback;
    private String mConfigJsonStr;
    /**
     * Parsed from the config string; null when that string is null or empty.
     */
    private PTConfig mConfig;

    public HGameThirdSDKImpl(Activity context, HGameResultCallback resultCallback, String configJsonStr) {
        mResultCallback = resultCallback;
        mContext = context;
        mConfigJsonStr = configJsonStr;
        mConfig = this.parseConfig(mConfigJsonStr);
    }

    public HGameThirdSDKImpl() {

    }


    @Override
    public void attachBaseContext(Application app) {
    }

    @Override
    public void initInApplication(Application app) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void init() {
        // Success is reported right after the helper's init call returns, without waiting for any
        // result.
        YJSDKHelper.init(mContext);
        mResultCallback.onInitSuccess();
    }

    @Override
    public void initLogin() {
    }

    @Override
    public void login() {
        // Besides login results, this listener handles logoutSuccess, which the game receives as
        // onRelogin.
        YJSDKHelper.login(mContext, new YJLoginListener() {
            @Override
            public void loginSuccess(YJUserInfo yjUserInfo) {
                // The numeric user id is sent as text under the "uid" key, next to the session id
                // under "session".
                String uid = String.valueOf(yjUserInfo.user_id);
                String session = yjUserInfo.session_id;
                PTLoginData ptLoginData = new PTLoginData();
                ptLoginData.setValue(BuildConfig.LOGIN_SESSION, session);
                ptLoginData.setValue(BuildConfig.LOGIN_UID, uid);
                mResultCallback.onLoginSuccess(ptLoginData);
            }

            @Override
            public void loginFail(String msg) {
                // The failure message is dropped, so the game only learns that login failed.
                mResultCallback.onLoginFail();
            }

            @Override
            public void logoutSuccess() {
                mResultCallback.onRelogin();
            }
        });

    }

    @Override
    public void initPay() {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        YJSDKHelper.onResume(mContext);

    }

    @Override
    public void onPause() {
        YJSDKHelper.onPause(mContext);
    }

    @Override
    public void onStop() {
        YJSDKHelper.onStop(mContext);

    }

    @Override
    public void onDestroy() {
        YJSDKHelper.onDestroy(mContext);
        // Destroying the activity also runs the helper's exit, after its onDestroy.
        YJSDKHelper.exit(mContext);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onApplicationConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Expects JSON keyed callbackInfo, callbackURL, productName, money and orderId, e.g.
     * {"orderId":"A1","money":600,...}, with each field copied onto a YJPayInfo; money is read as
     * a long.
     */
    @Override
    public void pay(String payData) {
        Gson gson = new Gson();
        PTPayData ptPayData = gson.fromJson(payData, PTPayData.class);
        YJPayInfo payInfo = new YJPayInfo();
        payInfo.callbackInfo = ptPayData.callbackInfo;
        payInfo.callbackURL = ptPayData.callbackURL;
        payInfo.productName = ptPayData.productName;
        payInfo.setMoney(ptPayData.money);
        payInfo.orderid = ptPayData.orderId;
        YJSDKHelper.pay(mContext, payInfo, new YJPayListener() {
            @Override
            public void paySuccess(String orderNo) {
                // The helper's order number is not passed on to the game.
                mResultCallback.onPaySuccess();
            }

            @Override
            public void payFail(int code, String msg) {
                // Failure code 1 is the user cancel; every other code is a plain failure.
                if (code == 1) {
                    mResultCallback.onPayCancel();
                } else {
                    mResultCallback.onPayFail();
                }
            }
        });
    }

    /**
     * Maps role event types 0, 1 and 2 (login, create, upgrade) to the helper's 1, 2 and 3, so a
     * JSON type of 2 becomes setRoleType(3); any other type leaves the role type unset. The
     * integer level is sent as text, and the submit results are ignored.
     */
    @Override
    public void reportRoleInfo(String roleData) {
        Gson gson = new Gson();
        PTRoleInfo ptRoleInfo = gson.fromJson(roleData, PTRoleInfo.class);
        YJRoleInfo roleInfo = new YJRoleInfo();
        if (ptRoleInfo.type == PTRoleInfo.ROLE_TYPE_LOGIN) {
            roleInfo.setRoleType(1);
        } else if (ptRoleInfo.type == PTRoleInfo.ROLE_TYPE_CREATE) {
            roleInfo.setRoleType(2);
        } else if (ptRoleInfo.type == PTRoleInfo.ROLE_TYPE_UPGRADE) {
            roleInfo.setRoleType(3);
        }
        roleInfo.setServerId(ptRoleInfo.serverid);
        roleInfo.setServerName(ptRoleInfo.servername);
        roleInfo.setRoleId(ptRoleInfo.roleid);
        roleInfo.setRoleName(ptRoleInfo.rolename);
        roleInfo.setRoleLevel(String.valueOf(ptRoleInfo.rolelevel));
        YJSDKHelper.submitRoleInfo(mContext, roleInfo, new YJSubmitRoleListener() {
            @Override
            public void submitSuccess() {
            }

            @Override
            public void submitFail(String msg) {
            }
        });

    }

    @Override
    public void exitApplication() {
        // Only notifies the game; the helper's exit runs from onDestroy().
        mResultCallback.onExit();
    }

    @Override
    public void switchAccount() {
        // Starts a logout through the helper; no callback is sent from this method.
        YJSDKHelper.logout(mContext);
    }

    @Override
    public void relogin() {

    }

    private PTConfig parseConfig(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonData, PTConfig.class);
    }

    public class PTLoginData {
        private HashMap<String, String> keyValueMap = new HashMap<String, String>();

        public void setValue(String name, String value) {
            keyValueMap.put(name, value);
        }

        /**
         * Joins the entries as a query string, e.g. "?session=abc&uid=42", with "?" before the
         * first pair and "&" before the rest. Order follows HashMap iteration, not insertion, and
         * an empty map gives "".
         */
        public String toUrl() {
            StringBuffer stringBuffer = new StringBuffer();
            int count = 0;
            final Set<Map.Entry<String, String>> entrySet = keyValueMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (count == 0) {
                    stringBuffer.append("?");
                } else {
                    stringBuffer.append("&");
                }
                stringBuffer.append(entry.getKey());
                stringBuffer.append("=");
                stringBuffer.append(entry.getValue());
                count++;
            }
            return stringBuffer.toString();
        }
    }

    /**
     * Holds no fields, so the parsed config carries no values.
     */
    public class PTConfig {
    }

    public class PTPayData {
        @SerializedName(BuildConfig.PAY_CALLBACKINFO)
        public String callbackInfo;
        @SerializedName(BuildConfig.PAY_CALLBACKURL)
        public String callbackURL;
        @SerializedName(BuildConfig.PAY_PRODUCTNAME)
        public String productName;
        @SerializedName(BuildConfig.PAY_MONEY)
        public long money;
        @SerializedName(BuildConfig.PAY_ORDERID)
        public String orderId;
    }

    /**
     * Fields match the JSON keys of the role report, and type takes one of the ROLE_TYPE
     * constants.
     */
    public class PTRoleInfo {
        /**
         * 新增调用, 0
         */
        public static final int ROLE_TYPE_LOGIN = 0;
        /**
         * 角色创建时调用, 1
         */
        public static final int ROLE_TYPE_CREATE = 1;
        /**
         * 角色等级升级时调用， 2
         */
        public static final int ROLE_TYPE_UPGRADE = 2;

        @SerializedName("serverid")
        public String serverid = "";
        @SerializedName("servername")
        public String servername = "";
        @SerializedName("roleid")
        public String roleid = "";
        @SerializedName("rolename")
        public String rolename = "";
        @SerializedName("type")
        public int type;
        @SerializedName("rolelevel")
        public int rolelevel;
    }
}
