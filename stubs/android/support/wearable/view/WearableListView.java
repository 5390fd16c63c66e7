// Stand-in for the Android Wear UI library's WearableListView: a vertical scrolling list of
// adapter rows; the row nearest the middle is told it is centred.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView over a LinearLayout that holds every row, unlike the library list, a RecyclerView
 * that creates and recycles rows as they scroll into view.
 */
public class WearableListView extends ScrollView {

    public interface ClickListener {
        void onClick(ViewHolder v);

        // Not called by this stand-in.
        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder {
        public final View itemView;
        int mPosition = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getPosition() {
            return mPosition;
        }
    }

    public abstract static class Adapter {
        WearableListView mListView;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public void notifyDataSetChanged() {
            if (mListView != null) {
                mListView.rebuild();
            }
        }
    }

    private final LinearLayout mRows;
    private Adapter mAdapter;
    private ClickListener mClickListener;
    private View mCentered;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mListView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mListView = this;
        }
        rebuild();
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    // One row per item. Rows with their own click listener keep it; others report to the
    // ClickListener. The first row starts centred.
    void rebuild() {
        mRows.removeAllViews();
        mCentered = null;
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // The view type is always 0 here, since this stub never asks the adapter for one.
            final ViewHolder holder = mAdapter.onCreateViewHolder(mRows, 0);
            holder.mPosition = i;
            mAdapter.onBindViewHolder(holder, i);
            if (!holder.itemView.hasOnClickListeners()) {
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick(holder);
                        }
                    }
                });
            }
            mRows.addView(holder.itemView);
            setCentered(holder.itemView, i == 0);
        }
        if (count > 0) {
            mCentered = mRows.getChildAt(0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // There is no snapping: the scroll stops wherever it ends, and the row nearest the middle
        // only counts as centred, whereas the library list settles with an item centred.
        int middle = t + getHeight() / 2;
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < mRows.getChildCount(); i++) {
            View row = mRows.getChildAt(i);
            int d = Math.abs((row.getTop() + row.getBottom()) / 2 + mRows.getTop() - middle);
            if (d < best) {
                best = d;
                nearest = row;
            }
        }
        if (nearest != null && nearest != mCentered) {
            if (mCentered != null) {
                setCentered(mCentered, false);
            }
            setCentered(nearest, true);
            mCentered = nearest;
        }
    }

    private static void setCentered(View row, boolean centered) {
        if (row instanceof OnCenterProximityListener) {
            if (centered) {
                ((OnCenterProximityListener) row).onCenterPosition(true);
            } else {
                ((OnCenterProximityListener) row).onNonCenterPosition(true);
            }
        }
    }
}
