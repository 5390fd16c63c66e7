/*
 * Supplies the pages and backgrounds for a single place's detail grid: one row whose columns are a
 * description card, an address card and, when opening hours exist, an hours card. setPlace must be
 * called before the pager queries the adapter, because every page, background and column count
 * reads the place.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.obroren.wearpocketguide.rome.data.Place;
import com.obroren.wearpocketguide.rome.utils.Helpers;
import com.obroren.wearpocketguide.rome.util.TextHelpers;

import java.io.File;

public class PlaceGridPagerAdapter extends FragmentGridPagerAdapter {

    /**
     * Category backgrounds, indexed by the place's price category, so that value is used as 0, 1
     * or 2.
     */
    private static final int[] BAR_PRICES_DRAWABLE = { R.drawable.bar0, R.drawable.bar1, R.drawable.bar2};
    private static final int[] RESTAURANT_PRICES_DRAWABLE = { R.drawable.restaurant0, R.drawable.restaurant1, R.drawable.restaurant2};
    private static final int[] HOTEL_PRICES_DRAWABLE = { R.drawable.hotel0, R.drawable.hotel1, R.drawable.hotel2};

    private Place place;
    private final Context mContext;

    public PlaceGridPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        mContext = ctx;
    }

    /**
     * The place's own image is used when the file exists and ends in .jpg or .png, in any letter
     * case. Otherwise a category and price drawable is used, and for an unknown category the
     * pager's default background.
     */
    @Override
    public Drawable getBackgroundForPage(int row, int column) {
        Drawable background;

        String imageFileName = Helpers.CONTENT_DIR_PATH_BASE+"images/"+place.getImageFileName();
        if(new File(imageFileName).exists() && (imageFileName.toLowerCase().endsWith(".jpg") || imageFileName.toLowerCase().endsWith(".png"))) {
            background = Drawable.createFromPath(imageFileName);
        }else{
            int drawableResource = -1;
            if(place.getCategory().equals("Bar")){
                drawableResource = BAR_PRICES_DRAWABLE[place.getPriceCategory()];
            }else if(place.getCategory().equals("Restaurant")){
                drawableResource = RESTAURANT_PRICES_DRAWABLE[place.getPriceCategory()];
            }else if(place.getCategory().equals("Hotel")){
                drawableResource = HOTEL_PRICES_DRAWABLE[place.getPriceCategory()];
            }

            if(drawableResource != -1) {
                background = mContext.getResources().getDrawable(drawableResource);
            }else {
                background = super.getBackgroundForPage(row, column);
            }
        }

        return background;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        String title;
        CharSequence text;
        Fragment fragment = null;

        // Column 0 is the name and description, column 1 the address, and column 2 the opening
        // hours. Any other column yields null.
        if(col == 0){
            title = Helpers.getDisplayText(place.getName());
            text = Helpers.getDisplayText(place.getDescription());
            // The price icon is picked by price category from three icons, like the background
            // arrays.
            int iconResource = new int[]{R.drawable.price1, R.drawable.price2, R.drawable.price3}[place.getPriceCategory()];
            fragment =  CustomCardFragment.create(title, text,iconResource);
        }else if(col == 1){
            title = mContext.getString(R.string.address);
            text = TextHelpers.getAddressText(place.getContact());
            fragment = CustomCardFragment.create(title, text, R.drawable.home_address);
        }else if(col == 2){
            title = mContext.getString(R.string.openning_hours);
            text = TextHelpers.getOpenningHoursText(place.getOpenningHours());
            fragment = CustomCardFragment.create(title, text, R.drawable.clock_icon);
        }

        return fragment;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int i) {
        // Empty opening hours drop the third column, so getFragment is never asked for column 2.
        return place.getOpenningHours().size() > 0 ? 3 : 2;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
