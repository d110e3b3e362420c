/*
 * Lets the user pick a coupon for a pending order and returns the choice to the calling activity.
 * start() puts the OrderRequest into the intent and opens this screen for a result with request
 * code 1. initView reads the request back, and loadCoupons pages through the server list, using
 * the number of coupons already loaded as the offset. The adapter draws each coupon, styling
 * usable and unusable ones differently, and uses formatAmount and bindExpireLabel for the amounts
 * and the expiry badge. Tapping a usable coupon ends with result code 1; choosing no coupon, or
 * arriving without a request, ends with result code 2.
 */
package com.galtavex.sdk.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseActivity;
import com.galtavex.sdk.data.Coupon;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CouponActivity extends BaseActivity {

    /**
     * Coupons loaded so far, in server order. Its size also serves as the offset of the next page.
     */
    List<Coupon> coupons = new ArrayList<>();
    private KwLoadMoreListView couponListView;
    private BaseAdapter adapter;
    /**
     * The order passed in by start(). Its offset is rewritten before each page request.
     */
    private OrderRequest orderSubmit;

    /**
     * Whole values drop the decimals, and other values are truncated to two places, not rounded.
     * 10.0 gives "10", 9.9 gives "9.9", 0.29 gives "0.29" and 12.345 gives "12.34".
     */
    public static String formatAmount(double amount) {
        BigDecimal bd = BigDecimal.valueOf(amount);
        // Decimals can be dropped when the value has no fractional scale, or when stripping
        // trailing zeros leaves none. For example, 10.0 strips to 1E+1, whose scale is -1.
        boolean canOmit = bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
        // ROUND_DOWN cuts toward zero, and doubleValue() turns 9.90 back into 9.9, so at most two
        // decimals come out, possibly fewer.
        return canOmit ? String.valueOf(bd.intValue()) : String.valueOf(bd.setScale(2, BigDecimal.ROUND_DOWN).doubleValue());
    }

    @SuppressWarnings("WeakerAccess")
    public static void bindExpireLabel(TextView label, Coupon coupon) {
        Calendar cCoupon = Calendar.getInstance();
        cCoupon.setTimeInMillis(coupon.getExpireTime());

        // Milliseconds left until expiry. The value is negative once the coupon has expired.
        long millis = coupon.getExpireTime() - System.currentTimeMillis();
        int remainDay = 0;
        if (millis > 0) {
            // Integer division truncates to whole days: 36 hours left gives 1, and 23 hours gives
            // 0.
            remainDay = (int) (millis / (1000 * 60 * 60 * 24));
        }
        KwLog.logDebug("CouponActivity","bindCouponExpireLabel() called with: remainDay = [" + remainDay + "]");
        // 0 covers both an expired coupon and one with less than a full day left, and both get the
        // same fixed label.
        if (remainDay == 0) {
            label.setText("即将到期");
            label.setVisibility(View.VISIBLE);
            return;
        }
        // From 1 to 6 days, the label shows the count. remainDay is above 0 by this point, so the
        // else branch only sees 7 or more days and hides the label.
        if (remainDay > 0 && remainDay < 7) {
            label.setText(String.format(Locale.getDefault(), "%d天后到期", remainDay));
            label.setVisibility(View.VISIBLE);
            KwLog.logDebug("CouponActivity","bindCouponExpireLabel() called with: remainDay = [" + remainDay + "]");
        } else {
            label.setVisibility(View.GONE);
            KwLog.logDebug("CouponActivity","bindCouponExpireLabel() called with: remainDay = [" + remainDay + "]");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void start(BaseActivity activity, OrderRequest orderSubmit) {
        Intent intent = new Intent(activity, CouponActivity.class);
        intent.putExtra("key_order_submit", orderSubmit);
        // The result comes back under request code 1. Result code 1 carries key_selected_coupon,
        // and code 2 means no coupon. Closing via back without a result gives RESULT_CANCELED.
        activity.startActivityForResult(intent, 1);
    }

    private void finishWithoutCoupon() {
        // Result code 2 with an empty intent tells the caller that no coupon was chosen.
        setResult(2, new Intent());
        finish();
    }

    final void loadCoupons() {
        // The offset is the number of coupons already held, so each call asks for the page after
        // them. This changes the orderSubmit that came from the intent.
        orderSubmit.setOffset(coupons.size());
        api().getPaySelectCouponList(orderSubmit).enqueue(CouponActivity.this.getClass().getName(), new ListCallback<List<Coupon>>(couponListView) {
            @Override
            protected final void onSuccess(List<Coupon> data) {
                // New data is appended before the checks. So the empty view appears only when
                // nothing has ever been loaded, and a later empty page keeps the content.
                coupons.addAll(data);
                if (coupons.size() == 0) {
                    showEmpty();
                } else {
                    showContent();
                }

                // An empty page ends loading with true and skips the refresh. Otherwise the list
                // is refreshed before loading ends with false.
                if (data.size() == 0) {
                    couponListView.finishLoading(true);
                } else {
                    adapter.notifyDataSetChanged();
                    couponListView.finishLoading(false);
                }
            }
        });
    }

    @Override
    public final void resetPageCount() {
        super.resetPageCount();
        loadCoupons();
    }

    @Override
    public final int getContentLayoutId() {
        return ResourceUtils.getViewId(this, "statusContainerView");
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_activity_coupon");
    }

    public void onClickBack(View v) {
        finish();
    }

    @Override
    protected final void initView() {
        // Without an intent or a parcelled OrderRequest there is nothing to query. The screen
        // closes at once with result code 2, and no list is set up.
        if (getIntent() == null) {
            finishWithoutCoupon();
            return;
        }
        orderSubmit = getIntent().getParcelableExtra("key_order_submit");
        if (orderSubmit == null) {
            finishWithoutCoupon();
            return;
        }

        findViewByName("dontUseBtn").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finishWithoutCoupon();
            }
        });

        couponListView = findViewByName("listView");
        adapter = new BaseAdapter() {
            @Override
            public final int getCount() {
                return coupons.size();
            }

            @Override
            public final Object getItem(int position) {
                return coupons.get(position);
            }

            @Override
            public final long getItemId(int position) {
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                Coupon coupon = coupons.get(position);
                View view = convertView;
                // There is only one row layout, so convertView is reused whenever it is given.
                if (convertView == null) {
                    view = LayoutInflater.from(CouponActivity.this).inflate(ResourceUtils.getLayoutId(CouponActivity.this, "kw_item_coupon"), parent, false);
                }

                FrameLayout flTop = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "flTop"));
                TextView tvRmb = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvRmb"));
                TextView tvMoney = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvMoney"));
                TextView tvExceed = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvExceed"));
                TextView tvCouponName = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvName"));
                TextView tvCouponDes = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvDes"));
                TextView tvCouponExpireLabel = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvExpireLabel"));
                TextView tvExpireAt = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "tvExpire"));
                ImageView ivEnableGap = view.findViewById(ResourceUtils.getViewId(CouponActivity.this, "ivEnableGap"));

                tvMoney.setText(formatAmount(coupon.getDiscountAmount()));
                // A positive minimum amount shows threshold text built around
                // formatAmount(minAmount). Zero or less shows the no-threshold text.
                if (coupon.getMinAmount() > 0) {
                    String str = ResourceUtils.getString(CouponActivity.this,"kw_coupon_exceed_full") +
                            formatAmount(coupon.getMinAmount()) + ResourceUtils.getString(CouponActivity.this,"kw_coupon_exceed_incre");
                    tvExceed.setText(str);
                } else {
                    tvExceed.setText(ResourceUtils.getString(CouponActivity.this,"kw_coupon_exceed_all"));
                }

                tvCouponName.setText(coupon.getName());
                tvCouponDes.setText(coupon.getDescription());
                // The expiry date is formatted in the device's default locale and time zone, with
                // a new formatter for each row.
                String expireText = ResourceUtils.getString(CouponActivity.this,"kw_coupon_expire") + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(coupon.getExpireTime()));
                tvExpireAt.setText(expireText);

                // Both branches set the same properties: label visibility, background, every text
                // color and the gap image. Rows are recycled, so a property left unset would keep
                // the previous coupon's styling.
                if (coupon.getUsable() > 0) { //未过期
                    bindExpireLabel(tvCouponExpireLabel, coupon);

                    flTop.setBackgroundDrawable(ResourceUtils.getDrawable(CouponActivity.this,"kw_coupon_top_not_expire_bg"));
                    tvRmb.setTextColor(0xffffffff);
                    tvMoney.setTextColor(0xffffffff);
                    tvExceed.setTextColor(0xffffffff);
                    tvCouponName.setTextColor(0xffffffff);
                    tvCouponDes.setTextColor(0x8AFFFFFF);
                    tvExpireAt.setTextColor(0xff999999);

                    ivEnableGap.setImageDrawable(ResourceUtils.getDrawable(CouponActivity.this,"kw_sdk_bg_daijinquan_fenge"));
                } else {
                    tvCouponExpireLabel.setVisibility(View.GONE);

                    flTop.setBackgroundDrawable(ResourceUtils.getDrawable(CouponActivity.this,"kw_coupon_top_expire_bg"));
                    tvRmb.setTextColor(0xffB7B7B7);
                    tvMoney.setTextColor(0xffB7B7B7);
                    tvExceed.setTextColor(0xffB7B7B7);
                    tvCouponName.setTextColor(0xffB7B7B7);
                    tvCouponDes.setTextColor(0x8AB7B7B7);
                    tvExpireAt.setTextColor(0xFFCCCCCC);

                    ivEnableGap.setImageDrawable(ResourceUtils.getDrawable(CouponActivity.this,"kw_sdk_bg_daijinquan_fenge_yishiyng"));
                }
                return view;
            }
        };
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Coupon coupon = coupons.get(position);
                // Taps on coupons whose getUsable() is not above 0 are ignored. Those rows stay in the
                // list, greyed out.
                if (coupon.getUsable() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("key_selected_coupon", coupon);
                    setResult(1, intent);
                    finish();
                }
            }
        });
        couponListView.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {
            @Override
            public final void onLoadMore() {
                loadCoupons();
            }
        });
        couponListView.setAdapter(adapter);
    }
}
