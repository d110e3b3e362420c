/*
 * Update check result: a GameInfo and an int update type, both read-only.
 */
package com.galtavex.sdk.data;

public class UpdateInfo {
    private GameInfo gameInfo;
    private int      updateType;

    public UpdateInfo() {
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public int getUpdateType() {
        return updateType;
    }
}
