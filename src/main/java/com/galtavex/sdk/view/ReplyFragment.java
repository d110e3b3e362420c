/*
 * Lets the player write a reply to a comment and publish it. The arguments carry the comment being
 * replied under and, optionally, the specific comment answered; their ids go to the server and the
 * answered user's nickname becomes the input hint. Publishing checks the trimmed text and sends it
 * with the device model and OS release. It then shows a toast, broadcasts a comment refresh
 * locally and leaves the page after four seconds. The host activity must be a UserCenterActivity.
 */
package com.galtavex.sdk.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.Comment;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.widget.loadmore.LoadMoreAdapter;

public class ReplyFragment extends BaseFragment {
    /**
     * Comment the reply belongs under; replyComment, when set, is the particular comment being
     * answered.
     */
    private Comment replyOriginComment;
    private Comment replyComment;
    private EditText contentInput;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fragment_reply");
    }

    @Override
    protected void onViewCreated(View view) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            replyOriginComment = arguments.getParcelable("intent_reply_origin_comment");
            replyComment = arguments.getParcelable("intent_reply_comment");
        }

        findViewByName(view, "back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before going back so it does not stay open over the
                // previous page.
                KeyboardUtils.hideKeyboard(contentInput.getWindowToken(), getContext());
                ((UserCenterActivity) getActivity()).goBack();
            }
        });

        contentInput = findViewByName(view, "content");
        findViewByName(view, "publish").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null text is treated like empty content.
                if(contentInput.getText() != null){
                    String content = contentInput.getText().toString().trim();
                    if(TextUtils.isEmpty(content)){
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_content_empty"));
                        return;
                    }
                    // The limit is checked after trimming: 200 characters pass, 201 are rejected.
                    if(content.length() > 200){
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_publish_comment_over"));
                        return;
                    }

                    // Either id is sent as null when its comment was not passed in.
                    Long originId = replyOriginComment != null? replyOriginComment.getId(): null;
                    Long replyId = replyComment != null? replyComment.getId(): null;
                    api().publishCommentComment(originId, replyId, content, Build.MODEL, Build.VERSION.RELEASE)
                            .enqueue(ReplyFragment.this.getClass().getName(), new LoadMoreAdapter.SimpleLoadStatus(getLoadStatus()){
                                @Override
                                protected void onSuccess(Object o) {
                                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_publish_comment_success"));
                                    // Sent through LocalBroadcastManager, so only receivers
                                    // registered in this process for that action get it.
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.kwsdk.broadcast.refresh.comment"));
                                    contentInput.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The player may have left the page already.
                                            if (getActivity() != null) {
                                                ((UserCenterActivity) getActivity()).onBackPressed();
                                            }
                                        }
                                    }, 4000);
                                }
                            });
                }else {
                    ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_content_empty"));
                }
            }
        });

        String title = "回复：@";
        // The hint names the answered comment's author and falls back to the origin comment's
        // author; at least one of the two comments must be in the arguments, or this dereferences
        // null.
        if(replyComment == null){
            title += replyOriginComment.getUser().getNickname();
        }else {
            title += replyComment.getUser().getNickname();
        }
        contentInput.setHint(title);
        // The keyboard opens on the input half a second after the view is set up.
        contentInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(contentInput);
            }
        }, 500);

    }

    @Override
    protected String getPageName() {
        return "ReplyFragment";
    }
}
