/*
 * Reply of getOpenServerList: a boxed serverTime value next to the page's list of OpenServer
 * entries.
 */
package com.galtavex.sdk.data;

import java.util.List;

public class OpenServerPage {
    private Long             serverTime;
    private List<OpenServer> servers;

    public OpenServerPage() {
    }

    public Long getServerTime() {
        return serverTime;
    }

    public List<OpenServer> getServers() {
        return servers;
    }
}
