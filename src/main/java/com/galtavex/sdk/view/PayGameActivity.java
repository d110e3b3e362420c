/*
 * Shows the pay screen for one game purchase. It lists the pay methods, lets the user pick one and
 * an optional coupon, and shows the server-calculated price before sending the order to a
 * channel-specific pay flow. start passes a KwPayInfo extra, which initView reads back. Once
 * onPayPluginLoaded receives the method list, it selects the first method and requests the price
 * and the coupon count. Changing the method, picking a coupon or getting a pay error requests the
 * price again. The fields payMethod, selectedPayIndex, selectedCoupon, priceResult and couponCount
 * are shared by all these callbacks, and onClickSubmit refuses to pay until a price result has
 * arrived.
 */
package com.galtavex.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtavex.kwhttp.image.ImageLoader;
import com.galtavex.sdk.KwPayInfo;
import com.galtavex.sdk.data.CouponCountResult;
import com.galtavex.sdk.data.Coupon;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.PayConfig;
import com.galtavex.sdk.data.PayMethod;
import com.galtavex.sdk.data.PayMethodList;
import com.galtavex.sdk.data.PriceResult;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;
import com.galtavex.sdk.tools.NumberFormatter;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.ViewBinding;
import com.galtavex.sdk.tools.ViewUtils;
import com.galtavex.sdk.tools.VisibilityUtils;

import java.util.List;

public class PayGameActivity extends BaseRechargeActivity {

    /**
     * The extra key "KEY_AMOUNT" must match the one initView reads into payInfo.
     */
    public static void start(Context context, KwPayInfo payInfo) {
        Intent starter = new Intent(context, PayGameActivity.class);
        starter.putExtra("KEY_AMOUNT", payInfo);
        context.startActivity(starter);
    }

    /**
     * initView reassigns this field from the "voucher" view, and that click handler is the one
     * used.
     */
    @ViewBinding("COUPON_USE")
    private RelativeLayout voucherLayout;
    private TextView couponCountView;
    private TextView couponCountDescView;

    /**
     * Null means no coupon. While set, its id is added to every request built by
     * createPayRequestWithInfo, so the price, the count, the coupon list and the final order all
     * see it.
     */
    private Coupon selectedCoupon;

    /**
     * Kept so the "available" text can be restored when the user returns from the coupon screen
     * without a coupon.
     */
    private int couponCount;
    /**
     * Null until the first price response. Until then, submit shows kw_order_price_calculate and
     * the voucher click does nothing. Each later response replaces it.
     */
    private PriceResult priceResult;
    protected KwPayInfo payInfo;

    /**
     * Returns silently without payInfo or payMethod, which happens before any method is selected.
     * The request uses total price 0. On success it stores the count and shows it with the
     * "available" label.
     */
    private void requestCouponCount() {
        if (payInfo == null) {
            return;
        }

        if (payMethod == null) {
            return;
        }

        KwLog.logDebug("PayGameActivity", "requestCouponCount() called with: couponId = [" + getCouponId() + "]");

        OrderRequest request = createPayRequestWithInfo(payMethod.getChannel(), payInfo.getPrice(), 0, payInfo);
        api().getPayCouponCount(request).enqueue(getClass().getName(), new LoadStatusCallback(getLoadStatus()) {
            @Override
            protected void onSuccess(final Object data) {
                final CouponCountResult result = (CouponCountResult) data;
                super.onSuccess(result);

                couponCount = result.getCount();
                couponCountDescView.setText("张可用");
                couponCountView.setText(String.valueOf(couponCount));
            }
        });
    }

    /**
     * Has the same guards as requestCouponCount. On success it stores the PriceResult, then shows
     * payInfo's price as the original amount and the server's real amount, both formatted from
     * cents.
     */
    final void requestCalculationPrice() {
        if (payInfo == null) {
            return;
        }

        if (payMethod == null) {
            return;
        }

        KwLog.logDebug("PayGameActivity", "requestCalculationPrice() called with: couponId = [" + getCouponId() + "]");

        OrderRequest request = createPayRequestWithInfo(payMethod.getChannel(), payInfo.getPrice(), 0, payInfo);
        api().getCalculationOrderPriceSubmit(request).enqueue(getClass().getName(), new LoadStatusCallback(getLoadStatus()) {
            @Override
            protected void onSuccess(Object data) {
                final PriceResult result = (PriceResult) data;
                super.onSuccess(result);

                priceResult = result;
                ((TextView) findViewByName("tvOriginAmount")).setText(NumberFormatter.formatCents(payInfo.getPrice(), true));
                ((TextView) findViewByName("tvRealAmount")).setText(NumberFormatter.formatCents(result.getRealAmount(), true));
            }
        });
    }

    /**
     * Boxed so that "no coupon" is null, which createPayRequestWithInfo tests before setting the
     * id.
     */
    private Long getCouponId() {
        if (selectedCoupon == null) {
            return null;
        }
        return selectedCoupon.getCouponId();
    }

