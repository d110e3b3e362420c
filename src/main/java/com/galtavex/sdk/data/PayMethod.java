/*
 * One pay option from getPayMethod. Channel, title and icon URL are read-only, and selected is the
 * only field with a setter.
 */
package com.galtavex.sdk.data;

public class PayMethod {
    private String  channel;
    private String  title;
    private String  iconUrl;
    private boolean selected;

    public PayMethod() {
    }

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
