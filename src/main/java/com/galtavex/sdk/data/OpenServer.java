/*
 * One server opening: a name and a boxed open time that may be null.
 */
package com.galtavex.sdk.data;

public class OpenServer {
    private String name;
    private Long   openTime;

    public OpenServer() {
    }

    public String getName() {
        return name;
    }

    public Long getOpenTime() {
        return openTime;
    }
}
