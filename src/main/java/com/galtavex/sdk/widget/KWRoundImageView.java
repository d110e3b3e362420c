/*
 * An ImageView that draws its image as a circle: it scales the bitmap to the view size kept by
 * onMeasure, crops a centred square, and masks it with a round shape before drawing it at the
 * top-left corner. The bitmap comes from the last setImageBitmap call, or else from a
 * BitmapDrawable; the setImageDrawable and setImageResource overrides clear the kept bitmap so a
 * newer image is used. With no drawable the normal ImageView drawing is used.
 */
package com.galtavex.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KWRoundImageView extends ImageView {
    private Paint paint = new Paint();
    private Bitmap sourceBitmap;

    /**
     * Filled by onMeasure and read by onDraw to choose the scale factor.
     */
    private int viewWidth;
    private int viewHeight;

    public KWRoundImageView(Context context) {
        this(context, null);
    }

    public KWRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KWRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        Bitmap bitmap;
        // A bitmap set last through setImageBitmap wins; drawables other than BitmapDrawable draw
        // nothing.
        if (sourceBitmap != null) {
            bitmap = sourceBitmap;
        } else if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            return;
        }

        Matrix matrix = new Matrix();
        float scale;
        float viewSide;
        int bitmapSide;
        // When width and height are equal, the height decides the scale. Example: view 200x100 and
        // bitmap 400x300 give scale 0.5, so the scaled bitmap is 200x150.
        if (viewWidth > viewHeight) {
            scale = (float) viewWidth / bitmap.getWidth();
            viewSide = viewWidth;
            bitmapSide = bitmap.getWidth();
        } else {
            scale = (float) viewHeight / bitmap.getHeight();
            viewSide = viewHeight;
            bitmapSide = bitmap.getHeight();
        }
        // Same factor on both axes: the longer view side decides the scale
        matrix.setScale(scale, viewSide / bitmapSide);
        // A new scaled bitmap is created on every draw.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A centred square of the shorter side is cut out; for 200x150, clip is 25, the source is
        // x 25 to 175, and the output is 150x150.
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        // The output is ARGB_8888 so the pixels outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas outputCanvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom));

        paint.setAntiAlias(true);
        // The output starts fully transparent.
        outputCanvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // With a corner radius of half the side, the rounded rect is a full circle; its colour
        // only serves as the mask.
        outputCanvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        outputCanvas.drawBitmap(bitmap, src, dst, paint);

        Paint paintHelp = new Paint();
        paintHelp.setStrokeWidth(2);
        paintHelp.setAlpha(30);
        paintHelp.setAntiAlias(true);
        // A faint black circle of the same size is drawn under the cut-out image.
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getWidth() / 2, paintHelp);

        // The circle image is drawn at the top-left corner, not centred in the view.
        canvas.drawBitmap(output, 0, 0, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes are read after the measure call so onDraw scales to the measured size.
        viewWidth = getDefaultSize(getMeasuredWidth(), widthMeasureSpec);
        viewHeight = getDefaultSize(getMeasuredHeight(), heightMeasureSpec);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept so onDraw can use this bitmap directly rather than reading it back from the
        // drawable.
        sourceBitmap = bm;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A later image replaces the kept bitmap (setImageBitmap keeps its own after this).
        sourceBitmap = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        sourceBitmap = null;
    }
}
