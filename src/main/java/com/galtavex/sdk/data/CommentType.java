/*
 * Holds a string id and name with getters only; the no-arg constructor leaves both null.
 */
package com.galtavex.sdk.data;

public class CommentType {
    private String id;
    private String name;

    public CommentType() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
