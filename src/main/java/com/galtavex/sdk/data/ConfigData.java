/*
 * Groups one configuration reply: service info, a switch list, game, notice, update and game box
 * info. There are no setters, so after the no-arg constructor each part stays null unless
 * something like a JSON reader sets it.
 */
package com.galtavex.sdk.data;

import java.util.List;

public class ConfigData {
    private ServiceInfo      serviceInfo;
    private List<SwitchInfo> switches;
    private GameInfo         gameInfo;
    private NoticeInfo       notice;
    private UpdateInfo       update;
    private GameBoxInfo      gameBoxInfo;

    public ConfigData() {
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public List<SwitchInfo> getSwitches() {
        return switches;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public NoticeInfo getNotice() {
        return notice;
    }

    public UpdateInfo getUpdate() {
        return update;
    }

    public GameBoxInfo getGameBoxInfo() {
        return gameBoxInfo;
    }
}
