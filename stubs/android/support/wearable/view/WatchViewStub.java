// Stand-in for the Android Wear UI library's WatchViewStub: inflates its app:rectLayout or
// app:roundLayout into itself, by the screen's shape, then tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRectLayout = readLayoutAttr(context, attrs, "rectLayout");
        mRoundLayout = readLayoutAttr(context, attrs, "roundLayout");
    }

    // The stub can't see the app's R, so the attribute id is looked up by name.
    private static int readLayoutAttr(Context context, AttributeSet attrs, String name) {
        int attrId = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (attrs == null || attrId == 0) {
            return 0;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
        int layout = a.getResourceId(0, 0);
        a.recycle();
        return layout;
    }

    // As on a watch, the layout is inflated once the stub is attached to its window.
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated) {
            inflateLayout();
        }
    }

    private void inflateLayout() {
        mInflated = true;
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = (round && mRoundLayout != 0) || mRectLayout == 0 ? mRoundLayout : mRectLayout;
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this);
        }
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
