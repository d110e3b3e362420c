/*
 * Holds the role details that YJSDKHelper.submitRoleInfo copies into a KwRoleInfo. Every field is
 * static, so all instances read and write one shared set of values.
 */
package com.sdk.usercenter;

public class YJRoleInfo {
    /**
     * Defaults to 1, so a role whose type is never set is submitted as GetIntoGame; the string
     * fields start empty.
     */
    private static int roleType = 1;

    private static String roleId = "";

    private static String roleName = "";

    private static String roleLevel = "";

    private static String serverId = "";

    private static String serverName = "";

    private static String partyName="";

    private static String roleVip = "";

    private static String roleBalance = "";

    public  int getRoleType() {
        return roleType;
    }

    public  void setRoleType(int roleType) {
        YJRoleInfo.roleType = roleType;
    }

    public  String getRoleId() {
        return roleId;
    }

    public  void setRoleId(String roleId) {
        // Writes the static field through the class name, so setting it on one instance changes
        // what every other instance returns.
        YJRoleInfo.roleId = roleId;
    }

    public  String getRoleName() {
        return roleName;
    }

    public  void setRoleName(String roleName) {
        YJRoleInfo.roleName = roleName;
    }

    public  String getRoleLevel() {
        return roleLevel;
    }

    public  void setRoleLevel(String roleLevel) {
        YJRoleInfo.roleLevel = roleLevel;
    }

    public  String getServerId() {
        return serverId;
    }

    public  void setServerId(String serverId) {
        YJRoleInfo.serverId = serverId;
    }

    public  String getServerName() {
        return serverName;
    }

    public  void setServerName(String serverName) {
        YJRoleInfo.serverName = serverName;
    }

    public  String getPartyName() {
        return partyName;
    }

    public  void setPartyName(String partyName) {
        YJRoleInfo.partyName = partyName;
    }

    public  String getRoleVip() {
        return roleVip;
    }

    /**
     * Unlike the other setters this one is static and can be called without an instance, but it
     * writes the same shared field.
     */
    public static void setRoleVip(String roleVip) {
        YJRoleInfo.roleVip = roleVip;
    }

    public  String getRoleBalance() {
        return roleBalance;
    }

    public  void setRoleBalance(String roleBalance) {
        YJRoleInfo.roleBalance = roleBalance;
    }
}
