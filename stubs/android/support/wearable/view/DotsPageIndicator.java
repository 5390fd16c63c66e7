// Stand-in for the Android Wear UI library's DotsPageIndicator: one dot per column of the
// GridViewPager's shown row, the current one marked.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    private GridViewPager mPager;

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Radius, spacing and colours are fixed here; attributes like dotRadius and dotSpacing are
        // ignored, unlike the library class, which reads them.
        mRadius = 3 * density;
        mSpacing = 10 * density;
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.setIndicatorListener(this);
        requestLayout();
        invalidate();
    }

    private int dotCount() {
        return mPager == null ? 0 : mPager.getCurrentColumnCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(dotCount() * mSpacing) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(mSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = dotCount();
        if (count <= 0) {
            return;
        }
        int current = mPager.getCurrentItem().x;
        float x = (getWidth() - count * mSpacing) / 2f + mSpacing / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == current ? 0xFFFFFFFF : 0x80BDBDBD);
            canvas.drawCircle(x + i * mSpacing, y, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
            int rowOffsetPixels, int columnOffsetPixels) {
    }

    @Override
    public void onPageSelected(int row, int column) {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
