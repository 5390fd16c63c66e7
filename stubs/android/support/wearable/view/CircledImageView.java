// Stand-in for the Android Wear UI library's CircledImageView: an ImageView drawn over a filled
// circle.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // <= 0: half the view's smaller side.
    private float mCircleRadius = 0;

    public CircledImageView(Context context) {
        this(context, null);
    }

    /**
     * Circle attributes like circle_color and circle_radius are ignored here, unlike the library
     * class, which reads them from XML.
     */
    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(0xFF1976D2);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = mCircleRadius > 0 ? mCircleRadius : Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        super.onDraw(canvas);
    }
}
