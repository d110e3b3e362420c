package com.galtavex.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class TypeUtil {
    /**
     * Gives X of RequestCall&lt;X&gt;, the data type a reply is parsed into; Object for a raw type.
     */
    public static Type getRealType(Type type) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
