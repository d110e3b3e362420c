/*
 * Builds the SDK's user-center screen: profile header, coin balance, integral and coupon counts,
 * the role list, rebate text, latest news and customer-service contacts. onViewCreated looks up
 * every view and attaches click handlers. It then shows the cached user from UserStore, starts
 * network requests that refill the profile, game detail, news and service sections, and registers
 * a local broadcast receiver. bindUserInfo is the single place that copies a LoginUserInfo into
 * the views. It is reached from the cached user, from loadUserInfo's response, from the update
 * broadcast and, after a successful recharge, through PayResultListener. onDestroy unregisters the
 * receiver that onViewCreated registered.
 */
package com.galtavex.sdk.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtavex.sdk.KwPayListener;
import com.galtavex.sdk.KwSDK;
import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.NewsItem;
import com.galtavex.sdk.data.RoleInfo;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.data.ServiceContact;
import com.galtavex.sdk.data.ServiceInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.BoxLauncher;
import com.galtavex.sdk.tools.Md5Utils;
import com.galtavex.sdk.tools.NumberFormatter;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.ViewBinding;
import com.galtavex.sdk.tools.ViewUtils;
import com.galtavex.sdk.view.dialog.ConfirmDialog;
import com.galtavex.sdk.view.dialog.TitledConfirmDialog;
import com.galtavex.sdk.widget.KWAutoFoldTextView;

import java.util.List;

/**
 * Every view field is assigned by name lookups in onViewCreated, so bindUserInfo and the request
 * callbacks may only run after that method has filled them in.
 */
public class UserCenterFragment extends BaseFragment
{
    private ImageView avatar;

    private TextView currentRoleText;
    TextView serviceTimeText;
    private TextView rebateFoldText;
    private TextView coinText;
    private TextView phoneText;
    private TextView nicknameText;
    private TextView integralText;
    private TextView couponText;
    @ViewBinding( value = "REBATE_APPLY")
    private TextView rebateApplyText;

    private TextView changeRoleText;

    KWAutoFoldTextView rebateContent;

    @ViewBinding( value = "INFORMATION")
    private ViewGroup informationLayout;
    @ViewBinding( value = "INDEX_ROLE_LIST")
    private ViewGroup roleListLayout;
    @ViewBinding( value = "INTEGRAL")
    private LinearLayout integralLayout;
    @ViewBinding( value = "COUPON")
    private LinearLayout couponLayout;
    @ViewBinding( value = "REBATE")
    private ViewGroup rebateLayout;

    LinearLayout serviceLayout;
    LinearLayout newsLayout;
    private LinearLayout roleLayout;

    private RelativeLayout editLayout;

    @ViewBinding( value = "INFORMATION_SHOW_ALL")
    private FrameLayout newsOpenBox;
    @ViewBinding( value = "ACCOUNT_OTHER_GAME")
    private FrameLayout roleOpenBox;

    /**
     * Holds the receiver for the "update.user" broadcast; staying null until registration lets
     * onViewCreated register only once, and onDestroy resets it to null after unregistering.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Recharge callback passed to KwSDK.kwCoinRecharge; it holds the fragment so that a successful
     * payment can re-fetch the user and refresh the balance.
     */
    public static final class PayResultListener implements KwPayListener
    {
        private UserCenterFragment fragment;

        public PayResultListener(UserCenterFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onPaySuccess(String orderId)
        {
            // A successful payment triggers a fresh user-info request; its response goes through
            // bindUserInfo, which updates the coin text.
            fragment.loadUserInfo();
            // The reference is dropped after the first success, so the listener no longer keeps
            // the fragment reachable.
            fragment = null;
        }

        @Override
        public final void onPayFail(int errCode, String errMessage)
        {
            // An empty or null error message falls back to a fixed text, so a toast is shown on
            // every failure.
            ToastUtils.showToast(TextUtils.isEmpty(errMessage) ? "支付失败" : errMessage);
        }
    }

