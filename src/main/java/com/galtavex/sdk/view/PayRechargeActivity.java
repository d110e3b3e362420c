/*
 * Runs a coin recharge screen: it loads fixed recharge options and a list of pay methods, lets the
 * user pick an option or type a custom amount, apply a coupon, and then starts a payment for the
 * chosen channel. initView reads the order id and requests recharge info, and the callback of that
 * request builds the amount grid and the input listeners. onPayPluginLoaded builds the pay-method
 * list. The shared fields selectedOption, payMethod, selectedCoupon and couponCount drive every
 * price and coupon-count request. Amounts travel in cents, and createPayRequest attaches the
 * chosen coupon id to each request built here.
 */
package com.galtavex.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtavex.kwhttp.image.ImageLoader;
import com.galtavex.sdk.data.CouponCountResult;
import com.galtavex.sdk.data.Coupon;
import com.galtavex.sdk.data.ExchangeRate;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.PayMethod;
import com.galtavex.sdk.data.PayMethodList;
import com.galtavex.sdk.data.PayRechargeInfo;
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

/**
 * payMethod, selectedPayIndex, payView, api() and the pay-start methods are not declared in this
 * class, so they come from BaseRechargeActivity.
 */
public class PayRechargeActivity extends BaseRechargeActivity
{
    /**
     * Bound by annotation, then assigned in initView from the view named edInput; the custom
     * amount typed here is read as whole yuan.
     */
    @ViewBinding(value = "RECHARGE_CUSTOM_AMOUNT")
    EditText amountInput;

    /**
     * initView also assigns this from the view named coupon; tapping it opens the coupon picker.
     */
    @ViewBinding(value = "COUPON_USE")
    private RelativeLayout couponLayout;

    /**
     * Shows either the available coupon count or, after a pick, the discount text; couponDescView
     * holds the suffix shown beside it.
     */
    private TextView couponCountView;
    private TextView couponDescView;
    /**
     * Its text is rewritten by updatePayLabel with the amount to pay.
     */
    private TextView submitButton;

    /**
     * Last count returned by requestCouponCount; it is put back on the label whenever the coupon
     * choice is cleared.
     */
    private int couponCount; // available coupon count
    /**
     * Set only from the coupon picker result and cleared by resetCouponSelection; while it is
     * non-null, its id goes into every request built by createPayRequest.
     */
    private Coupon selectedCoupon;
    /**
     * Null until requestRechargeInfo succeeds; onClickSubmit refuses to pay while it is null.
     */
    private PayRechargeInfo rechargeInfo;
    /**
     * Keeps the last tapped option even while the custom amount is in use; its isSelected flag,
     * not whether it is null, tells getPayAmount which source to read.
     */
    PayRechargeInfo.Option selectedOption; // selected fixed amount option
    /**
     * Caller order id taken from the launch intent and passed into each request.
     */
    private String orderId;

    /**
     * Grid adapter, created only when options exist; the input listeners check it for null.
     */
    BaseAdapter amountAdapter;

    /**
     * Clears the coupon choice and shows the plain count again. Passing -1 makes updatePayLabel
     * compute the amount locally instead of using a server price. It is called after every change
     * of amount source, because the previous pick was made for a different amount.
     */
    final void resetCouponSelection() {
        this.selectedCoupon = null;
        this.couponCountView.setText(String.valueOf(this.couponCount));
        this.couponDescView.setText("张可用");
        this.updatePayLabel(-1L);
    }

