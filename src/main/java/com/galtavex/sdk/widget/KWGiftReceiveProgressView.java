/*
 * A view that draws one of three fixed looks picked by giftState: for state 1 a progress ring with
 * a label, for states 2 and 3 a rounded button with a label in orange or grey, and for other
 * states nothing. onMeasure sizes the view exactly to the ring or the button for the current
 * state, so setGiftState asks for a new layout as well as a redraw. setGiftProgress and
 * setGiftTotal only store values and do not trigger a redraw.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;

public class KWGiftReceiveProgressView extends View {

    /**
     * Sizes are turned from dp to pixels once, using the application context.
     */
    private int strokeWidth = ResourceUtils.dpToPx(AppContext.application, 4.0F);
    private int buttonWidth = ResourceUtils.dpToPx(AppContext.application, 56.0F);
    private int buttonHeight = ResourceUtils.dpToPx(AppContext.application, 30.0F);
    private int radius = ResourceUtils.dpToPx(AppContext.application, 22.0F);

    private int giftProgress;
    private int giftTotal;
    private int giftState;

    private Paint paint = new Paint();
    private Paint.FontMetrics fontMetrics;

    private RectF circleBounds;
    private RectF buttonBounds;

    public KWGiftReceiveProgressView(Context context) {
        this(context, null);
    }

    public KWGiftReceiveProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KWGiftReceiveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getContext().getResources().getDisplayMetrics()));
        paint.setAntiAlias(true);
        fontMetrics = paint.getFontMetrics();

        // The ring bounds are inset by half the stroke so the whole stroke fits inside the
        // 2*radius square; at a 4 px stroke and 44 px radius they run from 2 to 86.
        circleBounds = new RectF(strokeWidth / 2f, strokeWidth / 2f, radius * 2 - strokeWidth / 2f, radius * 2 - strokeWidth / 2f);
        buttonBounds = new RectF(0, 0, buttonWidth, buttonHeight);
    }

    public int getGiftProgress() {
        return giftProgress;
    }

    public int getGiftState() {
        return giftState;
    }

    public int getGiftTotal() {
        return giftTotal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (giftState) {
            case 1:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                paint.setColor(0xffd7f1d7);
                // The pale full circle is the track, and the green arc drawn over it is the
                // progress.
                canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, paint);

                paint.setColor(0xff39b939);
                // The arc starts at -90 degrees, the top of the ring, and runs clockwise; 25 of
                // 100 gives a 90 degree sweep.
                canvas.drawArc(circleBounds, -90, giftProgress / (float) giftTotal * 360, false, paint);

                paint.setStyle(Paint.Style.FILL);
                // The baseline is set so the text is centred vertically: with ascent -11 and
                // descent 3 it sits 4 px below the centre.
                canvas.drawText(ResourceUtils.getString(getContext(), "kw_receive"), radius, radius + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent, paint);
                break;
            case 2:
                paint.setStyle(Paint.Style.FILL);

                paint.setColor(0xfffeb83d);
                // A corner radius of half the height gives fully round ends.
                canvas.drawRoundRect(buttonBounds, buttonHeight / 2f, buttonHeight / 2f, paint);

                paint.setColor(Color.WHITE);
                canvas.drawText(ResourceUtils.getString(getContext(), "kw_copy"), buttonWidth / 2f, buttonHeight / 2f + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent, paint);
                break;
            case 3:
                paint.setStyle(Paint.Style.FILL);

                paint.setColor(0xffaaaaaa);
                canvas.drawRoundRect(buttonBounds, buttonHeight / 2f, buttonHeight / 2f, paint);

                paint.setColor(Color.WHITE);
                canvas.drawText(ResourceUtils.getString(getContext(), "kw_receive_over"), buttonWidth / 2f, buttonHeight / 2f + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent, paint);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;
        if (giftState == 1) {
            // The ring state asks for a square of twice the radius, and every other state asks for
            // the button size, each as an exact spec whatever the parent asked for.
            width = MeasureSpec.makeMeasureSpec(radius * 2, MeasureSpec.EXACTLY);
            height = radius * 2;
        } else {
            width = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
            height = buttonHeight;
        }
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setGiftProgress(int giftProgress) {
        this.giftProgress = giftProgress;
    }

    public void setGiftState(int giftState) {
        // Size depends on the state, so a new layout pass is needed; the look changes even when the
        // size does not, so it is redrawn too.
        this.giftState = giftState;
        requestLayout();
        invalidate();
    }

    public void setGiftTotal(int giftTotal) {
        if (giftTotal <= 0) {
            // A total of zero or less is replaced by a fixed large value, so the progress ratio
            // never divides by zero or goes negative.
            this.giftTotal = 100000000;
        } else {
            this.giftTotal = giftTotal;
        }
    }
}
