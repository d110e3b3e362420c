/*
 * A ViewGroup that places visible children left to right and starts a new row when the next child
 * would pass the right edge. onMeasure and onLayout apply the same wrapping rule: one sums row
 * widths and heights to size the group, the other advances an x cursor to place each child, so
 * both must change together. Child margins count toward each child's footprint. The layout-param
 * overrides make every child carry MarginLayoutParams for the margin casts.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子 View 从左到右排列，一行放不下时换行
 */
public class KWSpreadQMUIFloatLayout extends ViewGroup {
    /**
     * Gap between neighbours in a row; it is not added before a row's first child.
     */
    private int childHorizontalSpacing;
    /**
     * Gap between rows; it is not added above the first row or below the last.
     */
    private int childVerticalSpacing;

    public KWSpreadQMUIFloatLayout(Context context) {
        this(context, null);
    }

    public KWSpreadQMUIFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildHorizontalSpacing(int spacing) {
        childHorizontalSpacing = spacing;
        requestLayout();
    }

    public void setChildVerticalSpacing(int spacing) {
        childVerticalSpacing = spacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit nothing ever wraps, and all children share one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the full parent spec with no width used, so it may be
            // as wide as the parent's content area.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int childWidth = child.getMeasuredWidth() + horizontalMargins(child);
            int childHeight = child.getMeasuredHeight() + verticalMargins(child);
            // A child never wraps while the current row is empty, so a child wider than maxWidth
            // takes a row alone instead of leaving an empty row. Example: with maxWidth 100,
            // spacing 10 and widths 40, 40, 40, the first row holds 40 + 10 + 40 = 90, and the
            // third child wraps because 90 + 10 + 40 = 140 exceeds 100.
            if (lineWidth > 0 && lineWidth + childHorizontalSpacing + childWidth > maxWidth) {
                // 换行
                height += lineHeight + childVerticalSpacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? childHorizontalSpacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Adds the last row's height; with no visible children this stays 0, and the size is just
        // the padding.
        height += lineHeight;

        // resolveSize keeps an exact size, caps the wanted size at an at-most limit, and otherwise
        // uses the wanted size.
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the actual width. Because x already includes the spacing after the previous child,
        // the test x + childWidth > maxRight matches the measure test lineWidth + spacing +
        // childWidth > maxWidth.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth() + horizontalMargins(child);
            int childHeight = child.getMeasuredHeight() + verticalMargins(child);
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + childVerticalSpacing;
                lineHeight = 0;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Margins shift the child inside its slot, and its frame is its measured size.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth + childHorizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    private static int horizontalMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return lp.leftMargin + lp.rightMargin;
    }

    private static int verticalMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return lp.topMargin + lp.bottomMargin;
    }

    /**
     * Only MarginLayoutParams are accepted, and the generate methods convert all other params, so
     * the casts in horizontalMargins and onLayout do not fail.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
