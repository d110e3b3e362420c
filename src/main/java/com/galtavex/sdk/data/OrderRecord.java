/*
 * One raw order from getOrderList; its fields are package-private so OrderItem copies them
 * directly.
 */
package com.galtavex.sdk.data;

public class OrderRecord {
    String productName;
    String orderNo;
    String status;
    long   amount;
    String type;
    String roleName;
    long   createTime;

    /**
     * The order's time in ms.
     */
    public long getCreateTime() {
        return createTime;
    }
}
