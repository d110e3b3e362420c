/*
 * A TextView that clips its text to three lines while folded and lifts the limit when unfolded;
 * after each measure it shows the caller's fold button only when the text takes more than three
 * lines.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可折叠文本：折叠时最多显示 FOLD_LINES 行；文字超过这些行时才显示外部的折叠按钮，按钮文字由调用方设置
 */
public class KWAutoFoldTextView extends TextView {
    private static final int FOLD_LINES = 3;

    private TextView foldView;
    /**
     * Starts folded, matching the maxLines set in the constructor.
     */
    private boolean isFolded = true;

    public KWAutoFoldTextView(Context context) {
        this(context, null);
    }

    public KWAutoFoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(FOLD_LINES);
    }

    public void setFoldView(TextView foldView) {
        this.foldView = foldView;
    }

    public boolean getIsFolded() {
        return isFolded;
    }

    public void setIsFolded(boolean folded) {
        isFolded = folded;
        setMaxLines(folded ? FOLD_LINES : Integer.MAX_VALUE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Because the count ignores maxLines, the button stays visible after unfolding: a
        // five-line text counts 5 in both states, so it can be folded again.
        if (foldView != null && getLayout() != null) {
            // The layout holds every line of the text; maxLines only limits the height.
            int visibility = getLayout().getLineCount() > FOLD_LINES ? View.VISIBLE : View.GONE;
            // Only a change is applied, since a new visibility on the button can request another
            // layout pass.
            if (foldView.getVisibility() != visibility) {
                foldView.setVisibility(visibility);
            }
        }
    }
}
