// Stand-in for the Android Wear UI library's FragmentGridPagerAdapter: supplies the pages
// (fragments), counts and backgrounds of a GridViewPager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;
    private final DataSetObservable mObservable = new DataSetObservable();

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int col);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    // null: the page has no background of its own.
    public Drawable getBackgroundForPage(int row, int column) {
        return null;
    }

    // Column shown on entering a row; by default its first column.
    public int getCurrentColumnForRow(int row, int currentColumn) {
        return 0;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
