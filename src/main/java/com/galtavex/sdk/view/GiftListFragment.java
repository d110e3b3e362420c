/*
 * Shows a paged list of gift packages and lets the player claim one or copy a code already
 * received. Pages are requested with the current list length as offset, appended to gifts, and the
 * adapter is refreshed; the load-more listener and resetPageCount both go through loadGifts. Each
 * row is built from its GiftPackage. With no code it shows claim progress and a claim action that
 * calls the server; otherwise it shows the highlighted code and copies it on tap.
 */
package com.galtavex.sdk.view;

import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.GiftPackage;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.tools.DataUtils;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.widget.KWGiftReceiveProgressView;
import com.galtavex.sdk.widget.KwDialog;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;
import com.galtavex.sdk.widget.loadmore.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GiftListFragment extends BaseFragment {
    /**
     * Backing list for the adapter; only loadGifts appends to it and only resetPageCount empties
     * it.
     */
    List<GiftPackage> gifts = new ArrayList<>();
    private KwLoadMoreListView listView;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fragment_gift_list");
    }

    @Override
    protected void onViewCreated(View view) {
        listView = findViewByName(view, "giftList");
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return gifts.size();
            }

            @Override
            public Object getItem(int position) {
                return gifts.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated from the layout on each call, and name and description are
                // bound first.
                final GiftPackage gift = gifts.get(position);
                final View layout = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_item_giftpackage"), parent, false);
                TextView giftName = findViewByName(layout, "giftName");
                giftName.setText(gift.getName());
                TextView giftDesc = findViewByName(layout, "giftDesc");
                giftDesc.setText(gift.getDescription());

                final KWGiftReceiveProgressView giftView = findViewByName(layout, "giftView");
                // An empty or null code means the player has not claimed this package yet.
                if (TextUtils.isEmpty(gift.getCode())) {
                    giftView.setGiftTotal(gift.getTotal());
                    giftView.setGiftProgress(gift.getReceived());
                    // Remaining count from the progress view's stored values; e.g. total 100 and
                    // received 98 give remain 2. It is captured at bind time, so the click handler
                    // sees this value, not later local increments.
                    final int remain = giftView.getGiftTotal() - giftView.getGiftProgress();

                    TextView giftCode = findViewByName(layout, "giftCode");
                    // useType 0 shows the remaining count after the kw_rest_number text; any other
                    // type shows the kw_multiple_use text instead.
                    if(gift.getUseType() == 0){
                        giftCode.setText(ResourceUtils.getString(getContext(), "kw_rest_number") + remain);
                    }else {
                        giftCode.setText(ResourceUtils.getString(getContext(), "kw_multiple_use"));
                    }
                    // 1: receivable, 3: none left
                    giftView.setGiftState(remain > 0 ? 1 : 3);
                    giftView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The claim request is sent only when some remained at bind time;
                            // otherwise a toast is shown and no request is made.
                            if (remain > 0) {
                                api().receiveGift(gift.getId(), UserStore.getInstance().getUserId()).enqueue(GiftListFragment.this.getClass().getName(), createReceiveCallback(giftView, gift));
                            }else {
                                ToastUtils.showToast("该礼包已被领完");
                            }
                        }

                        // Callback for one claim: it reports load status through getLoadStatus
                        // and, on success, updates only this row's view.
                        private LoadMoreAdapter.SimpleLoadStatus createReceiveCallback(final KWGiftReceiveProgressView giftView, final GiftPackage gift) {
                            return new LoadMoreAdapter.SimpleLoadStatus(getLoadStatus()){
                                @Override
                                protected void onSuccess(Object o) {
                                    // Progress is raised locally by one so the row reflects this
                                    // claim without reloading; when it reaches the total, e.g. 99
                                    // to 100 of 100, the row switches to state 3.
                                    giftView.setGiftProgress(giftView.getGiftProgress() + 1);
                                    if (giftView.getGiftProgress() == giftView.getGiftTotal()) {
                                        giftView.setGiftState(3);
                                    }

                                    // The response must be a Map holding the claimed code under
                                    // "code", or the cast fails. The dialog is set not cancelable
                                    // and not cancelled by outside touches; its single button
                                    // cancels it.
                                    new KwDialog(getContext())
                                            .setTitle("已领取礼包")
                                            .setMessage((String) ((Map) o).get("code"))
                                            .setContentGravity(Gravity.CENTER)
                                            .setCancelable(false)
                                            .setCanceledOnTouchOutside(false)
                                            .addPositiveButton("好", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            };
                        }

                    });
                }else {
                    // Already claimed: the kw_gift_code label is followed by the code, and only
                    // the code is coloured.
                    SpannableStringBuilder code = new SpannableStringBuilder();
                    code.append(ResourceUtils.getString(getContext(), "kw_gift_code"));
                    SpannableString giftCode = new SpannableString(gift.getCode());
                    // The span covers the whole code, from index 0 to its length, in
                    // kw_primary_color.
                    giftCode.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(ResourceUtils.getColorId(getContext(), "kw_primary_color"))), 0, giftCode.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    code.append(giftCode);
                    ((TextView) findViewByName(layout, "giftCode")).setText(code);

                    // 2: already received
                    giftView.setGiftState(2);
                    giftView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 已领取： 点击复制history code
                            DataUtils.copyToClipBoard(gift.getCode(), getContext(), "兑换码");
                            ToastUtils.showToast("复制成功");
                        }
                    });
                }

                return layout;
            }
        };
        // Reaching the end of the list fetches the next page, using the current size as offset.
        listView.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadGifts();
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean shouldShowEmptyOnLoaded() {
        // Returns false; loadGifts itself picks showEmpty or showContent after every page.
        return false;
    }

    BaseAdapter adapter;

    @Override
    public void resetPageCount() {
        super.resetPageCount();
        // Reloads from the first page; the list starts no load of its own meanwhile.
        gifts.clear();
        adapter.notifyDataSetChanged();
        listView.setIsLoading(true);
        loadGifts();
    }

    final void loadGifts() {
        // The offset is the number of gifts already held, so after 20 gifts the next request
        // starts at 20.
        api().getGameGiftList(gifts.size()).enqueue(getClass().getName(), new ListCallback(listView) {
            @Override
            protected void onSuccess(Object data) {
                List<GiftPackage> list = (List<GiftPackage>) data;
                gifts.addAll(list);

                // The empty view appears only when nothing has been loaded at all; an empty later
                // page keeps the existing rows visible.
                if (gifts.size() == 0) {
                    showEmpty();
                } else {
                    showContent();
                }
                // The refresh is skipped when this page added nothing.
                if (list.size() != 0) {
                    adapter.notifyDataSetChanged();
                }
                // Passes true when this page came back empty, false otherwise.
                listView.finishLoading(list.size() == 0);
            }
        });
    }

    @Override
    protected String getPageName() {
        return "GiftListFragment";
    }
}
