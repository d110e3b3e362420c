package com.galtavex.sdk.data;

/**
 * A row of the buy history: an order, or a month heading when built from a date alone.
 */
public class OrderItem {
    private String  productName;
    private String  orderNo;
    private String  status;
    private long    amount;
    private String  type;
    private String  roleName;
    private String  time;
    private String  month;
    private boolean heading;

    public OrderItem(OrderRecord record) {
        this.productName = record.productName;
        this.orderNo = record.orderNo;
        this.status = record.status;
        this.amount = record.amount;
        this.type = record.type;
        this.roleName = record.roleName;
    }

    public OrderItem(String date) {
        this.month = date;
        this.heading = true;
    }

    /** Product name. */
    public String getProductName() {
        return productName;
    }

    /** Order no. */
    public String getOrderNo() {
        return orderNo;
    }

    /** Status: "Create", "Paid", "Timeout", "Fail". */
    public String getStatus() {
        return status;
    }

    /** Amount in cents. */
    public long getAmount() {
        return amount;
    }

    /** Type: "Game" or "KWCoin". */
    public String getType() {
        return type;
    }

    /** Role name. */
    public String getRoleName() {
        return roleName;
    }

    /** Sets the day and time text. */
    public void setTime(String time) {
        this.time = time;
    }

    /** Sets the month text. */
    public void setMonth(String month) {
        this.month = month;
    }

    /** Day and time text. */
    public String getTime() {
        return time;
    }

    /** Month text. */
    public String getMonth() {
        return month;
    }

    /** True for a month heading row. */
    public boolean isHeading() {
        return heading;
    }
}
