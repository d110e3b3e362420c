/*
 * Reply of orderQuery in MainApi: only the order's status string.
 */
package com.galtavex.sdk.data;

public class OrderQueryResult {
    private String status;

    public OrderQueryResult() {
    }

    public String getStatus() {
        return status;
    }
}
