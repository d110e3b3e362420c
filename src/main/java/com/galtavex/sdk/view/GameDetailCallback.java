/*
 * When the request succeeds, puts the game's rebate text into the user-center fragment's
 * rebateContent view.
 */
package com.galtavex.sdk.view;

import com.galtavex.sdk.data.GameInfo;
import com.galtavex.sdk.net.BaseCallback;

/**
 * 游戏详情：填充用户中心的返利说明
 */
final class GameDetailCallback extends BaseCallback {
    private final UserCenterFragment fragment;

    GameDetailCallback(UserCenterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onSuccess(Object data) {
        GameInfo gameInfo = (GameInfo) data;
        // A null result leaves the view as it is.
        if (gameInfo != null) {
            fragment.rebateContent.setText(gameInfo.getRebateContent());
        }
    }
}
