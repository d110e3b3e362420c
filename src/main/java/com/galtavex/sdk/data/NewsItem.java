/*
 * Entry of the game news list, holding a type and a title, both read-only.
 */
package com.galtavex.sdk.data;

public class NewsItem {
    private String type;
    private String title;

    public NewsItem() {
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
