/*
 * Shows one comment in a header above a paged list of its replies, and lets the user flip the sort
 * order, like the comment or any reply, report, and open a reply screen. onViewCreated reads the
 * comment from the arguments, fills the header, builds an adapter over the shared comments list,
 * and wires the list's load-more, scroll and item-click listeners. loadComments is the only path
 * that fills that list: it either replaces it (reset) or appends at an offset equal to its current
 * size. Like toggles change the Comment objects in place only after the server call succeeds, then
 * refresh either the header count or the adapter. A local broadcast receiver, registered once and
 * removed in onDestroy, forces a full reload.
 */
package com.galtavex.sdk.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtavex.kwhttp.image.ImageLoader;
import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.Comment;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.stat.Analytics;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.tools.VisibilityUtils;
import com.galtavex.sdk.view.dialog.ReportDialog;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentDetailFragment extends BaseFragment {

    private View headerView;
    private KwLoadMoreListView commentList;
    BaseAdapter adapter;
    ImageView gotoTopButton;
    private TextView sortView;
    private ImageView avatarView;
    private TextView contentView;
    private TextView commentCountView;
    TextView supportCountView;
    /**
     * Sort direction sent to the server. Only "Asc" and "Desc" are ever assigned, starting with
     * "Desc", and the sort label click flips between them.
     */
    private String sortOrder = "Desc";
    /**
     * The comment being shown, read from the fragment arguments. If it is absent, onViewCreated
     * stops early and nothing past the back button is set up.
     */
    Comment comment;
    /**
     * Replies loaded so far, in server order. The adapter reads this list directly and
     * loadComments uses its size as the next page offset; each change below is followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    List<Comment> comments = new ArrayList<>();
    /**
     * Kept so the same instance can be unregistered in onDestroy. The null check in onViewCreated
     * prevents a second registration if the view is rebuilt.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Shared by the header and every row to print comment times to the minute.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Requests one page of replies for the current comment and sort order. With reset the offset
     * is 0 and the list is cleared on success; otherwise the offset is the number already loaded,
     * e.g. after 20 replies the next request starts at 20.
     */
    private void loadComments(final boolean reset) {
        api().getCommentCommentList(sortOrder, comment.getId(), reset ? 0 : comments.size()).enqueue(
                getClass().getName(),
                new ListCallback(commentList) {
                    @Override
                    protected void onSuccess(Object data) {
                        List<Comment> page = (List<Comment>) data;
                        // Clearing happens only in the success callback, so the old replies stay
                        // on screen until the new page arrives.
                        if (reset) {
                            comments.clear();
                        }
                        // An empty first page still needs notifyDataSetChanged to drop the cleared
                        // rows. An empty appended page instead tells the load-more list with
                        // finishLoading(true), the only call here that passes true.
                        if (page.size() == 0) {
                            if (reset) {
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                commentList.finishLoading(true);
                            }
                        }
                        else {
                            comments.addAll(page);
                            adapter.notifyDataSetChanged();
                            // A non-empty page, first or appended, ends the loading state with
                            // false.
                            commentList.finishLoading(false);
                        }
                    }
                }
        );
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_comment_detail");
    }

    @Override
    protected String getPageName() {
        return "CommentDetailFragment";
    }

    @Override
    protected void onViewCreated(View view) {
        // Set before the arguments are checked, so the back button works even when no comment was
        // passed.
        findViewByName(view, "back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UserCenterActivity) getActivity()).goBack();
            }
        });

        if (getArguments() != null) {
            comment = getArguments().getParcelable("intent_comment_detail_comment");
        }

        if (comment == null) {
            return;
        }

        commentList = findViewByName(view, "listView");

        // The header is inflated separately and added to the list, so list position 0 is the
        // header and reply i sits at position i + 1.
        headerView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_comment_detail_header"), null);

        // The empty handler makes the header consume its own taps, so they do not reach
        // onItemClick, which would map position 0 to index -1.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        })   ;

        sortView = findViewByName(headerView, "sort");
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value other than "Asc" counts as descending, so the first click switches to
                // ascending. The reload uses reset so replies shown in the old order are replaced
                // rather than appended to.
                if (sortOrder.equals("Asc")) {
                    sortOrder = "Desc";
                    sortView.setText(ResourceUtils.getString(getContext(), "kw_desc"));
                    sortView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pl_daoxu"), 0, 0, 0);
                }
                else {
                    sortOrder = "Asc";
                    sortView.setText(ResourceUtils.getString(getContext(), "kw_asc"));
                    sortView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pl_zhengxu"), 0, 0, 0);
                }
                loadComments(true);
            }
        });

        findViewByName(view, "comment").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the reply screen is gated by a feature flag; when it is off the click
                // does nothing. Only the origin comment is passed, unlike a row click, which also
                // passes the reply being answered.
                if (VisibilityUtils.isFeatureEnabled("DISCUSSION_REPLY")) {
                    Analytics.logEvent("CommentSubPageReply", String.valueOf(comment.getId()));
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("intent_reply_origin_comment", comment);
                    ((UserCenterActivity) getActivity()).showFragment(Fragment.instantiate(getContext(), ReplyFragment.class.getName(), bundle));
                }
            }
        });


        gotoTopButton = findViewByName(view, "gotoTop");
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentList.smoothScrollToPosition(0);
            }
        });

        avatarView = headerView.findViewById(ResourceUtils.getViewId(getContext(), "avatar"));
        // An empty or null avatar path shows the default drawable. Otherwise the path is resolved
        // to a full URL and loaded, with the same drawable as placeholder.
        if (TextUtils.isEmpty(comment.getUser().getAvatar())) {
            avatarView.setImageDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_wanjiazx_tx"));
        } else {
            ImageLoader.getInstance().setPlaceholder(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_wanjiazx_tx")).loadInto(AppUtils.resolveApiUrl(comment.getUser().getAvatar()), avatarView);
        }

        // The reward view is shown for any non-zero reward value and hidden for 0.
        if (comment.getReward() == 0) {
            headerView.findViewById(ResourceUtils.getViewId(getContext(), "reward")).setVisibility(View.GONE);
        } else {
            headerView.findViewById(ResourceUtils.getViewId(getContext(), "reward")).setVisibility(View.VISIBLE);
        }

        ((TextView)headerView.findViewById(ResourceUtils.getViewId(getContext(), "name"))).setText(comment.getUser().getNickname());
        ((TextView)headerView.findViewById(ResourceUtils.getViewId(getContext(), "allReplyCount"))).setText("(" + comment.getReplyCount() +")");
        ((TextView)headerView.findViewById(ResourceUtils.getViewId(getContext(), "time"))).setText(dateFormat.format(comment.getTime()));
        headerView.findViewById(ResourceUtils.getViewId(getContext(), "report")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("CommentReplyReport", String.valueOf(comment.getId()));
                new ReportDialog(getContext()).show();
            }
        });

        contentView = headerView.findViewById(ResourceUtils.getViewId(getContext(), "content"));
        contentView.setText(comment.getContent());

        ((TextView) headerView.findViewById(ResourceUtils.getViewId(getContext(), "model"))).setText(comment.getModel());

        commentCountView = headerView.findViewById(ResourceUtils.getViewId(getContext(), "commentCount"));
        // Both the bracketed total and this counter show the reply count stored on the comment,
        // not the number of replies loaded so far.
        commentCountView.setText(String.valueOf(comment.getReplyCount()));

        supportCountView = headerView.findViewById(ResourceUtils.getViewId(getContext(), "supportCount"));
        supportCountView.setText(String.valueOf(comment.getSupportCount()));

        // Liking the main comment uses one server call for both like and unlike, and the local
        // flag and count change only after it succeeds. Example: count 5 with liked 0 becomes
        // count 6 with liked 1, and a second successful call brings it back to 5 and 0.
        supportCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the liked value as it was before the toggle.
                Analytics.logEvent("CommentLike", String.valueOf(comment.getLiked()));
                // 点赞评论
                api().supportComment(comment.getId()).enqueue(
                        CommentDetailFragment.this.getClass().getName(),
                        new LoadStatusCallback<Object>(getDialogStatus()) {
                            @Override
                            protected void onSuccess(Object o) {
                                super.onSuccess(o);
                                if (comment.getLiked() > 0) {
                                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_cancel_support"));
                                    comment.setLiked(0L);
                                    comment.setSupportCount(comment.getSupportCount() - 1);
                                } else {
                                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_support_success"));
                                    comment.setLiked(1L);
                                    comment.setSupportCount(comment.getSupportCount() + 1);
                                }

                                if (comment == CommentDetailFragment.this.comment) {
                                    if (comment.getLiked() == 0) {
                                        supportCountView.setText(String.valueOf(comment.getSupportCount()));
                                        supportCountView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pinglun_zan"), 0, 0, 0);
                                    } else {
                                        supportCountView.setText(String.valueOf(comment.getSupportCount()));
                                        supportCountView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_pinglun_zan_seleced"), 0, 0, 0);
                                    }
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                );
            }
        });

        // Initial like icon: a liked value of 0 gets the plain icon and anything else gets the
        // selected one. getView uses the same rule for rows.
        supportCountView.setCompoundDrawablesWithIntrinsicBounds(comment.getLiked() == 0 ? ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pinglun_zan") : ResourceUtils.getDrawableId(getContext(), "kw_ic_pinglun_zan_seleced"), 0, 0, 0);

        // Adapter over the comments list. Rows are reused through the ViewHolder kept in each
        // row's tag, so getView resets every field it sets, including visibility and click
        // listeners, for whichever reply the row now shows.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return comments.size();
            }

            @Override
            public Object getItem(int position) {
                return comments.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are list positions, so they shift when the list is cleared and refilled.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Comment item = comments.get(position);
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_item_reply"), null);
                    holder = new ViewHolder();
                    holder.avatarView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "avatar"));
                    holder.nameView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "name"));
                    holder.timeView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "time"));
                    holder.reportView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "report"));
                    holder.parentView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "parent"));
                    holder.contentView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "content"));
                    holder.modelView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "model"));
                    holder.commentCountView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "commentCount"));
                    holder.supportCountView = convertView.findViewById(ResourceUtils.getViewId(getContext(), "supportCount"));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Tag and bitmap are cleared before the default drawable is set, so a recycled row
                // does not keep the previous reply's avatar state.
                if (TextUtils.isEmpty(item.getUser().getAvatar())) {
                    holder.avatarView.setTag(null);
                    holder.avatarView.setImageBitmap(null);
                    holder.avatarView.setImageDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_wanjiazx_tx"));
                } else {
                    ImageLoader.getInstance().setPlaceholder(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_wanjiazx_tx")).loadInto(AppUtils.resolveApiUrl(item.getUser().getAvatar()), holder.avatarView);
                }
                holder.nameView.setText(item.getUser().getNickname());
                holder.timeView.setText(dateFormat.format(item.getTime()));
                holder.contentView.setText(item.getContent());
                holder.modelView.setText(item.getModel());
                holder.commentCountView.setText(String.valueOf(item.getReplyCount()));
                holder.supportCountView.setCompoundDrawablesWithIntrinsicBounds(item.getLiked() == 0 ? ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pinglun_zan") : ResourceUtils.getDrawableId(getContext(), "kw_ic_pinglun_zan_seleced"), 0, 0, 0);
                // A reply to another reply shows a prefix naming that user. The span starts at
                // index 2, the "@", and stops before the final colon: for nickname "Ann" the text
                // has 7 characters and indices 2 to 5, "@Ann", are coloured.
                if (item.getParent() != null) {
                    holder.parentView.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("回复@" + item.getParent().getNickname() + "：");
                    ss.setSpan(new ForegroundColorSpan(0xFF39B939), 2, ss.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.parentView.setText(ss);
                } else {
                    holder.parentView.setVisibility(View.GONE);
                }
                holder.supportCountView.setText(String.valueOf(item.getSupportCount()));
                // A new listener is set on every bind so it captures the reply the recycled row
                // now shows. The toggle works as in the header, and when the liked object is not
                // the header comment the adapter is refreshed so getView redraws its count and
                // icon from the updated object.
                holder.supportCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The event name depends on whether the row's object is the header comment
                        // itself.
                        Analytics.logEvent(item == comment ? "CommentLike" : "SubCommentLike", String.valueOf(item.getLiked()));
                        // 点赞评论
                        api().supportComment(item.getId()).enqueue(
                                CommentDetailFragment.this.getClass().getName(),
                                new LoadStatusCallback<Object>(getDialogStatus()) {
                                    @Override
                                    protected void onSuccess(Object o) {
                                        super.onSuccess(o);
                                        if (item.getLiked() > 0) {
                                            ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_cancel_support"));
                                            item.setLiked(0L);
                                            item.setSupportCount(item.getSupportCount() - 1);
                                        } else {
                                            ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_support_success"));
                                            item.setLiked(1L);
                                            item.setSupportCount(item.getSupportCount() + 1);
                                        }

                                        if (item == CommentDetailFragment.this.comment) {
                                            if (item.getLiked() == 0) {
                                                supportCountView.setText(String.valueOf(item.getSupportCount()));
                                                supportCountView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_sdk_pinglun_zan"), 0, 0, 0);
                                            } else {
                                                supportCountView.setText(String.valueOf(item.getSupportCount()));
                                                supportCountView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(getContext(), "kw_ic_pinglun_zan_seleced"), 0, 0, 0);
                                            }
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                        );
                    }
                });
                // Reporting only logs the reply id and opens the dialog; nothing about the reply
                // is handed to the dialog.
                holder.reportView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent("CommentReplyReport", String.valueOf(item.getId()));
                        new ReportDialog(getContext()).show();
                    }
                });
                return convertView;
            }
        };

        commentList.setAdapter(adapter);
        commentList.addHeaderView(headerView);
        // Positions include the header, hence position - 1 to reach the reply. The reply screen
        // gets both the origin comment and the reply being answered.
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (VisibilityUtils.isFeatureEnabled("DISCUSSION_REPLY")) {
                    Analytics.logEvent("SubCommentReply", String.valueOf(comments.get(position - 1).getId()));
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("intent_reply_origin_comment", comment);
                    bundle.putParcelable("intent_reply_comment", comments.get(position - 1));
                    ((UserCenterActivity) getActivity()).showFragment(Fragment.instantiate(getContext(), ReplyFragment.class.getName(), bundle));
                }
            }
        });
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The go-to-top button appears once the first visible position reaches 8 and hides
                // again below 8. Because the header is position 0, it appears when the eighth
                // reply reaches the top. The visibility checks avoid setting the same state on
                // every scroll callback.
                if (gotoTopButton.getVisibility() == View.INVISIBLE && firstVisibleItem >= 8) {
                    gotoTopButton.setVisibility(View.VISIBLE);
                }
                else if (gotoTopButton.getVisibility() == View.VISIBLE && firstVisibleItem < 8) {
                    gotoTopButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Reaching the end of the list appends the next page, at an offset equal to the number of
        // replies held.
        commentList.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments(false);
            }
        });

        // Any local broadcast with this action reloads the replies from offset 0.
        if (refreshReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.kwsdk.broadcast.refresh.comment");
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadComments(true);
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
        }
    }

    @Override
    protected boolean shouldShowEmptyOnLoaded() {
        return false;
    }

    @Override
    public void resetPageCount() {
        super.resetPageCount();
        // Reloads replies from the start whenever the base class resets paging.
        loadComments(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the once-only registration in onViewCreated, and clears the field so the guard
        // there sees no receiver.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    /**
     * Holds a row's child views so getView looks them up once per inflated row instead of on every
     * bind.
     */
    final class ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public TextView reportView;
        public TextView parentView;
        public TextView contentView;
        public TextView modelView;
        public TextView supportCountView;
        public TextView commentCountView;
    }

}
