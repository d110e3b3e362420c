/*
 * Lets the user drag the first child of this frame off screen with a ViewDragHelper, and reports a
 * completed swipe through a release listener. Each touch event first passes a per-gesture check
 * against the optional swipe callback and then goes to the helper. The helper's DragCallback
 * clamps the child to the tracked edge, records the offset and slide fraction, and on release
 * either fires the listener or settles the child back to the origin. While a drag or settle runs,
 * layout requests are held and replayed once the helper is idle. onLayout places the content child
 * at the stored offsets, so a relayout keeps the dragged position.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galtavex.sdk.tools.KwLog;

import java.util.Iterator;
import java.util.List;

/**
 * 滑动返回控件
 */

public class SwipeBackLayout extends FrameLayout {
    /**
     * Edge masks by index; index 1 is the right edge, which the constructor selects, and the last
     * entry combines bottom, right and left.
     */
    private static final int[] SUPPORTED_EDGES = {
            ViewDragHelper.EDGE_LEFT,
            ViewDragHelper.EDGE_RIGHT,
            ViewDragHelper.EDGE_BOTTOM,
            ViewDragHelper.EDGE_BOTTOM | ViewDragHelper.EDGE_RIGHT
                    | ViewDragHelper.EDGE_LEFT
    };
    /**
     * Tracked edge mask; it decides both which edges start a drag and which way the clamp methods
     * let the child move.
     */
    private int edgeFlags;

    /**
     * Fraction of the content width dragged, 0 at rest; for example left -400 on a 1000 px child
     * gives 0.4.
     */
    private float slideOffset;
    private View contentView;
    /**
     * Current drag position of the content, used by onLayout so a relayout keeps the child where
     * it was dragged.
     */
    private int offsetLeft;
    private int offsetTop;
    private boolean layouting;
    /**
     * Set when requestLayout arrives while frozen, so a single layout pass runs once the drag
     * ends.
     */
    private boolean layoutRequested;
    private boolean layoutFrozen;
    private List<Object> listeners;
    /**
     * Default release threshold: a slide beyond 30 percent of the width completes the swipe.
     */
    private float scrollThreshold = .3F;
    private float scrimAlpha;
    private int scrimColor = 0x99000000;
    private Rect contentRect = new Rect();
    private ViewDragHelper dragHelper;
    private ReleaseListener releaseListener;

    private int dragMode;

    private CanSwipeCallback callback;
    /**
     * Decision taken at ACTION_DOWN and held for the rest of the gesture.
     */
    private boolean swipeBlocked = false;

    /**
     * With no callback set, swiping is always allowed.
     */
    private boolean isSwipeEnabled() {
        return callback == null || callback.canSwipe();
    }

    public void setCallback(CanSwipeCallback callback) {
        this.callback = callback;
    }

    public interface CanSwipeCallback {
        boolean canSwipe();
    }

