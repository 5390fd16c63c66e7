// Stand-in for 500px's BlurringView (com.fivehundredpx.android.blur): draws a blurred, tinted
// copy of the part of another view that lies under it.
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BlurringView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View mBlurredView;
    private int mBlurRadius = 1;
    private int mDownsampleFactor = 1;
    private int mOverlayColor = 0;
    private Bitmap mBitmap;
    private int[] mPixels;
    private int[] mTemp;

    public BlurringView(Context context) {
        this(context, null);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        mBlurredView = blurredView;
        invalidate();
    }

    public void setBlurRadius(int radius) {
        // Any radius from 0 up is accepted here, and 0 leaves the pixels unblurred;
        // ScriptIntrinsicBlur rejects radii outside (0, 25].
        mBlurRadius = Math.max(0, radius);
        invalidate();
    }

    public void setDownsampleFactor(int factor) {
        mDownsampleFactor = Math.max(1, factor);
        invalidate();
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurredView == null || getWidth() == 0 || getHeight() == 0
                || mBlurredView.getWidth() == 0 || mBlurredView.getHeight() == 0) {
            return;
        }
        int f = mDownsampleFactor;
        int w = Math.max(1, getWidth() / f);
        int h = Math.max(1, getHeight() / f);
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mPixels = new int[w * h];
            mTemp = new int[w * h];
        }
        // Draw the blurred view, shifted so that the part under this view lands on the bitmap.
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        mBlurredView.getLocationInWindow(theirs);
        mBitmap.eraseColor(0);
        Canvas small = new Canvas(mBitmap);
        small.scale(1f / f, 1f / f);
        small.translate(theirs[0] - mine[0], theirs[1] - mine[1]);
        mBlurredView.draw(small);

        mBitmap.getPixels(mPixels, 0, w, 0, 0, w, h);
        // Two box-blur passes, rows then columns, run in Java on the CPU; the 500px view blurs
        // with RenderScript's ScriptIntrinsicBlur, a Gaussian blur.
        blurPass(mPixels, mTemp, w, h, 1, w, mBlurRadius);
        blurPass(mTemp, mPixels, h, w, w, 1, mBlurRadius);
        mBitmap.setPixels(mPixels, 0, w, 0, 0, w, h);

        canvas.save();
        canvas.scale((float) getWidth() / w, (float) getHeight() / h);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
        canvas.drawColor(mOverlayColor);
    }

    // Box blur along one axis: `lines` lines of `len` pixels; `step` moves along a line,
    // `stride` to the next line.
    private static void blurPass(int[] src, int[] dst, int len, int lines, int step, int stride, int r) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0;
                for (int k = i - r; k <= i + r; k++) {
                    int p = src[base + Math.max(0, Math.min(len - 1, k)) * step];
                    a += p >>> 24;
                    red += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                int n = 2 * r + 1;
                dst[base + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
