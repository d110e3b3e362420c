package com.galtavex.sdk;

import com.galtavex.sdk.data.UserStore;

public class KwRoleInfo {
    /**
     * "GetIntoGame", "CreateRole" or "RoleUpgrade"
     */
    public String type;
    public String roleId;
    public String roleName;
    public String level;
    public String roleVip;
    public double roleBalance;
    public String serverId;
    public String serverName;
    public String partyName;
    public long   currentRoleId;

    /**
     * Fills in the current role (sub-account) id of the stored user.
     */
    public void setCurrentRoleId() {
        this.currentRoleId = UserStore.getUser().getCurrentSubAccountId();
    }
}