    /**
     * Reads the custom amount as whole yuan and returns cents, so "25" gives 2500. Empty text, or
     * text that Long.parseLong rejects, leaves coins at 0, so the result is 0.
     */
    private long parseInputAmount() {
        long coins = 0L;
        try {
            if (amountInput.getText().length() > 0) {
                coins = Long.parseLong(amountInput.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coins * 100L; // convert to cent
    }

    /**
     * Boxed so that callers can test for "no coupon" with null.
     */
    private Long getSelectedCouponId() {
        if (selectedCoupon == null) return null;
        return selectedCoupon.getCouponId();
    }

    /**
     * A negative argument means no server price is known, so the local amount from getPayAmount is
     * shown instead. A price from requestOrderPrice is passed in directly. The label is rewritten
     * only for non-negative values; for example, 2500 is shown through formatCents(2500).
     */
    private void updatePayLabel(long priceCent) {
        if (priceCent < 0L) {
            priceCent = getPayAmount();
        }
        if (priceCent >= 0L) {
            submitButton.setText(String.format("立即支付¥%s",
                    NumberFormatter.formatCents(priceCent, false)));
        }
    }

    /**
     * Starts this screen; the order id travels under the cp_order_id extra, which initView reads
     * back.
     */
    public static void launch(Context context, String cpOrderId) {
        Intent intent = new Intent(context, PayRechargeActivity.class);
        intent.putExtra("cp_order_id", cpOrderId);
        context.startActivity(intent);
    }

    /**
     * Asks the server how many coupons fit the current channel and amount. It does nothing until
     * both a pay method and an option exist, and on success only the count label is updated.
     */
    private void requestCouponCount() {
        if (payMethod == null) {
            return;
        }
        if (selectedOption == null) {
            return;
        }
        OrderRequest request = createPayRequest(payMethod.getChannel(), getPayAmount(), orderId);
        KwLog.logDebug("PayRechargeActivity", "requestCouponCount|" + request);
        api().getPayCouponCount(request).enqueue(this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
            @Override
            protected final void onSuccess(final Object data) {
                final CouponCountResult couponCountResult = (CouponCountResult)data;
                super.onSuccess(couponCountResult);
                PayRechargeActivity.this.couponCount = couponCountResult.getCount();
                PayRechargeActivity.this.couponCountView.setText(String.valueOf(PayRechargeActivity.this.couponCount));
            }
        });
    }

    // Get amount to pay
    private long getPayAmount() {
        // A fixed option wins only while its flag is set. Once the input field has taken over, the
        // flag is false and the typed amount, already converted to cents, is used.
        if (selectedOption != null && selectedOption.isSelected()) {
            return selectedOption.getPrice();
        }
        return parseInputAmount();
    }

    /**
     * Fetches the real price for the current channel, amount and coupon and shows it on the submit
     * button. Both guards must pass, so calls made before the pay methods or the recharge options
     * are loaded do nothing. requestRechargeInfo and onPayPluginLoaded each call it once their
     * part is in.
     */
    final void requestOrderPrice() {
        if (payMethod == null) {
            return;
        }
        if (selectedOption == null) {
            return;
        }
        OrderRequest request = createPayRequest(payMethod.getChannel(), getPayAmount(), orderId);
        api().getCalculationOrderPriceSubmit(request).enqueue(this.getClass().getName(), new LoadStatusCallback(getDialogStatus()) {
            @Override
            protected final void onSuccess(final Object priceObj) {
                final PriceResult priceResult = (PriceResult)priceObj;
                super.onSuccess(priceResult);
                if (priceResult != null) {
                    PayRechargeActivity.this.updatePayLabel(priceResult.getRealAmount());
                }
            }
        });
    }

    /**
     * Loads the recharge options and fills the page in order: amount grid, input listeners,
     * account, balance and rate, then the price and the coupon count.
     */
    private void requestRechargeInfo() {
        api().payRechargeInfo().enqueue(this.getClass().getName(), new LoadStatusCallback(getLoadStatus()) {
            @Override
            protected final void onSuccess(Object result) {
                PayRechargeInfo payRechargeInfo = (PayRechargeInfo) result;
                super.onSuccess(payRechargeInfo);

                // Stored for onClickSubmit, which treats null as not loaded, and for the rate line
                // below.
                PayRechargeActivity.this.rechargeInfo = payRechargeInfo;

                int columns = 3;
                final List<PayRechargeInfo.Option> list = payRechargeInfo.getOptions();
                if (list != null && list.size() > 0) {
                    // The first option starts selected, so a price can be shown before any tap.
                    PayRechargeActivity.this.selectPayOption(list.get(0));
                    GridView gridView = PayRechargeActivity.this.findViewByName("gridView");
                    final int size = list.size();
                    amountAdapter = new BaseAdapter() {
                        @Override
                        public final int getCount() {
                            return size;
                        }

                        @Override
                        public final Object getItem(int position) {
                            return list.get(position);
                        }

                        @Override
                        public final long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public final View getView(int position, View convertView, ViewGroup parent) {
                            // Reuses convertView when one is given and inflates the cell layout
                            // only when it is not.
                            if (convertView == null) {
                                convertView = LayoutInflater.from(PayRechargeActivity.this).inflate(ResourceUtils.getLayoutId(PayRechargeActivity.this, "kw_item_recharge_select"), parent, false);
                            }
                            TextView coinView = convertView.findViewById(ResourceUtils.getViewId(PayRechargeActivity.this, "tvKwIcon"));
                            TextView moneyView = convertView.findViewById(ResourceUtils.getViewId(PayRechargeActivity.this, "tvMoney"));
                            PayRechargeInfo.Option option = list.get(position);
                            int defaultColor = ResourceUtils.getColor(ResourceUtils.getColorId(AppContext.application, "kw_color_333333"));
                            // White is used on the selected background; unselected cells use the
                            // default dark color.
                            int textColor = Color.WHITE;
                            if (!option.isSelected()) {
                                textColor = defaultColor;
                            }
                            String coinText =
                                    option.getCoins() + ResourceUtils.getString(PayRechargeActivity.this, "kw_coin");
                            String priceText =
                                    "(" + NumberFormatter.formatCents(option.getPrice(), false) + ResourceUtils.getString(PayRechargeActivity.this, "kw_yuan") + ")";
                            coinView.setText(coinText);
                            moneyView.setText(priceText);
                            coinView.setTextColor(textColor);
                            moneyView.setTextColor(textColor);
                            String backgroundName;
                            // Selected cells reuse the submit button background, which matches the
                            // white text set above.
                            if (option.isSelected()) {
                                backgroundName = "kw_submit_btn_bg";
                            }
                            else {
                                backgroundName = "kw_recharge_unselect_bg";
                            }
                            convertView.setBackgroundResource(ResourceUtils.getDrawableId(AppContext.application, backgroundName));
                            return convertView;
                        }
                    };
                    // The grid has three columns, spaced 10dp apart in both directions.
                    gridView.setNumColumns(columns);
                    gridView.setAdapter(amountAdapter);
                    int spacing = ResourceUtils.dpToPx(AppContext.application, 10.0f);
                    gridView.setHorizontalSpacing(spacing);
                    gridView.setVerticalSpacing(spacing);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Making the tapped option the selected one also clears any coupon
                            // through selectPayOption.
                            PayRechargeActivity.this.selectPayOption((PayRechargeInfo.Option) parent.getItemAtPosition(position));
                            PayRechargeActivity.this.amountAdapter.notifyDataSetChanged();
                            // If the input still has focus, that focus and the keyboard are
                            // dropped; the tapped cell then requests focus for itself.
                            if (PayRechargeActivity.this.amountInput != null && PayRechargeActivity.this.amountInput.hasFocus()) {
                                KwLog.logDebug("Focus", "onItemClick|hasfocus");
                                PayRechargeActivity.this.amountInput.clearFocus();
                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(PayRechargeActivity.this.amountInput.getWindowToken(), 0);
                            }
                            view.requestFocus();
                            PayRechargeActivity.this.resetCouponSelection();
                        }
                    });
                    // The grid gets an explicit height of whole rows. For example, 7 options in 3
                    // columns leave a remainder of 1, so rows = 6/3 + 1 = 3, while 6 options give
                    // exactly 2.
                    int remainder = size % columns;
                    int row = (remainder > 0) ? (((size - remainder) / columns) + 1) : ((size - remainder) / columns);
                    int rowSpacing = ResourceUtils.dpToPx(AppContext.application, 10.0f);
                    ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
                    // A spare cell is inflated only to measure the height of one row.
                    View sampleItem = LayoutInflater.from(PayRechargeActivity.this).inflate(ResourceUtils.getLayoutId(AppContext.application, "kw_item_recharge_select"), null);
                    // 1073741823 is the largest size a MeasureSpec holds, so with AT_MOST the
                    // sample item is measured at its natural height.
                    sampleItem.measure(View.MeasureSpec.makeMeasureSpec(1073741823, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(1073741823, View.MeasureSpec.AT_MOST));
                    // Each row counts its cell height plus the 10dp spacing, so 3 rows of 80px
                    // with 30px spacing give 330px.
                    layoutParams.height = row * (sampleItem.getMeasuredHeight() + rowSpacing);
                    gridView.requestLayout();
                    // Tapping the input switches the amount source to the typed value by clearing
                    // the option flag. The click listener is needed as well as the focus listener
                    // below, because a focus change does not fire when the field already has
                    // focus.
                    PayRechargeActivity.this.amountInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (PayRechargeActivity.this.selectedOption != null && PayRechargeActivity.this.amountAdapter != null) {
                                PayRechargeActivity.this.selectedOption.setSelected(false);
                                PayRechargeActivity.this.amountAdapter.notifyDataSetChanged();
                            }
                            PayRechargeActivity.this.resetCouponSelection();
                        }
                    });
                    PayRechargeActivity.this.amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public final void onFocusChange(View view, boolean hasFocus) {
                            KwLog.logDebug("Focus", "onFocusChange|hasfocus|" + hasFocus);
                            // Only gaining focus counts. Losing it keeps the input as the amount
                            // source until an option is tapped or the text is emptied.
                            if (hasFocus) {
                                if (PayRechargeActivity.this.selectedOption != null && PayRechargeActivity.this.amountAdapter != null) {
                                    PayRechargeActivity.this.selectedOption.setSelected(false);
                                    PayRechargeActivity.this.amountAdapter.notifyDataSetChanged();
                                }
                                PayRechargeActivity.this.resetCouponSelection();
                            }
                        }
                    });
                    PayRechargeActivity.this.amountInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public final void afterTextChanged(Editable editable) {
                            // Emptying the field falls back to the last fixed option, hides the
                            // keyboard and drops focus. This way getPayAmount does not read an
                            // empty input as 0 while an option exists.
                            if (editable.length() == 0) {
                                PayRechargeActivity.this.selectPayOption(PayRechargeActivity.this.selectedOption);
                                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(PayRechargeActivity.this.amountInput.getWindowToken(), 0);
                                PayRechargeActivity.this.amountAdapter.notifyDataSetChanged();
                                PayRechargeActivity.this.amountInput.clearFocus();
                            }
                            // Any edit drops a chosen coupon and refreshes the label from the new
                            // amount.
                            PayRechargeActivity.this.resetCouponSelection();
                        }

