/*
 * Shows the user's purchase history as a paged list grouped by month. initView builds the list,
 * its adapter and its listeners. loadOrders fetches the next page using orderCount as the offset,
 * turns each OrderRecord into an OrderItem with a month label and a day-and-time string, and
 * inserts a heading row into the shared orders list when a month not yet shown begins. The adapter
 * draws heading and order rows from orders, and a scroll listener keeps the fixed dateLabel on the
 * month of the topmost order row. Further pages come from the list's load-more callback and from
 * resetPageCount.
 */
package com.galtavex.sdk.view;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.OrderItem;
import com.galtavex.sdk.data.OrderRecord;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.NumberFormatter;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;
import com.galtavex.sdk.widget.loadmore.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BuyHistoryActivity extends BaseActivity {

    /**
     * Fixed month label outside the list. It stands in for the first month's heading, which is
     * never added as a row, and is updated while scrolling.
     */
    TextView dateLabel;
    /**
     * Rows shown by the adapter, in load order: order items mixed with heading items that carry
     * only a month. Shared by loadOrders, the adapter and the scroll listener.
     */
    List<OrderItem> orders = new ArrayList<>();
    /**
     * Number of OrderRecords received so far, with heading rows excluded. It is sent as the offset
     * of the next request.
     */
    private int orderCount;
    private KwLoadMoreListView orderListView;
    private LoadMoreAdapter<OrderItem> adapter;

    /**
     * Linear scan over every row, headings included, for a matching month string. It stops a
     * second heading from being added for a month already present from an earlier page.
     */
    private boolean containsDate(String date) {
        for (OrderItem item : orders) {
            if (item.getMonth().equals(date)) {
                return true;
            }
        }
        return false;
    }

    final void loadOrders() {
        // The offset is orderCount and not orders.size(), because orders also holds heading rows.
        api().getOrderList(orderCount).enqueue(BuyHistoryActivity.this.getClass().getName(), new ListCallback<List<OrderRecord>>(orderListView) {
            @Override
            protected final void onSuccess(List<OrderRecord> data) {
                if (data.size() > 0) {
                    orderCount += data.size();
                    // Tracks only the previous record of this page. It starts as null on every
                    // page, so the first record of a page relies on containsDate to skip a month
                    // already shown.
                    OrderItem lastItem = null;
                    for (OrderRecord record : data) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(record.getCreateTime());
                        OrderItem item = new OrderItem(record);
                        // The label is the year, the kw_year string, the 1-based month and the
                        // kw_month string. Calendar.MONTH counts from 0, hence the +1. This label
                        // is also the grouping key compared below.
                        item.setMonth(calendar.get(Calendar.YEAR) + ResourceUtils.getString(BuyHistoryActivity.this, "kw_year") + (calendar.get(Calendar.MONTH) + 1) + ResourceUtils.getString(BuyHistoryActivity.this, "kw_month"));
                        // Day, 24-hour hour and minute, each padded to two digits, taken in the
                        // default time zone of Calendar.getInstance().
                        item.setTime(String.format("%02d日 %02d:%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

                        // Insert a date header row whenever a new month starts
                        if ((lastItem == null || !lastItem.getMonth().equals(item.getMonth())) && !containsDate(item.getMonth())) {
                            // The very first record gets no heading row; its month goes to
                            // dateLabel instead. Example: a first page of three March orders and
                            // two February orders gives the rows three March orders, a February
                            // heading and two February orders, with dateLabel showing March. A
                            // second page that starts in February adds no heading, because
                            // containsDate finds February.
                            if (orders.size() == 0) {
                                dateLabel.setText(item.getMonth());
                            } else {
                                String date = item.getMonth();
                                orders.add(new OrderItem(date));
                            }
                        }
                        lastItem = item;
                        orders.add(item);
                    }
                    // The list is refreshed only when rows were added.
                    adapter.notifyDataSetChanged();
                    orderListView.finishLoading(false);
                } else {
                    // The empty view appears only when the very first request returns nothing. An
                    // empty later page just ends loading.
                    if (orderCount == 0) {
                        showEmpty();
                    }
                    // An empty page ends loading with true, and a non-empty page ends it with
                    // false.
                    orderListView.finishLoading(true);
                }
                // Runs after both branches. While 7 or fewer orders have been loaded in total, the
                // footer is hidden, even after a non-empty page.
                if (orderCount <= 7) {
                    orderListView.hideFooter();
                }
            }
        });
    }

    /**
     * Returns false. The empty view is shown from loadOrders instead, and only when no order has
     * been loaded.
     */
    @Override
    protected final boolean shouldShowEmptyOnLoaded() {
        return false;
    }

    /**
     * Runs the base reset, then requests a page at the current orderCount offset.
     */
    @Override
    public final void resetPageCount() {
        super.resetPageCount();
        loadOrders();
    }

    @Override
    public final int getContentLayoutId() {
        return ResourceUtils.getViewId(this, "statusContainerView");
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_activity_buy_history");
    }

    @Override
    protected final void initView() {
        findViewByName("back").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BuyHistoryActivity.this.finish();
            }
        });
        orderListView = findViewByName("orderRecordList");
        dateLabel = findViewByName("date");

        // getCount, getItem and getView all read the shared orders list, so rows appended by
        // loadOrders appear after notifyDataSetChanged.
        adapter = new LoadMoreAdapter<OrderItem>(orders) {
            @Override
            public final int getCount() {
                return orders.size();
            }

            @Override
            public final Object getItem(int position) {
                return orders.get(position);
            }

            @Override
            public final long getItemId(int position) {
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                OrderItem item = orders.get(position);
                if (item.isHeading()) {
                    // Every call inflates a fresh row and ignores convertView, so a recycled
                    // heading view is never reused as an order row, nor the reverse.
                    convertView = LayoutInflater.from(BuyHistoryActivity.this).inflate(ResourceUtils.getLayoutId(BuyHistoryActivity.this, "kw_item_buy_history_date"), parent, false);
                    TextView textView = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "date"));
                    textView.setText(item.getMonth());
                } else {
                    convertView = LayoutInflater.from(BuyHistoryActivity.this).inflate(ResourceUtils.getLayoutId(BuyHistoryActivity.this, "kw_item_buy_history_order"), parent, false);

                    // Type "Game" shows the product name and the host app's icon. "KWCoin" shows a
                    // fixed recharge title and a bundled drawable. Any other type keeps the
                    // layout's default name and icon.
                    if (item.getType().equals("Game")) {
                        TextView nameTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "name"));
                        nameTv.setText(item.getProductName());
                        ImageView iv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "icon"));
                        // Icon of the host application, read from AppContext.application.
                        int iconResId =  AppContext.application.getApplicationInfo().icon;
                        // The getDrawable overload that takes a theme exists from API 21 on. Older
                        // versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv.setImageDrawable(AppContext.application.getResources().getDrawable(iconResId, null));
                        } else {
                            iv.setImageDrawable(AppContext.application.getResources().getDrawable(iconResId));
                        }

                    } else if (item.getType().equals("KWCoin")) {
                        TextView nameTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "name"));
                        nameTv.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_recharge_kwcoin"));
                        ImageView iv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "icon"));
                        iv.setImageDrawable(ResourceUtils.getDrawable(BuyHistoryActivity.this, "kw_ic_xiaofeijilu_pingtaibi"));
                    }
                    TextView timeTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "time"));
                    timeTv.setText(item.getTime());

                    // role stays null unless a role name is present. A null or empty role hides
                    // the role row with GONE rather than showing the prefix alone.
                    String role = null;
                    if (!TextUtils.isEmpty(item.getRoleName())) {
                        role = ResourceUtils.getString(BuyHistoryActivity.this,"kw_recharge_role") + item.getRoleName();
                    }
                    TextView roleTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "role"));
                    if (TextUtils.isEmpty(role)) {
                        roleTv.setVisibility(View.GONE);
                    } else {
                        roleTv.setVisibility(View.VISIBLE);
                        roleTv.setText(role);
                    }
                    TextView orderNoTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "orderNo"));
                    orderNoTv.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_order_no") + item.getOrderNo());
                    TextView moneyTv = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "money"));
                    moneyTv.setText(NumberFormatter.formatCents(item.getAmount(), true));
                    String status = item.getStatus();
                    // Only the four listed statuses set the status text and color. Any other value
                    // leaves the status view as inflated. "Fail" uses the kw_pay_fail string.
                    switch (status) {
                        case "Create":
                            TextView statusTv1 = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "status"));
                            statusTv1.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_order_status_create"));
                            statusTv1.setTextColor(0xff333333);
                            break;
                        case "Paid":
                            TextView statusTv2 = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "status"));
                            statusTv2.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_order_status_paid"));
                            statusTv2.setTextColor(0xff39B939);
                            break;
                        case "Timeout":
                            TextView statusTv3 = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "status"));
                            statusTv3.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_order_status_timeout"));
                            statusTv3.setTextColor(0xffEB6449);
                            break;
                        case "Fail":
                            TextView statusTv4 = convertView.findViewById(ResourceUtils.getViewId(BuyHistoryActivity.this, "status"));
                            statusTv4.setText(ResourceUtils.getString(BuyHistoryActivity.this,"kw_pay_fail"));
                            statusTv4.setTextColor(0xffEB6449);
                            break;
                    }
                }
                return convertView;
            }
        };
        orderListView.setDividerHeight(0);
        orderListView.setAdapter(adapter);
        orderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions at or beyond orders.size(), such as a footer row, have no entry in
                // orders. They are skipped to avoid an IndexOutOfBoundsException.
                if (firstVisibleItem >= orders.size()) {
                    return;
                }
                OrderItem item = orders.get(firstVisibleItem);
                // Heading rows are skipped, so the label changes only once an order row of the new
                // month reaches the top. Every order item carries its own month, so this also
                // works for the first month, which has no heading row.
                if (!item.isHeading()) {
                    dateLabel.setText(item.getMonth());
                }
            }
        });
        orderListView.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {
            @Override
            public final void onLoadMore() {
                // Each load-more event fetches the page that follows orderCount.
                loadOrders();
            }
        });
    }
}
