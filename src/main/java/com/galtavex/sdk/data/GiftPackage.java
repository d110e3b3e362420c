/*
 * Holds a gift package's id, name, description, code, total and received counts and use type.
 * Getters only, so the values come from whatever fills the private fields, such as a JSON reader;
 * unset ints stay 0.
 */
package com.galtavex.sdk.data;

public class GiftPackage {
    private long   id;
    private String name;
    private String description;
    private String code;
    private int    total;
    private int    received;
    private int    useType;

    public GiftPackage() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public int getTotal() {
        return total;
    }

    public int getReceived() {
        return received;
    }

    public int getUseType() {
        return useType;
    }
}
