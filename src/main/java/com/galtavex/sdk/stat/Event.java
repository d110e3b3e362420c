/*
 * Base of every statistics event. The start time is fixed at construction, while the account,
 * sub-account, SDK version and device fields are filled in afterwards through setters and have no
 * getters here.
 */
package com.galtavex.sdk.stat;

public class Event {
    private long   accountId;
    private long   subAccountId;
    private String sdkVersionCode;
    private String deviceBrand;
    private String deviceModel;
    private long   startTime;

    /**
     * Package-private, so only event types in this package can create one.
     */
    Event(long startTime) {
        this.startTime = startTime;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setSubAccountId(long subAccountId) {
        this.subAccountId = subAccountId;
    }

    public void setSdkVersionCode(String sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public long getStartTime() {
        return startTime;
    }
}
