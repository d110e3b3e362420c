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
    public String a() {
        return productName;
    }

    /** Order no. */
    public String b() {
        return orderNo;
    }

    /** Status: "Create", "Paid", "Timeout", "Fail". */
    public String d() {
        return status;
    }

    /** Amount in cents. */
    public long f() {
        return amount;
    }

    /** Type: "Game" or "KWCoin". */
    public String g() {
        return type;
    }

    /** Role name. */
    public String i() {
        return roleName;
    }

    /** Sets the day and time text. */
    public void i(String time) {
        this.time = time;
    }

    /** Sets the month text. */
    public void j(String month) {
        this.month = month;
    }

    /** Day and time text. */
    public String l() {
        return time;
    }

    /** Month text. */
    public String m() {
        return month;
    }

    /** True for a month heading row. */
    public boolean n() {
        return heading;
    }
}
