/*
 * Holds a game id, download url, sign string and rebate text; all are private with getters only,
 * so the no-arg constructor leaves them zero or null.
 */
package com.galtavex.sdk.data;

public class GameInfo {
    private long   gameId;
    private String downloadUrl;
    private String sign;
    private String rebateContent;

    public GameInfo() {
    }

    public long getGameId() {
        return gameId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSign() {
        return sign;
    }

    public String getRebateContent() {
        return rebateContent;
    }
}