    /**
     * Builds the base request and then adds the selected coupon's id, if there is one.
     */
    @Override
    protected final OrderRequest createPayRequestWithInfo(final String channel, final long price, final long totalPrice, final KwPayInfo kwPayInfo) {
        final OrderRequest request = super.createPayRequestWithInfo(channel, price, totalPrice, kwPayInfo);
        if (getCouponId() != null) {
            request.setCouponId(getCouponId());
        }
        return request;
    }

    /**
     * After the base handling, drops any chosen coupon and fetches the price again without it. The
     * count is also fetched when the feature is enabled. When called with code 2 because payInfo
     * is missing, both requests return early.
     */
    @Override
    protected final void showPayError(final int code, final String tip) {
        super.showPayError(code, tip);
        if (selectedCoupon != null) {
            selectedCoupon = null;
        }
        requestCalculationPrice();
        if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
            requestCouponCount();
        }
    }

    @Override
    protected final void onPayPluginLoaded(final PayMethodList result) {
        final UserStore userStore = UserStore.getInstance();
        // Read once when the list is built; rows redrawn later still show this value.
        final double balance = userStore.getBalance();

        final List<PayMethod> methods = result.getPayMethods();
        final PayConfig config = result.getPluginConfig();

        final ListView listView = findViewByName("listView");

        // On a null or empty list, payMethod stays as it was, null on first load, so the price and
        // count requests below do nothing.
        if (methods == null || methods.size() <= 0) {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_pay_data_error"));

        } else {
            // The first method starts selected. selectedPayIndex holds the index of payMethod and
            // must change together with it, as the click listener does.
            methods.get(0).setSelected(true);
            selectedPayIndex = 0;
            payMethod = methods.get(0);
            // Draws selection from each PayMethod's own selected flag, so clicks change the flags
            // and then call notifyDataSetChanged.
            final BaseAdapter adapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return methods.size();
                }

                @Override
                public Object getItem(final int position) {
                    return methods.get(position);
                }

                @Override
                public long getItemId(final int position) {
                    return position;
                }

                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final ViewGroup itemView;

                    // Recycles convertView and looks up the row's child views by name on every
                    // call.
                    if (convertView == null) {
                        itemView = (ViewGroup) LayoutInflater.from(PayGameActivity.this).inflate(ResourceUtils.getLayoutId(PayGameActivity.this, "kw_item_pay_method"), parent, false);

                    } else {
                        itemView = (ViewGroup) convertView;
                    }

                    final ImageView ivIcon = itemView.findViewById(ResourceUtils.getViewId(PayGameActivity.this, "ivIcon"));
                    final TextView tvTitle = itemView.findViewById(ResourceUtils.getViewId(PayGameActivity.this, "tvTitle"));
                    final ImageView ivSelect = itemView.findViewById(ResourceUtils.getViewId(PayGameActivity.this, "ivSelect"));
                    final TextView tvBalance = itemView.findViewById(ResourceUtils.getViewId(PayGameActivity.this, "tvBalance"));
                    final PayMethod payMethod = methods.get(position);
                    // Uses a bundled icon when there is no URL; otherwise loads the URL after
                    // resolving it with AppUtils.resolveApiUrl.
                    if (TextUtils.isEmpty(payMethod.getIconUrl())) {
                        ivIcon.setImageResource(getPayIconRes(payMethod));

                    } else {
                        ImageLoader.getInstance().loadInto(AppUtils.resolveApiUrl(payMethod.getIconUrl()), ivIcon);
                    }

                    tvTitle.setText(payMethod.getTitle());
                    ivSelect.setImageResource(getCheckIconRes(payMethod.isSelected()));

                    // Only the KWCoin row shows the user's balance, formatted in parentheses after
                    // the balance label.
                    if ("KWCoin".equals(payMethod.getChannel())) {
                        ViewUtils.show(tvBalance);
                        tvBalance.setText("(余额" + NumberFormatter.formatFixed(balance) + ")");

                    } else {
                        ViewUtils.hide(tvBalance);
                    }

                    return itemView;
                }
            };
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Leaves exactly one method flagged, the clicked one.
                    for (int i = 0, size = methods.size(); i < size; i++) {
                        methods.get(i).setSelected(i == position);
                    }
                    selectedPayIndex = position;
                    payMethod = methods.get(position);
                    adapter.notifyDataSetChanged();
                    // The price and the coupon count depend on the channel, so both are fetched again.
                    requestCalculationPrice();
                    if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
                        requestCouponCount();
                    }
                }
            });

            // Size the list so that every pay method is shown without scrolling
            final ViewGroup.LayoutParams params = listView.getLayoutParams();
            final int size = methods.size();
            // Each row counts as 65dp plus one divider between rows. For example, 3 methods at
            // density 2 with 1px dividers give 130 × 3 + 1 × 2 = 392px.
            params.height = ResourceUtils.dpToPx(AppContext.application, 65.0F) * size
                    + (listView.getDividerHeight() * (size - 1));
            listView.setLayoutParams(params);
        }

        // Without payInfo, a pay error with code 2 and a "recharge info must not be empty" message
        // is reported instead.
        if (payInfo != null) {
            requestCalculationPrice();

        } else {
            showPayError(2, "充值信息不能为空");
        }

        // The coupon count is only fetched while the "COUPON_USE" feature is enabled, as in the
        // other call sites.
        if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
            requestCouponCount();
        }
    }

    @Override
    public final void resetPageCount() {
        // After the base reset, the pay methods are loaded again.
        super.resetPageCount();
        loadPayMethods();
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_pay_game");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with result code 1 carries the coupon picked in CouponActivity, result
        // code 2 "don't use". A null pick restores the available-count text.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                    case 2:
                        // Both result codes replace the coupon from the extra. Other request and
                        // result codes leave the current coupon unchanged.
                        selectedCoupon = data.getParcelableExtra("key_selected_coupon");
                        if (selectedCoupon != null) {
                            // Shows the coupon's discount, formatted by
                            // CouponActivity.formatAmount, in place of the count.
                            couponCountView.setText("已优惠" + CouponActivity.formatAmount(selectedCoupon.getDiscountAmount()) + "元");
                            couponCountDescView.setText("");
                        } else {
                            couponCountView.setText(String.valueOf(couponCount));
                            couponCountDescView.setText("张可用");
                        }
                        // Fetches the price again so the real amount reflects the coupon choice.
                        requestCalculationPrice();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order: click throttle, price present, method and plugin config present. Each
     * failure except the throttle ends in the toast at the bottom.
     */
    public void onClickSubmit(final View v) {
        if (!isClickAllowed()) {
            return;
        }

        final String errorKey;

        if (priceResult == null) {
            errorKey = "kw_order_price_calculate";

        } else if (payMethod == null || getPayPlugin() == null || getPayPlugin().getPluginConfig() == null) {
            errorKey = "kw_data_exception";

        } else {
            final String channel = payMethod.getChannel();
            // For a native channel whose plugin check fails, it returns without the toast.
            if (isNativeChannel(channel) && !checkPluginInstalled(getPayPlugin().getPluginConfig(), payMethod.getChannel())) {
                return;
            }

            releasePayView();

            // payInfo is not checked again here because priceResult can only be set after
            // requestCalculationPrice passed its non-null payInfo check. The order carries the
            // server's real amount as its total.
            final OrderRequest request = createPayRequestWithInfo(channel, payInfo.getPrice(), priceResult.getRealAmount(), payInfo);

            // Named channels are tested before the generic isNativeChannel branch, so these take
            // their own flow even if isNativeChannel also matches them.
            if ("KWAlipayNative".equals(channel)) {
                startNativePay(request);
                return;
            }
            if ("YiJieAlipayH5".equals(channel) || "YiJieWechatH5".equals(channel)) {
                startWebPay(request);
                return;
            }
            if ("HuiFuBaoWechatH5".equals(channel)) {
                startH5Pay(request);
                return;
            }
            if (isNativeChannel(channel)) {
                startPluginPay(request);
                return;
            }
            if ("KWCoin".equals(channel)) {
                startPayView(request);
                return;
            }
            // Any channel not matched above gets the unsupported-pay-way toast.
            errorKey = "kw_unsupport_pay_way";
        }
        ToastUtils.showToast(ResourceUtils.getString(this, errorKey));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // payView exists only after a pay flow has created it.
        if (payView != null) {
            payView.onDestroy();
        }

    }

    @Override
    protected final void initView() {
        // The close button cancels the payment.
        findViewByName("ivClose").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelPay();
            }
        });

        voucherLayout = findViewByName("voucher");
        voucherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only after a price result exists can the user open the coupon screen. The
                // request is built with total price 0, and the pick returns through
                // onActivityResult.
                if (priceResult != null) {
                    String errorMessage = null;

                    if (payInfo == null) {
                        errorMessage = "支付信息错误";

                    } else if (payMethod == null) {
                        errorMessage = "请选择支付选项";
                    }

                    if (errorMessage != null) {
                        ToastUtils.showToast(errorMessage);

                    } else {
                        final OrderRequest request = createPayRequestWithInfo(payMethod.getChannel(), payInfo.getPrice(), 0, payInfo);
                        CouponActivity.start(PayGameActivity.this, request);
                    }
                }

            }
        });

        couponCountView = findViewByName("couponCount");
        couponCountDescView = findViewByName("couponCountDesc");
        // Read last; click handlers and the list callback read payInfo later and treat null as an
        // error.
        payInfo = getIntent().getParcelableExtra("KEY_AMOUNT");

    }
}