                        @Override
                        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }
                    });
                } else {
                    // With no options, the grid and the input listeners are never set up, and
                    // amountAdapter stays null.
                    ToastUtils.showToast(ResourceUtils.getString(PayRechargeActivity.this, "kw_amount_empty"));
                }
                ((TextView) PayRechargeActivity.this.findViewByName("tvAccount")).setText(UserStore.getInstance().getAccount());
                ((TextView) PayRechargeActivity.this.findViewByName("tvBalance")).setText(
                        NumberFormatter.formatFixed(UserStore.getInstance().getBalance()));
                TextView tvRatio = PayRechargeActivity.this.findViewByName("tvRatio");
                // Shows the rate as yuan=coins; for example, a rate of 1 and 10 yields 1, the yuan
                // word, =, 10 and the coin word. Without a rate the line is hidden.
                if (PayRechargeActivity.this.rechargeInfo != null && PayRechargeActivity.this.rechargeInfo.getExchangeRate() != null) {
                    ExchangeRate rate = PayRechargeActivity.this.rechargeInfo.getExchangeRate();
                    String yuanText = NumberFormatter.formatNumber(rate.getYuan());
                    String coinText = NumberFormatter.formatNumber(rate.getCoins());
                    tvRatio.setText(yuanText + ResourceUtils.getString(PayRechargeActivity.this, "kw_yuan") + "=" + coinText +
                            ResourceUtils.getString(PayRechargeActivity.this, "kw_kwcoin"));
                    ViewUtils.show(tvRatio);
                }
                else {
                    ViewUtils.hide(tvRatio);
                }
                // Price and coupon count are refreshed now that an option exists; they still need
                // a pay method to pass their guards.
                requestOrderPrice();
                // Every coupon-count request in this class is gated by the COUPON_USE feature
                // flag.
                if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
                    requestCouponCount();
                }
            }
        });
    }

    @Override
    protected final OrderRequest createPayRequest(String channel, long amount, String cpOrderId) {
        OrderRequest orderRequest = super.createPayRequest(channel, amount, cpOrderId);
        if (getSelectedCouponId() != null) {
            orderRequest.setCouponId(getSelectedCouponId());
        }
        return orderRequest;
    }

    @Override
    protected final void showPayError(int errCode, String msg) {
        super.showPayError(errCode, msg);
        if (this.selectedOption == null || !this.selectedOption.isSelected()) {
            resetCouponSelection();
        } else {
            selectPayOption(this.selectedOption);
        }
        if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
            requestCouponCount();
        }
    }

    @Override
    protected final void onPayPluginLoaded(PayMethodList payMethodList) {
        final List<PayMethod> list = payMethodList.getPayMethods();
        ListView listView = findViewByName("listView");
        if (list == null || list.size() <= 0) {
            ToastUtils.showToast(ResourceUtils.getString(this, "kw_pay_way_empty"));
        } else {
            list.get(0).setSelected(true);
            selectedPayIndex = 0;
            payMethod = list.get(0);
            final BaseAdapter adapter = new BaseAdapter() {
                @Override
                public final int getCount() {
                    return list.size();
                }

                @Override
                public final Object getItem(int position) {
                    return list.get(position);
                }

                @Override
                public final long getItemId(int position) {
                    return position;
                }

                @Override
                public final View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(PayRechargeActivity.this).inflate(ResourceUtils.getLayoutId(PayRechargeActivity.this, "kw_item_pay_method"), parent, false);
                    }
                    ImageView ivIcon = convertView.findViewById(ResourceUtils.getViewId(PayRechargeActivity.this, "ivIcon"));
                    TextView tvTitle = convertView.findViewById(ResourceUtils.getViewId(PayRechargeActivity.this, "tvTitle"));
                    ImageView ivSelect = convertView.findViewById(ResourceUtils.getViewId(PayRechargeActivity.this, "ivSelect"));
                    PayMethod item = list.get(position);
                    // A method without an icon URL falls back to a local icon from getPayIconRes;
                    // otherwise the URL is resolved through AppUtils and loaded into the view.
                    if (TextUtils.isEmpty(item.getIconUrl())) {
                        ivIcon.setImageResource(PayRechargeActivity.this.getPayIconRes(item));
                    } else {
                        ImageLoader.getInstance().loadInto(AppUtils.resolveApiUrl(item.getIconUrl()), ivIcon);
                    }
                    tvTitle.setText(item.getTitle());
                    ivSelect.setImageResource(PayRechargeActivity.this.getCheckIconRes(item.isSelected()));
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps exactly one method flagged by clearing every other entry.
                    for (int i = 0, size = list.size(); i < size; i++) {
                        list.get(i).setSelected(i == position);
                    }
                    selectedPayIndex = position;
                    payMethod = list.get(position);
                    adapter.notifyDataSetChanged();
                    // The price and the coupon count depend on the channel, so both are fetched again.
                    requestOrderPrice();
                    if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
                        requestCouponCount();
                    }
                }
            });
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            int size = list.size();
            // The list is sized to fit all rows, at 65dp each plus the dividers between them; for
            // example, 3 methods give 195dp plus 2 dividers.
            layoutParams.height = ResourceUtils.dpToPx(AppContext.application, 65.0f) * size + listView.getDividerHeight() * (size - 1);
            listView.setLayoutParams(layoutParams);
        }
        // Runs even when the list is empty; with no payMethod, both requests then return early.
        requestOrderPrice();
        if (VisibilityUtils.isFeatureEnabled("COUPON_USE")) {
            requestCouponCount();
        }
    }

    /**
     * Keeps a single selected option by clearing the old flag before setting the new one. Passing
     * the current option again re-flags it, which is how the empty-input path and showPayError
     * restore it.
     */
    public final void selectPayOption(PayRechargeInfo.Option option) {
        if (this.selectedOption != null) {
            this.selectedOption.setSelected(false);
        }
        this.selectedOption = option;
        this.selectedOption.setSelected(true);
        resetCouponSelection();
    }

    @Override
    public final void resetPageCount() {
        // Besides the base reset, reloads both the recharge options and the pay methods.
        super.resetPageCount();
        requestRechargeInfo();
        loadPayMethods();
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "kw_pay_recharge");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the coupon picker (1 a pick, 2 "don't use"): a null coupon means none chosen, so
        // the count label is restored. Either way the price is fetched again with or without the
        // coupon id.
        if (requestCode == 1 && (resultCode == 1 || resultCode == 2)) {
            PayRechargeActivity.this.selectedCoupon = data.getParcelableExtra("key_selected_coupon");
            if (PayRechargeActivity.this.selectedCoupon != null) {
                PayRechargeActivity.this.couponCountView.setText("已优惠" + CouponActivity.formatAmount(PayRechargeActivity.this.selectedCoupon.getDiscountAmount()) + "元");
                PayRechargeActivity.this.couponDescView.setText("");
            } else {
                PayRechargeActivity.this.couponCountView.setText(String.valueOf(PayRechargeActivity.this.couponCount));
                PayRechargeActivity.this.couponDescView.setText("张可用");
            }
            PayRechargeActivity.this.requestOrderPrice();
        }
    }

    /**
     * Validates the order, then routes it by channel. A native channel is used only when its
     * plugin is reported installed; otherwise this method shows no message.
     */
    public void onClickSubmit(View view) {
        if (this.isClickAllowed()) {
            String errStr = null;
            if (this.rechargeInfo == null || this.payMethod == null) {
                errStr = ResourceUtils.getString(this, "kw_data_exception");
            } else {
                String channel = this.payMethod.getChannel();
                if (!this.isNativeChannel(channel) || this.checkPluginInstalled(super.getPayPlugin().getPluginConfig(), this.payMethod.getChannel())) {
                    long amount = this.getPayAmount();
                    // Amounts are in cents, so 1000 is the 10 yuan minimum named in the message;
                    // typing 9 gives 900, which is rejected.
                    if (amount < 1000L) {
                        errStr = "金额不能少于10元";
                    } else {
                        // Any previous pay view is released before a new payment starts.
                        this.releasePayView();
                        OrderRequest request = this.createPayRequest(channel, amount, this.orderId);
                        // Specific channel names are matched before the generic native check, so
                        // each takes its own flow. A non-native channel that matches none of them
                        // ends with the unsupported message.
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
                        errStr = ResourceUtils.getString(this, "kw_unsupport_pay_way");
                    }
                }
            }
            if (errStr != null) {
                ToastUtils.showToast(errStr);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // payView is not declared in this class; it is destroyed here when one exists.
        if (this.payView != null) {
            this.payView.onDestroy();
        }
    }

    @Override
    protected final void initView() {
        this.findViewByName("tvBack").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PayRechargeActivity.this.cancelPay();
            }
        });
        this.findViewByName("tvChargeHistory").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(PayRechargeActivity.this, BuyHistoryActivity.class);
                startActivity(intent);
            }
        });
        this.couponLayout = this.findViewByName("coupon");
        this.couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The coupon picker needs a pay method, because the request it receives carries
                // the channel.
                if (PayRechargeActivity.this.payMethod == null) {
                    ToastUtils.showToast("请选择支付选项");
                } else {
                    CouponActivity.start(PayRechargeActivity.this, PayRechargeActivity.this.createPayRequest(PayRechargeActivity.this.payMethod.getChannel(), PayRechargeActivity.this.getPayAmount(), PayRechargeActivity.this.orderId));
                }
            }
        });
        this.amountInput = this.findViewByName("edInput");
        this.couponCountView = this.findViewByName("couponCount");
        this.couponDescView = this.findViewByName("couponCountDesc");
        this.submitButton = this.findViewByName("btnSubmit");
        // Reads the order id written by launch; it is null when the screen was started without
        // that extra.
        this.orderId = this.getIntent().getStringExtra("cp_order_id");
        // Only recharge info is loaded here; pay methods arrive through onPayPluginLoaded.
        this.requestRechargeInfo();
    }

    @Override
    public final String getGameType() {
        return "KWCoin";
    }
}
