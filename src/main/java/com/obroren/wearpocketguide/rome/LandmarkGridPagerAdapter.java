/*
 * Supplies a one-row grid of cards for a single landmark: column 0 is a POIFragment for the
 * landmark id, and the later columns are CustomCardFragment cards with a title, body text and
 * icon. Card text comes from Helpers and TextHelpers formatting the landmark's fields, and every
 * page shares one background image from the content directory. setLandmark must be called before
 * the pager asks for fragments or backgrounds, because those methods use landmark without a null
 * check.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.utils.Helpers;
import com.obroren.wearpocketguide.rome.util.TextHelpers;

public class LandmarkGridPagerAdapter extends FragmentGridPagerAdapter {

    /**
     * Used only to resolve the card title strings.
     */
    private final Context mContext;

    private LocationDescriptor landmark;

    public LandmarkGridPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        mContext = ctx;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        Fragment POIDetailsCard = null;
        // Columns map to cards in a fixed order: 0 landmark, 1 description, 2 opening hours, 3
        // address, 4 transport, 5 contact. Any other column returns null.
        switch (col) {
            case 0: {
                POIDetailsCard = POIFragment.newInstance(landmark.getID());
                break;
            }
            case 1: {
                POIDetailsCard = CustomCardFragment.create(
                        mContext.getString(R.string.description),
                        Helpers.getDisplayText(landmark.getShortInfo()),
                        R.drawable.camera_icon);
                break;
            }
            case 2: {
                POIDetailsCard = CustomCardFragment.create(
                                mContext.getString(R.string.openning_hours),
                        TextHelpers.getOpenningHoursText(landmark.getOpenningHours()),
                        R.drawable.clock_icon);
                break;
            }
            case 3: {
                POIDetailsCard = CustomCardFragment.create(
                        mContext.getString(R.string.address),
                        TextHelpers.getAddressText(landmark.getContact()),
                        R.drawable.home_address);
                break;
            }
            case 4: {
                POIDetailsCard = CustomCardFragment.create(
                        mContext.getString(R.string.transport),
                        TextHelpers.getTransportText(landmark),
                        R.drawable.train_icon);
                break;
            }
            case 5: {
                POIDetailsCard = CustomCardFragment.create(
                        mContext.getString(R.string.contact),
                        TextHelpers.getContact(landmark),
                        R.drawable.phone_icon);
            }
        }
        return POIDetailsCard;
    }

    @Override
    public int getRowCount() {
        // There is a single row, so getFragment never uses its row argument.
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        // The contact card is only shown when a phone number or e-mail is available
        return 5 +
                (landmark == null || (Helpers.isNullOrEmpty(landmark.getContact().getPhone()) &&
                        Helpers.isNullOrEmpty(landmark.getContact().getEmail())) ? 0 : 1);
    }

    @Override
    public Drawable getBackgroundForPage (int row, int column) {
        // The path is CONTENT_DIR_PATH_BASE, then "images/", then the landmark's image file name;
        // no separator is added after the base.
        String fileName = Helpers.CONTENT_DIR_PATH_BASE +
                "images" +
                "/" +
                landmark.getImageFileName();
        return Drawable.createFromPath(fileName);
    }

    /**
     * Only stores the reference; nothing here notifies the pager of the change.
     */
    public void setLandmark(LocationDescriptor landmark) {
        this.landmark = landmark;
    }
}