    /**
     * On ACTION_DOWN the callback is asked once and its answer stored. Later events stay blocked
     * if the gesture was blocked at down, and they also become blocked whenever the callback now
     * refuses, so a gesture can be cut off midway.
     */
    private boolean isSwipeBlocked(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            swipeBlocked = !isSwipeEnabled();
            return swipeBlocked;
        } else {
            return isSwipeEnabled() ? swipeBlocked : true;
        }
    }

    public interface ReleaseListener {
        void onReleased();
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        private boolean edgeTriggered;

        /**
         * With left tracking the child may move right, up to its own width. Otherwise, with right
         * tracking, it may move left down to minus its width: for width 1000, a requested left of
         * -1200 gives -1000 and +50 gives 0. With neither edge tracked the child stays at 0.
         */
        public final int clampViewPositionHorizontal(View child, int left, int dx) {
            final int dragFromLeft;
            final int dragFromRight;

            int leftResult = 0;

            dragFromLeft = edgeFlags & ViewDragHelper.EDGE_LEFT;
            dragFromRight = edgeFlags & ViewDragHelper.EDGE_RIGHT;

            if (dragFromLeft != 0) {
                leftResult = Math.min(child.getWidth(), Math.max(left, 0));
            } else if (dragFromRight != 0) {
                leftResult = Math.min(0, Math.max(left, -child.getWidth()));
            }

            return leftResult;
        }

        /**
         * Vertical movement is allowed only when bottom is tracked, and then only upward, between
         * minus the child height and 0.
         */
        public final int clampViewPositionVertical(View child, int top, int dy) {
            int topResult = 0;
            int dragFromBottom = edgeFlags & ViewDragHelper.EDGE_BOTTOM;

            if (dragFromBottom != 0) {
                topResult = Math.min(0, Math.max(top, -child.getHeight()));
            }

            return topResult;
        }

        /**
         * Any nonzero result tells the helper the child can be dragged horizontally; the masked
         * flag value serves as that range.
         */
        public final int getViewHorizontalDragRange(View child) {
            return edgeFlags & (ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);
        }

        public final int getViewVerticalDragRange(View child) {
            return edgeFlags & ViewDragHelper.EDGE_BOTTOM;
        }

        public final void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);

            if (listeners != null && !listeners.isEmpty()) {
                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    iterator.next();
                }
            }

            // Freeze layout while the helper is dragging or settling, and release it when the
            // helper is idle.
            setLayoutFrozen(state != ViewDragHelper.STATE_IDLE);
        }

        public final void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // Only the horizontal offset feeds slideOffset; the top offset is stored but does not
            // change the fraction.
            slideOffset = Math.abs((float) left) / contentView.getWidth();
            offsetLeft = left;
            offsetTop = top;
            invalidate();
            if (slideOffset < scrollThreshold && !edgeTriggered) {
                edgeTriggered = true;
            }

            if (listeners != null && !listeners.isEmpty()) {
                if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && slideOffset >= scrollThreshold && edgeTriggered) {
                    edgeTriggered = false;
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                    }
                }
                Iterator iterator1 = listeners.iterator();

                while (iterator1.hasNext()) {
                    iterator1.next();
                }
            }
        }

        public final void onViewReleased(View releasedChild, float xvel, float yvel) {
            KwLog.logDebug("SwipeBackLayout", "onViewReleased() called with: releasedChild = ["
                    + slideOffset
                    + "], xvel = ["
                    + xvel
                    + "], yvel = ["
                    + yvel
                    + "]");
            final int childWidth = releasedChild.getWidth();
            final int childHeight = releasedChild.getHeight();

            //检查X轴上滑动的速度
            if ((xvel < -4000.0F && Math.abs(yvel) < 4000.0F) || slideOffset > scrollThreshold) {
                // Reached on a fast leftward fling (x velocity below -4000 px/s with vertical
                // speed under 4000) or once the slide passes the threshold; for example, offset
                // 0.4 with threshold 0.3 completes. The content is not settled back in this
                // branch.
                if (releaseListener != null) {
                    releaseListener.onReleased();
                }
            } else {
                // Otherwise the child animates back to the origin, and computeScroll keeps the
                // settle going frame by frame.
                dragHelper.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }

        /**
         * Every child and pointer is accepted; movement is then limited by the clamp methods.
         */
        public final boolean tryCaptureView(View child, int pointerId) {
            return true;
        }

        private DragCallback() {
        }
    }

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet);
        DragCallback dragCallback = new DragCallback();
        // Created before setEdgeTrackingEnabled, which forwards the flags to this helper.
        dragHelper = ViewDragHelper.create(this, dragCallback);
        // Index 1 selects right-edge tracking. The minimum velocity set next is 400 dp per second
        // converted to pixels, for example 1200 at density 3.
        setEdgeTrackingEnabled(SUPPORTED_EDGES[1]);
        //最小速度改为 400 dp
        dragHelper.setMinVelocity(400 * getResources().getDisplayMetrics().density);
    }

    private void setContentView(View view) {
        contentView = view;
    }

    /**
     * Freezing only sets the flag. Unfreezing replays one requestLayout if any arrived in the
     * meantime, then clears the pending mark.
     */
    private void setLayoutFrozen(boolean frozen) {
        if (frozen == layoutFrozen) {
            return;
        }
        if (!frozen) {
            layoutFrozen = false;
            if (layoutRequested) {
                requestLayout();
            }
            layoutRequested = false;
            return;
        }
        layoutFrozen = true;
    }

    /**
     * scrimAlpha follows the slide, so offset 0.4 gives 0.6. continueSettling advances the settle
     * animation, and another frame is posted until it reports done.
     */
    public void computeScroll() {
        scrimAlpha = 1.0F - slideOffset;
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public View getContentView() {
        return contentView;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Right-edge tracking is set again for inflated layouts, and the first child becomes the
        // dragged content.
        setEdgeTrackingEnabled(ViewDragHelper.EDGE_RIGHT);
        setContentView(getChildAt(0));
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 如果不支持就不拦截事件交给子类
        if (isSwipeBlocked(ev)) return false;

        // An ArrayIndexOutOfBoundsException from the helper is caught, so the event is not
        // intercepted and goes to the children.
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layouting = true;
        if (contentView != null) {
            // Only the content child is positioned, shifted by the stored drag offset at its
            // measured size.
            contentView.layout(offsetLeft, offsetTop, offsetLeft + contentView.getMeasuredWidth(), offsetTop + contentView.getMeasuredHeight());
        }
        layouting = false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwipeBlocked(ev)) return false;

        // 交给 ViewDragHelper 处理拖动
        dragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void requestLayout() {
        if (!layoutFrozen) {
            super.requestLayout();
            return;
        } else {
            layoutRequested = true;
            return;
        }
    }

    /**
     * Stores the mask for the clamp methods and passes it to the helper for edge detection.
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setReleaseListener(ReleaseListener listener) {
        releaseListener = listener;
    }

    public void setScrimColor(int scrimColor) {
        this.scrimColor = scrimColor;
        invalidate();
    }

    /**
     * 设置手势滑动的临界比例（0 到 1 之间），松手时滑动比例未超过这个值且不是快速滑动时会自动回到原点
     */
    public void setScrollThresHold(float scrollThreshold) {
        // Both 0 and 1 are rejected; only values strictly between them are kept.
        if (scrollThreshold >= 1.0F || scrollThreshold <= 0) throw new IllegalArgumentException("Threshold value should be between 0 and 1.0");

        this.scrollThreshold = scrollThreshold;
    }
}
