/*
 * One customer service contact in ServiceInfo: a type, a value and a display label, all read-only.
 */
package com.galtavex.sdk.data;

public class ServiceContact {
    private String type;
    private String value;
    private String label;

    public ServiceContact() {
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
