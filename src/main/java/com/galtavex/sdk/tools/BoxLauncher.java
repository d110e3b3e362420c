/*
 * Opens a companion box app, either inside the SDK through StartBoxActivity or by starting the
 * installed box package. openBox logs an analytics event and passes the action, plus user and game
 * fields, as a string-map extra. launchBox starts either the external app's launcher screen or a
 * fixed activity that carries the caller's action and params.
 */
package com.galtavex.sdk.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.view.StartBoxActivity;

import java.util.HashMap;

public final class BoxLauncher {
    /**
     * Event names indexed by the action code in openBox, so action must be 0 to 8. Index 0 is the
     * empty name.
     */
    private static final String[] actionNames = new String[]{
            "",
            "game_update",
            "game_stop_server_make_up",
            "account_recycle",
            "rebate",
            "game_news",
            "other_games",
            "coupon",
            "integral"
    };

    public static String getBoxPackage() {
        // The ".dev" package is chosen whenever SdkConfig.isCurrentAppKeyValid() returns true.
        return SdkConfig.isCurrentAppKeyValid() ? "com.galtavex.box.dev" : "com.galtavex.box";
    }

    public static void openBox(Context context, int action) {
        Analytics.logEvent("OpenBox", actionNames[action]);
        HashMap<String, String> params = new HashMap<>();

        // User fields are added only when a user is logged in. String.valueOf turns any null field
        // into the text "null".
        if (UserStore.isLoggedIn()){
            params.put("sdk_key_uid", String.valueOf(UserStore.getUser().getUserId()));
            params.put("sdk_key_uname", String.valueOf(UserStore.getUser().getUserName()));
            params.put("sdk_key_uphone", String.valueOf(UserStore.getUser().getPhone()));
            params.put("sdk_key_sub_uid", String.valueOf(UserStore.getUser().getCurrentSubAccountId()));
        }

        final ConfigData data = UserStore.getStartInfo();
        // Sends the text "null" when start info or game info is missing.
        params.put("sdk_key_game_id", String.valueOf(data != null && data.getGameInfo() != null ? data.getGameInfo().getGameId() : null));
        Intent intent = new Intent(context, StartBoxActivity.class);
        intent.putExtra("sdk_key_action", action);
        intent.putExtra("sdk_key_params", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets callers pass a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true once startActivity returns without throwing. With open set, the launcher intent
     * is used without action or params, and getLaunchIntentForPackage gives null when the box is
     * not installed. Any exception from starting is printed and gives false.
     */
    public static boolean launchBox(Activity activity, int action, HashMap<String, ?> wholeParams, boolean open) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(open) {
                //启动APP
                intent = activity.getPackageManager().getLaunchIntentForPackage(getBoxPackage());
            }else {
                //启动Scheme配置的指定页面
                intent.setComponent(new ComponentName(getBoxPackage(), "com.galtavex.box.module.main.IntentFilterActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("sdk_key_action", action);
                intent.putExtra("sdk_key_params", wholeParams);
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
