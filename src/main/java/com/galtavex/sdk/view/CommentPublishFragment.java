/*
 * Lets the user write and publish a comment under one chosen type. onViewCreated wires the back
 * and publish buttons, then loadTypes fetches the type list and renderTypes turns it into
 * selectable tag views, preselecting the first; a delayed call raises the keyboard. Publishing
 * checks that the trimmed text is non-empty and at most 200 characters. It then sends the text
 * with the selected type id, device model, OS release and current user id, and success clears the
 * editor.
 */
package com.galtavex.sdk.view;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.CommentType;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.tools.KeyboardUtils;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.tools.ToastUtils;
import com.galtavex.sdk.widget.KWSpreadQMUIFloatLayout;

import java.util.ArrayList;
import java.util.List;

public final class CommentPublishFragment extends BaseFragment {
    /**
     * The tag view currently selected, paired with selectedType, the id it stands for. Both stay
     * null until types load, so a publish before then sends a null type.
     */
    TextView selectedTypeView = null;
    String selectedType;
    private EditText contentEdit;
    private KWSpreadQMUIFloatLayout typeLayout;

    /**
     * Last list received from the server, replaced wholesale on each load.
     */
    private List<CommentType> typeList = new ArrayList<>();

    @Override
    protected final boolean shouldShowEmptyOnLoaded() { return false; }

    /**
     * Rebuilds the tag views from typeList, removing the old ones first so repeated loads do not
     * duplicate them. The first tag is preselected, so after any non-empty load selectedType holds
     * its id. An empty list leaves the previous selection fields as they were, even though their
     * view was removed.
     */
    private void renderTypes() {
        typeLayout.removeAllViews();
        for (int i = 0; i < typeList.size(); i++) {
            final CommentType type = typeList.get(i);
            final TextView view = new TextView(getContext());
            view.setText("#" + type.getName());
            view.setTextSize(10f);
            view.setPadding(ResourceUtils.dpToPx(getContext(), 20.0F), ResourceUtils.dpToPx(getContext(), 4.0F), ResourceUtils.dpToPx(getContext(), 20.0F), ResourceUtils.dpToPx(getContext(), 4.0F));
            view.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), "kw_publish_comment_type_bg"));
            view.setTextColor(ResourceUtils.getColorStateList(ResourceUtils.getColorId(getContext(), "kw_comment_type_color")));
            // The 20 right margin is in pixels, not dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 20;
            view.setLayoutParams(layoutParams);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    // Tapping the selected tag again does nothing. Otherwise the old tag is
                    // deselected so only one stays selected.
                    if (selectedTypeView == view)
                        return;
                    if (selectedTypeView != null)
                        selectedTypeView.setSelected(false);
                    view.setSelected(true);
                    selectedTypeView = (TextView)view;
                    selectedType = type.getId();
                 }

            });

            if (i == 0) {
                view.setSelected(true);
                selectedTypeView = view;
                selectedType = typeList.get(i).getId();
            }
            typeLayout.addView(view);
        }
    }

    private void loadTypes() {
        // The base onSuccess runs first, then the list is copied into typeList and the tags are
        // redrawn.
        final LoadStatusCallback callback = new LoadStatusCallback(getLoadStatus()) {
            @Override
            protected final void onSuccess(Object obj) {
                List list = (List) obj;
                super.onSuccess(list);
                typeList.clear();
                typeList.addAll(list);
                renderTypes();
            }
        };
        api().getCommentTypeList().enqueue(getClass().getName(), callback);
    }

    @Override
    protected final int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fragment_comment");
    }

    @Override
    protected final String getPageName() {
        return "CommentFragment";
    }

    @Override
    protected final void onViewCreated(View view) {
        findViewByName(view, "back").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                KeyboardUtils.hideKeyboard(contentEdit.getWindowToken(), getContext());
                ((UserCenterActivity)getActivity()).goBack();
            }
        });

        typeLayout = findViewByName(view, "typeLayout");
        typeLayout.setChildHorizontalSpacing(ResourceUtils.dpToPx(getContext(), 8.0F));
        typeLayout.setChildVerticalSpacing(ResourceUtils.dpToPx(getContext(), 8.0F));
        contentEdit = findViewByName(view, "content");
        findViewByName(view, "publish").setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A null Editable falls through to the same empty-content toast as blank text.
                if (contentEdit.getText() != null) {
                    String content = contentEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(content)) {
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_content_empty"));
                        return;
                    }
                    else if(content.length()>200){
                        ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_publish_comment_over"));
                        return;
                    }
                    api().publishComment(content, selectedType, Build.MODEL, Build.VERSION.RELEASE, UserStore.getUser().getUserId()).enqueue(CommentPublishFragment.this.getClass().getName(),  new LoadStatusCallback<Object>(getDialogStatus()) {
                        @Override
                        protected final void onSuccess(Object success) {
                            super.onSuccess(success);
                            ToastUtils.showToast("发布成功");
                            // After success the editor is cleared and focused for another comment,
                            // and the selected type is kept.
                            contentEdit.setText("");
                            contentEdit.requestFocus();
                        }
                    });
                    return;
                }

                ToastUtils.showToast(ResourceUtils.getString(getContext(), "kw_content_empty"));
            }
        });
        loadTypes();
        // The keyboard is raised 500 ms after the view is set up rather than immediately.
        contentEdit.postDelayed(new Runnable() {
            @Override
            public final void run() {
                KeyboardUtils.showKeyboard(contentEdit);
            }
        }, 500L);
    }

    @Override
    public final void resetPageCount() {
        super.resetPageCount();
        // Refetches the types whenever the base class resets paging, which rebuilds the tags and
        // moves the selection back to the first.
        loadTypes();
    }
}