    @Override
    protected final int getLayoutId()
    {
        // The layout is resolved by resource name at runtime rather than through a generated R
        // constant.
        return ResourceUtils.getLayoutId(AppContext.application, "kw_fragment_user_center");
    }

    /**
     * Copies a user record into the header, balance, counters and role list; a null record leaves
     * every view unchanged. Both the cached user and fresh server data pass through here, so it
     * must tolerate being called repeatedly on the same views.
     */
    private void bindUserInfo(LoginUserInfo loginInfo)
    {
        if ( loginInfo != null )
        {
            if ( !TextUtils.isEmpty(loginInfo.getAvatar()) )
            {
                ViewUtils.loadImageFromUrl(avatar, loginInfo.getAvatar());
            }
            else {
                avatar.setImageDrawable(ResourceUtils.getDrawable(AppContext.application, "kw_ic_sdk_wanjiazx_tx"));
            }

            // Without a nickname, the display name is the "kw_player" string followed by the first
            // 8 hex characters of the MD5 of "wk" plus the user id. For user id 42, that is the
            // digest of "wk42", cut to its first 8 characters.
            nicknameText.setText(TextUtils.isEmpty(loginInfo.getNickname()) ? ResourceUtils.getString(
                    getContext(), "kw_player") + Md5Utils.md5OfString("wk" + loginInfo.getUserId()).substring(0, 8) : loginInfo.getNickname());
            // An empty phone shows the "kw_unbind_has_risk" string in place of a number.
            phoneText.setText(TextUtils.isEmpty(loginInfo.getPhone()) ? ResourceUtils.getString(getContext(),
                    "kw_unbind_has_risk") : loginInfo.getPhone());
            // The balance goes through NumberFormatter.formatFixed, while integral and coupon
            // counts are shown as plain String.valueOf text.
            coinText.setText(NumberFormatter.formatFixed(loginInfo.getBalance()));

            integralText.setText(String.valueOf(loginInfo.getIntegral()));
            couponText.setText(String.valueOf(loginInfo.getCouponNum()));


            // The role list is rebuilt only when sub-accounts exist. A null or empty list takes
            // the else branch, which shows the fixed placeholder and hides the change-role link.
            if ( loginInfo.getSubAccounts() != null && loginInfo.getSubAccounts().size() > 0 )
            {
                // Clearing first keeps repeated binds (cached user, then server reply, then
                // broadcasts) from appending duplicate rows.
                roleLayout.removeAllViews();

                for ( RoleInfo role : loginInfo.getSubAccounts() )
                {
                    // Roles with an empty role id are skipped and get no row.
                    if ( !TextUtils.isEmpty(role.getRoleId()) )
                    {
                        // Each row is inflated without a parent and added below, so its layout
                        // params come from addView rather than from the item layout's root.
                        View roleView = LayoutInflater.from(getContext()).inflate(
                                ResourceUtils.getLayoutId(getContext(), "kw_item_user_center_role"), null);

                        ((TextView)findViewByName(roleView, "roleName")).setText(role.getRoleName());
                        ((TextView)findViewByName(roleView, "roleLevel")).setText(role.getLevel());
                        ((TextView)findViewByName(roleView, "serverName")).setText(role.getServerName());

                        roleLayout.addView(roleView);

                        // The current role is matched on id, not on role id. When no listed role
                        // matches, currentRoleText keeps the text it already had.
                        if ( role.getId() == loginInfo.getCurrentSubAccountId() )
                            currentRoleText.setText(role.getRoleName());
                    }
                }

                // Rows may all have been skipped for empty role ids, so the child count, not the
                // sub-account count, decides whether switching is offered.
                if ( roleLayout.getChildCount() > 0 ) changeRoleText.setVisibility(View.VISIBLE);
                else
                {
                    currentRoleText.setText("暂无");
                    changeRoleText.setVisibility(View.GONE);
                }
            }
            else
            {
                // Same placeholder state as when every role was skipped: fixed text and no
                // change-role link.
                currentRoleText.setText("暂无");
                changeRoleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The order matters here. All lookups and listeners come first, then the cached user is bound,
     * and only after that do the network requests and the receiver start. Each async callback
     * writes into fields assigned above.
     */
    @Override
    protected final void onViewCreated(View view)
    {
        editLayout = findViewByName(view, "kw_user_center_edit_layout");
        // The cast assumes the hosting activity is a UserCenterActivity; that activity swaps in
        // the edit fragment.
        editLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                ((UserCenterActivity)getActivity()).showFragment(new EditUserInfoFragment());
            }
        });

        avatar = findViewByName(view, "kw_user_center_avatar");
        nicknameText = findViewByName(view, "kw_user_center_nickname");
        phoneText = findViewByName(view, "kw_user_center_phone");

        integralLayout = findViewByName(view, "integralModule");
        // Each of the integral and coupon modules opens a titled confirm dialog. Cancel does
        // nothing, and confirm opens the box with that module's own numeric argument.
        integralLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                new TitledConfirmDialog(getContext(), ResourceUtils.getString(getContext(), "kw_integral"), ResourceUtils.getString(getContext(), "kw_integral_dialog_msg"),
                        ResourceUtils.getString(getContext(), "kw_integral_dialog_confirm_txt"), new ConfirmDialog.ConfirmListener(){
                    @Override
                    public final void onCancel()
                    {

                    }

                    @Override
                    public final void onSure()
                    {
                        BoxLauncher.openBox(getContext(), 8);
                    }
                }).show();
            }
        });

        integralText = findViewByName(view, "integral");

        couponLayout = findViewByName(view, "quanModule");
        couponLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                new TitledConfirmDialog(getContext(), ResourceUtils.getString(getContext(), "kw_coupon"), ResourceUtils.getString(getContext(), "kw_coupon_dialog_msg"),
                        ResourceUtils.getString(getContext(), "kw_coupon_dialog_confirm_txt"), new ConfirmDialog.ConfirmListener(){
                    @Override
                    public final void onCancel()
                    {

                    }

                    @Override
                    public final void onSure()
                    {
                        BoxLauncher.openBox(getContext(), 7);
                    }
                }).show();
            }
        });

        couponText = findViewByName(view, "quan");

        coinText = findViewByName(view, "kw_user_center_coin");

        newsLayout = findViewByName(view, "kw_user_center_news");

        // Starts a coin recharge with no extra argument. On success, PayResultListener refreshes
        // this fragment.
        findViewByName(view, "kw_user_center_recharge_btn").setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                KwSDK.kwCoinRecharge(getActivity(), null, new PayResultListener(UserCenterFragment.this));
            }
        });

        rebateLayout = findViewByName(view, "rebateModule");

        rebateFoldText = findViewByName(view, "kw_user_center_rebate_fold");

        rebateContent = findViewByName(view, "kw_user_center_rebate_content");

        // The content view gets a reference to the fold toggle so the two can work together.
        rebateContent.setFoldView(rebateFoldText);

        rebateFoldText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // The label is chosen from the state before the toggle. If the content is folded,
                // it is about to expand, so the label becomes "kw_fold"; otherwise it becomes
                // "kw_watch_more". The next line then flips the state.
                rebateFoldText.setText(ResourceUtils.getString(getContext(), rebateContent.getIsFolded() ? "kw_fold" : "kw_watch_more"));
                rebateContent.setIsFolded(!rebateContent.getIsFolded());
            }
        });

        rebateApplyText = findViewByName(view, "kw_user_center_rebate_apply");

        rebateApplyText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                BoxLauncher.openBox(getContext(), 4);
            }
        });

        informationLayout = findViewByName(view, "newsModule");

        newsOpenBox = findViewByName(view, "kw_user_center_news_open_box");

        newsOpenBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                BoxLauncher.openBox(getContext(), 5);
            }
        });

        roleLayout = findViewByName(view, "roleLayout");

        currentRoleText = findViewByName(view, "curRole");
        changeRoleText = findViewByName(view, "changeRole");

        roleListLayout = findViewByName(view, "roleModule");

        // Switching role is done by logging out. After the analytics event, SdkConfig is enabled
        // and two local broadcasts are sent, the user-logout one first and then the general logout
        // one.
        changeRoleText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                Analytics.logEvent("SwitchRole", "page_user");

                SdkConfig.setEnabled(true);

                LocalBroadcastManager.
                        getInstance(AppContext.application).
                        sendBroadcast(new Intent("com.kwsdk.broadcast.logout.user"));

                LocalBroadcastManager.
                        getInstance(AppContext.application).
                        sendBroadcast(new Intent("com.kwsdk.broadcast.logout"));
            }
        });

        roleOpenBox = findViewByName(view, "kw_user_center_role_open_box");

        roleOpenBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                BoxLauncher.openBox(getContext(), 6);
            }
        });

        // These are the last lookups; bindUserInfo, called right after, dereferences the role,
        // text and layout fields assigned above.
        serviceTimeText = findViewByName(view, "serviceTime");
        serviceLayout = findViewByName(view, "serviceLayout");

        // 显示当前保存的用户信息
        bindUserInfo(UserStore.getUser());

        // 加载用户信息
        loadUserInfo();

        // 加载游戏详情
        api().getGameDetail().enqueue(getClass().getName(), new GameDetailCallback(this));

        // 加载最新资讯
        api().getGameNewsList(0, 3).enqueue(getClass().getName(), new BaseCallback() {
            @Override
            protected final void onSuccess(Object data)
            {
                // The response is assumed to be a list of NewsItem, and rows are built in list
                // order.
                List<NewsItem> news = (List<NewsItem>) data;

                // Old rows are removed so that only the latest response is shown.
                newsLayout.removeAllViews();

                for (NewsItem item : news)
                {
                    View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_item_game_news"), null);

                    TextView typeView = view.findViewById(ResourceUtils.getViewId(getContext(), "type"));

                    // Only the type "Strategy" gets the "kw_raiders" label and its background.
                    // Every other type gets the "kw_news" label and the other background.
                    if ( item.getType().equals("Strategy") )
                    {
                        typeView.setText(ResourceUtils.getString(getContext(), "kw_raiders"));
                        typeView.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), "kw_news_type_bg_0080d5"));
                    }
                    else
                    {
                        typeView.setText(ResourceUtils.getString(getContext(), "kw_news"));
                        typeView.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), "kw_news_type_bg_ff9d00"));
                    }

                    ((TextView) view.findViewById(ResourceUtils.getViewId(getContext(), "name"))).setText(item.getTitle());
                    // Each row's listener holds both the fragment and its own item.
                    view.setOnClickListener(new NewsItemClickListener(UserCenterFragment.this, item));

                    newsLayout.addView(view);
                }
            }
        });

        // 注册广播接口
        if ( updateReceiver == null )
        {
            // The filter matches only the user-update action; other components send it after
            // changing the stored user.
            IntentFilter filter = new IntentFilter("com.kwsdk.broadcast.update.user");

            // On each update, the view re-reads UserStore and does not use the intent's extras.
            updateReceiver = new BroadcastReceiver()
            {
                @Override
                public final void onReceive(Context context, Intent intent)
                {
                    // 更新UI
                    bindUserInfo(UserStore.getUser());
                }
            };

            // The receiver is registered with the local broadcast manager, so it only receives
            // broadcasts sent through that manager inside this app.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);
        }

        // 加载客服信息
        api().getCustomerService().enqueue(getClass().getName(), new BaseCallback()
        {
            @Override
            protected final void onSuccess(Object data)
            {
                // A null service leaves the service section untouched. A non-null service with
                // null contacts still updates the time text, but keeps the existing contact rows.
                final ServiceInfo service = (ServiceInfo) data;

                if ( service != null )
                {
                    serviceTimeText.setText(service.getServiceTime());

                    if ( service.getContacts() != null )
                    {
                        // Cleared before refilling so a repeated response doesn't append duplicate
                        // contacts.
                        serviceLayout.removeAllViews();

                        for ( final ServiceContact contact : service.getContacts() )
                        {
                            View view = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_item_service_contact"), null);

                            // The contact type picks the icon, action label and click behavior.
                            // "QQ" and "VIP" share the same chat action, while "Phone" opens the
                            // dialer.
                            if ( contact.getType().equals("QQ") )
                            {
                                ((ImageView)findViewByName(view, "icon")).setImageDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_kefu_qq"));
                                ((TextView)findViewByName(view, "way")).setText(ResourceUtils.getString(getContext(), "kw_talk"));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view)
                                    {
                                        Analytics.logEvent("CustomerService", contact.getType());
                                        // The chat URI is built from the contact value. If no
                                        // activity can handle it, a toast is shown instead of
                                        // letting the exception escape.
                                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + contact.getValue();

                                        try
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                        }
                                        catch (android.content.ActivityNotFoundException e)
                                        {
                                            ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_open_qq_fail"));
                                        }
                                    }
                                });
                            }
                            else if (contact.getType().equals("VIP"))
                            {
                                ((ImageView)findViewByName(view, "icon")).setImageDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_kefu_vip"));
                                ((TextView)findViewByName(view, "way")).setText(ResourceUtils.getString(getContext(), "kw_talk"));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view)
                                    {
                                        Analytics.logEvent("CustomerService", contact.getType());
                                        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + contact.getValue();

                                        try
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                        }
                                        catch (android.content.ActivityNotFoundException e)
                                        {
                                            ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_open_qq_fail"));
                                        }
                                    }
                                });
                            }
                            else if (contact.getType().equals("Phone"))
                            {
                                ((ImageView)findViewByName(view, "icon")).setImageDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_kefu_dianhua"));
                                ((TextView)findViewByName(view, "way")).setText(ResourceUtils.getString(getContext(), "kw_call"));
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view)
                                    {
                                        Analytics.logEvent("CustomerService", contact.getType());
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in, so no call permission is needed.
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        Uri uri = Uri.parse("tel:" + contact.getValue());
                                        intent.setData(uri);
                                        try
                                        {
                                            startActivity(intent);
                                        }
                                        catch (android.content.ActivityNotFoundException e)
                                        {
                                            ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_open_dial_fail"));
                                        }
                                    }
                                });
                            }

                            ((TextView)findViewByName(view, "type")).setText(contact.getLabel());
                            ((TextView)findViewByName(view, "number")).setText(contact.getValue());

                            // Every contact is added, including types outside the three handled
                            // ones. Those rows get their label and value, but keep the layout's
                            // default icon and have no click listener.
                            serviceLayout.addView(view);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected final String getPageName()
    {
        // A fixed page name, not derived from the class, so it stays the same if the class is
        // renamed.
        return "UserCenterFragment";
    }

    /**
     * 主动请求来更新当前用户信息
     */
    private void loadUserInfo()
    {
        // Requests fresh user data. The response first goes to UserStore.selectDefaultServer and
        // then to bindUserInfo, replacing the cached values shown at creation.
        api().getUserInfo().enqueue(getClass().getName(), new BaseCallback()
        {
            @Override
            protected final void onSuccess(Object data)
            {
                LoginUserInfo loginInfo = (LoginUserInfo) data;

                // The server's user is passed to UserStore before binding, so store-side handling
                // runs before the views show the data.
                UserStore.selectDefaultServer(loginInfo);


                bindUserInfo(loginInfo);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The null check lets this run safely even if registration never happened. Resetting the
        // field afterwards means onViewCreated would register a fresh receiver.
        if ( updateReceiver != null )
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
    }
}
