package com.galtavex.http;

/**
 * The POST body: {"name": the method's Name, "data": the Body or the FormField map}.
 */
public final class BodyWrapper<T> {
    private final String name;
    private T data;

    public BodyWrapper(String name) {
        this.name = name;
    }

    public void setData(T data) {
        this.data = data;
    }
}
