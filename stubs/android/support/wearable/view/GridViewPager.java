// Stand-in for the Android Wear UI library's GridViewPager: shows one page (a fragment) of a
// FragmentGridPagerAdapter's grid at a time; swipes move one row or one column.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private final FrameLayout mPage;
    private final int mTouchSlop;
    private FragmentGridPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private OnPageChangeListener mIndicatorListener;
    private Fragment mFragment;
    private int mRow = -1;
    private int mCol = 0;
    private int mColCount = 0;
    private float mDownX, mDownY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mAdapter != null && mRow >= 0) {
                showPage(mRow, mCol, true);
            }
        }
    };

    public GridViewPager(Context context) {
        this(context, null);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPage = new FrameLayout(context);
        mPage.setId(View.generateViewId());
        addView(mPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            replaceFragment(null);
        }
        mAdapter = adapter;
        mRow = -1;
        mCol = 0;
        mColCount = 0;
        mPage.setBackground(null);
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            showPage(0, 0, true);
        }
    }

    public FragmentGridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    // Second slot, used by DotsPageIndicator.
    void setIndicatorListener(OnPageChangeListener listener) {
        mIndicatorListener = listener;
    }

    int getCurrentColumnCount() {
        return mColCount;
    }

    // x = column, y = row.
    public Point getCurrentItem() {
        return new Point(mCol, Math.max(mRow, 0));
    }

    public void setCurrentItem(int row, int column) {
        if (mAdapter == null || (row == mRow && column == mCol)) {
            return;
        }
        showPage(row, column, row != mRow);
    }

    // Column counts are read only when entering a row (or on notifyDataSetChanged).
    private void showPage(int row, int col, boolean readColumnCount) {
        int rows = mAdapter.getRowCount();
        if (rows <= 0) {
            return;
        }
        row = Math.max(0, Math.min(row, rows - 1));
        if (readColumnCount || row != mRow) {
            mColCount = mAdapter.getColumnCount(row);
        }
        col = Math.max(0, Math.min(col, mColCount - 1));
        boolean sameRow = row == mRow;
        boolean changed = !sameRow || col != mCol;
        mRow = row;
        mCol = col;

        mPage.setBackground(mAdapter.getBackgroundForPage(row, col));
        replaceFragment(mColCount > 0 ? mAdapter.getFragment(row, col) : null);

        // This pager has no drag or settle animation, so unlike the library pager it never calls
        // onPageScrollStateChanged, and onPageScrolled arrives once, with zero offsets, and only
        // for a column change within one row.
        if (changed && mListener != null) {
            if (sameRow) {
                mListener.onPageScrolled(row, col, 0, 0, 0, 0);
            }
            mListener.onPageSelected(row, col);
        }
        if (mIndicatorListener != null) {
            mIndicatorListener.onPageSelected(mRow, mCol);
        }
    }

    /**
     * Only the shown page's fragment is ever added, and the previous one is removed at once, so
     * neighbouring pages are not kept loaded as the library pager does.
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment == mFragment || mAdapter == null) {
            return;
        }
        FragmentManager fm = mAdapter.getFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        if (mFragment != null) {
            t.remove(mFragment);
        }
        if (fragment != null) {
            t.add(mPage.getId(), fragment);
        }
        mFragment = fragment;
        t.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // The page changes only when the finger lifts, by one row or column; the library
                // pager instead moves the page with the finger.
                if (mAdapter != null && isSwipe(ev)) {
                    swipe(ev.getX() - mDownX, ev.getY() - mDownY);
                }
                break;
        }
        return true;
    }

    // Vertical drags are left to the page while its content can still scroll that way.
    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > Math.abs(dy)) {
            return Math.abs(dx) > mTouchSlop;
        }
        return Math.abs(dy) > mTouchSlop && !canScrollVertically(mPage, dy < 0 ? 1 : -1);
    }

    private static boolean canScrollVertically(View v, int direction) {
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (canScrollVertically(g.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Finger to the left: next column; finger up: next row.
    private void swipe(float dx, float dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            int col = mCol + (dx < 0 ? 1 : -1);
            if (col >= 0 && col < mColCount) {
                setCurrentItem(mRow, col);
            }
        } else {
            int row = mRow + (dy < 0 ? 1 : -1);
            if (row >= 0 && row < mAdapter.getRowCount()) {
                showPage(row, mAdapter.getCurrentColumnForRow(row, mCol), true);
            }
        }
    }
}
