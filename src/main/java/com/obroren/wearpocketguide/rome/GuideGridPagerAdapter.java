/*
 * Builds the card grid of the wearable guide and keeps it in step with what the user has selected.
 * Row 0 holds the main cards. With neighborhoods active, row 1 lists neighborhoods, row 2 that
 * neighborhood's points of interest and row 3 the details of the active one; otherwise row 1 lists
 * all landmarks and row 2 holds the details. setContent must run before the pager asks for rows or
 * pages, since nearly every method reads content. setActivePage and navigateTo move the shared
 * selection (neighborhoodIdx, activeLocation, activeLocationIdx), and page2Fragment lets
 * already-built fragments be refreshed in place rather than recreated.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.view.Gravity;

import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.Neighborhood;
import com.obroren.wearpocketguide.rome.data.WeatherPrediction;
import com.obroren.wearpocketguide.rome.utils.Helpers;
import com.obroren.wearpocketguide.rome.util.TextHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constructs fragments as requested by the GridViewPager. For each row a different fragment is
 * represented by a different data object.
 */
public class GuideGridPagerAdapter extends FragmentGridPagerAdapter {
	
	/**
	 * Thirteen opaque colors for the neighborhood counter icons, picked by the neighborhood's
	 * column index in getNeighborhoodCard.
	 */
	public static int[] WindowsColors = {
		Color.argb(255, 27, 161, 226),
		Color.argb(255, 160, 80, 0),
		Color.argb(255, 51, 153, 51),
		Color.argb(255, 230, 113, 184),
		Color.argb(255, 162, 0, 255),
		Color.argb(255, 229, 20, 0),
		Color.argb(255, 75, 75, 75),
		Color.argb(255, 0, 171, 169),
		Color.argb(255, 162, 193, 57),
		Color.argb(255, 216, 0, 115),
		Color.argb(255, 240, 150, 9),
		Color.argb(255, 16, 128, 221),
		Color.argb(255, 255, 102, 0),
	};
	

	
	/**
	 * Expansion factor given to every CardFragment that getFragment builds.
	 */
	public final static float EXPANSION_FACTOR = 15;
    /**
     * Used for string lookups, drawable resources and starting the map and settings activities.
     */
    private final Context mContext;
    
    /**
     * Null means no rates to show; getColumnCount sets it back to null when the fetch gives an
     * empty list, so row 0 then loses a column.
     */
    private List<ExchangeRate> rates = null;
    /**
     * Same null rule as rates, for the weather forecast card.
     */
    private List<WeatherPrediction> forecasts = null;
    /**
     * Row passed to the previous setActivePage call; it is read before being overwritten, to
     * detect a move up from row 2.
     */
    private int currRow = 0;
    private int currCol = 0;
    
    /**
     * Written as a side effect of getBackgroundForPage and getNeighborhoodCard for whichever
     * neighborhood column was last built.
     */
    private Neighborhood currNeighborhood = null;
    /**
     * Points of interest of the selected neighborhood, sorted; column N of the POI row shows entry
     * N.
     */
    private List<LocationDescriptor> neighborhoodPOIs = new ArrayList<LocationDescriptor>();
    private GuideContent content = null;
    
    /**
     * All points of interest from setContent, sorted; used as the POI row when neighborhoods are
     * off.
     */
    private List<LocationDescriptor> landmarks = null;
    /**
     * Built fragments keyed by Point(row, column), so x is the row and y the column. Weak
     * references keep the map from holding pages the pager has released.
     */
    private Map<Point, WeakReference<Fragment>> page2Fragment = new HashMap<Point, WeakReference<Fragment>>();
    /**
     * Column of the selected neighborhood in row 1.
     */
    private int neighborhoodIdx = 0;
    /**
     * Point of interest whose details the detail row shows; the detail-row column count and
     * details cards read it, so it must be set before they are requested.
     */
    private LocationDescriptor activeLocation = null;
    /**
     * Column of activeLocation in the POI row.
     */
    private int activeLocationIdx = 0;
    /**
     * Needed only when setActivePage has to push the pager back to row 1.
     */
    private GridViewPager pager = null;

    public GuideGridPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        mContext = ctx;
    }
    
    /**
     * Tells the pager which column to show when the user moves into a row, so rows 1 and 2 reopen
     * on the stored neighborhood and location rather than the pager's own choice.
     */
    @Override
	public int getCurrentColumnForRow(int row, int currentColumn) {
    	if(row == 1 && content.isNeighborhoodsActive()) {
    		return neighborhoodIdx;
    	} else if(row == 1 && !content.isNeighborhoodsActive()) {
    		return activeLocationIdx;
    	} else if(row == 2 && content.isNeighborhoodsActive()) {
    		return activeLocationIdx;
    	}
    	return super.getCurrentColumnForRow(row, currentColumn);
	}

	/**
	 * Picks the card builder by row and by whether neighborhoods are on, then records the result
	 * in page2Fragment for later in-place updates.
	 */
	@Override
    public Fragment getFragment(int row, int col) {
		Fragment fragment = null;

		switch(row) {
			case 0:
				fragment = getMainCard(col);
				break;
			case 1:
				if(content.isNeighborhoodsActive()) {
					fragment = getNeighborhoodCard(col);
				} else {
					fragment = getPOICard(col);
				}
				break;
			case 2:
				if(content.isNeighborhoodsActive()) {
					fragment = getPOICard(col);
				} else {
					fragment = getDetailsCard(col);
				}
				break;
			case 3:
				if(content.isNeighborhoodsActive()) {
					fragment = getDetailsCard(col);
				}
				break;
			default:
				// Rows beyond the row count should not be requested; this placeholder card shows
				// the coordinates if one is.
				fragment = CardFragment.create("dummy", "row: " + row + ", column: " + col);
				break;
		}

		// Advanced settings (card gravity, card expansion/scrolling)
        if (fragment != null && fragment instanceof CardFragment) {
        	// Only CardFragment instances get bottom gravity and downward expansion; action, POI
        	// and main fragments keep their own layout.
        	CardFragment card = (CardFragment)fragment;
            card.setCardGravity(Gravity.BOTTOM);
            card.setExpansionEnabled(true);
            card.setExpansionDirection(CardFragment.EXPAND_DOWN);
            card.setExpansionFactor(EXPANSION_FACTOR);
        }
        

        // A null result, such as a neighborhood column past the list end, is not recorded.
        if(fragment != null) {
        	page2Fragment.put(new Point(row, col), new WeakReference<Fragment>(fragment));
        }
        
      return fragment;
    }

	/**
	 * Details card for activeLocation. Columns 0 to 3 are description, opening hours, address and
	 * transport. Column 4 is the contact card when the location has a phone or email; otherwise
	 * column 4, and column 5 when contact exists, is the show-on-map action. Example: no phone or
	 * email gives five columns, 0 to 4, with 4 as the map action.
	 */
	private Fragment getDetailsCard(int column) {
		
		Fragment fragment = null;
		// With no selection yet, an empty card stands in so the pager still gets a page.
		if(activeLocation == null) { // none active
			return CustomCardFragment.create("dummy", null);
		} else {
			CustomCardFragment cfragment = null;
			// The mini image, not the full one, is the card background; getMainCard creates it for
			// POI index 0 when it is missing.
			String miniImageFileName = Helpers.CONTENT_DIR_PATH_BASE + "mini_images/" + activeLocation.getImageFileName();


			// adding values into the description,  drawable
			switch(column) {
				case 0:{
					cfragment = CustomCardFragment.create(
							mContext.getString(R.string.description),
							Helpers.getDisplayText(activeLocation.getShortInfo()),
							R.drawable.camera_icon);
					break;
				}
                case 1: {
                    cfragment = CustomCardFragment.create(
                            mContext.getString(R.string.openning_hours),
                            TextHelpers.getOpenningHoursText(activeLocation.getOpenningHours()),
                            R.drawable.clock_icon);
                    break;
                }
				case 2: {
					cfragment = CustomCardFragment.create(
							mContext.getString(R.string.address),
							TextHelpers.getAddressText(activeLocation.getContact()),
							R.drawable.home_address);
					break;
				}
				case 3: {
					cfragment = CustomCardFragment.create(
							mContext.getString(R.string.transport),
							TextHelpers.getTransportText(activeLocation),
							R.drawable.train_icon);
					break;
				}
				case 4:
				case 5:{
					// Column 4 without contact data falls through to the map action, which then
					// needs no break.
					if(column == 4) {
						if(Helpers.isNullOrEmpty(activeLocation.getContact().getPhone()) == false
							|| Helpers.isNullOrEmpty(activeLocation.getContact().getEmail()) == false) {
							cfragment = CustomCardFragment.create(
									mContext.getString(R.string.contact),
									TextHelpers.getContact(activeLocation),
									R.drawable.phone_icon);
							break;
						} 
					}
						
					fragment = ActionFragment.create(
							R.drawable.ic_map,
							R.string.shon_on_map,
							new ActionFragment.Listener() {
							
							@Override
							public void onActionPerformed() {
								// A finishing activity must not start another one, so the tap is
								// dropped.
								if(mContext instanceof Activity) {
									if( ((Activity) mContext).isFinishing()) {
										return;
						            }
						        }
								 
						        Intent myIntent = new Intent();
						        myIntent.setAction(MapActivity.SHOW_ON_MAP_ACTION);
						        // activeLocation is read when the action fires, not when the card
						        // is built, so it sends whichever location is active at tap time.
						        myIntent.putExtra(MapActivity.POI_ID_EXTRA_NAME, activeLocation.getID());
						        myIntent.setClass(mContext, MapActivity.class);
						        mContext.startActivity(myIntent);
								
							}
						});

					return fragment;
				}
			}
			

			// Only the custom cards reach here; every map-action path has already returned.
			cfragment.setBackground(miniImageFileName);
			fragment = cfragment;
		}
		return fragment;
	}

	/**
	 * Full-size image as page background: row 0 uses POI index 0, the list rows use their column's
	 * POI, and the detail row uses activeLocation. Any missing name or file falls back to the
	 * pager's default.
	 */
	@Override
	public Drawable getBackgroundForPage(int row, int column) {
		String imageFileName = null;
		if(row == 0) { 
			imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + content.getPOIbyIndex(0).getImageFileName();
		} else if(row == 1) {
			if(content.isNeighborhoodsActive()) {
				// Also records the neighborhood being shown. The background is the image of the
				// first matching POI in map iteration order; a neighborhood with no POI keeps the
				// pager's default background.
				currNeighborhood = content.getNeighborhoods().get(column);
				// first POI of the neighborhood
				LocationDescriptor firstLoc = null;
				for(LocationDescriptor loc: content.getPointsOfInterest().values()) {
					if(loc.getNeighborhoodId().equals(currNeighborhood.getNeighborhoodId())) {
						firstLoc = loc;
						break;
					}
				}
				
				if(firstLoc != null) {
					imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + firstLoc.getImageFileName();
				}
			} else {
				imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + landmarks.get(column).getImageFileName();
			}
			
		} else if(row == 2) {
			
			if(content.isNeighborhoodsActive()) {
				// The POI row can be asked for a column before neighborhoodPOIs is refilled, so an
				// index outside the list gets the default background.
				if(neighborhoodPOIs.size() > 0 && column < neighborhoodPOIs.size()) {
					imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + neighborhoodPOIs.get(column).getImageFileName();
				}
			} else {
				imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + activeLocation.getImageFileName();
			}
			
		} else if(row == 3) {
			if(content.isNeighborhoodsActive()) {
				imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + activeLocation.getImageFileName();
			}
		}
		
		// Checking the file first keeps a missing image from becoming a null drawable.
		if(imageFileName == null || (new File(imageFileName)).exists() == false) {
			return super.getBackgroundForPage(row, column);
		}
			
		return Drawable.createFromPath(imageFileName);
	}

	/**
	 * Each POI card is built only from the ID of the POI at that column in the current list;
	 * updateCachedPOIFragments later rebinds it if the list changes.
	 */
	private Fragment getPOICard(int column) {
		POIFragment fragment;
		if(content.isNeighborhoodsActive()) {
			LocationDescriptor locDesc = neighborhoodPOIs.get(column);
			fragment = POIFragment.newInstance(locDesc.getID());
		} else {
			LocationDescriptor locDesc = landmarks.get(column);
			fragment = POIFragment.newInstance(locDesc.getID());
		}
		
		return fragment;
		
	}

	/**
	 * Row 0: column 0 is the guide title card, column 1 the info card, then weather and rates when
	 * present, then the map action and finally settings.
	 */
	private Fragment getMainCard(int column) {
		if(column == 0) {
			LocationDescriptor loc = content.getPOIbyIndex(0);
			String imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + loc.getImageFileName();
            // When the full image of POI index 0 exists but its mini copy does not, the mini copy
            // is created so the details cards have a background.
            if((new File(imageFileName)).exists()) {
                String miniImageFileName = Helpers.CONTENT_DIR_PATH_BASE + "mini_images/" + loc.getImageFileName();
                if((new File(miniImageFileName)).exists() == false) {
                    Helpers.createMiniature(loc);
                }
            }


			// The counter shows the total POI count and the flag comes from the city's country.
			GuideMainFragment fragment = GuideMainFragment.newInstance(
                    Helpers.getDisplayText(content.getTitle() + "\nGuide"),
                    content.getCity().getCountry(),
                    content.getPOIsCount());

            int width = 48;
            int height = 48;
            Drawable drawable = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag_icon), width, height, true));
            drawable.setBounds(0, 0, width, height);
			return fragment;
		} else if(column == 1) {
	        return CardFragment.create(
	        		Helpers.getDisplayText(content.getTitle()),
	        		Helpers.getDisplayText(content.getDescription()),
	        		R.drawable.info_icon);
		} else {
			// Column 2 shows weather if present, else rates; column 3 shows rates only when both
			// exist, since otherwise rates already sit at column 2.
			if(column == 2){
				if(forecasts != null) {
					return getWeatherForecastsFragment();
				} else if(rates != null ) {
					return getExchangeRatesFragment();
				}
			} else if (column == 3 && rates != null && forecasts != null) {
                return getExchangeRatesFragment();
            }

            Fragment fragment;
            // The map action sits right after the optional cards. Example: rates present and
            // forecasts null give a column count of 5, so rates land at 2, the map at 3 and
            // settings at 4.
            if((column == 2 && rates == null && forecasts == null) || (column == 3 && (rates != null || forecasts != null)) ||  (column == 4 && rates != null && forecasts != null)) {
                fragment = ActionFragment.create(
                        R.drawable.ic_map,
                        R.string.show_map,
                        new ActionFragment.Listener() {

                            @Override
                            public void onActionPerformed() {
                                if (mContext instanceof Activity) {
                                    if (((Activity) mContext).isFinishing()) {
                                        return;
                                    }
                                }

                                Intent myIntent = new Intent();
                                myIntent.setClass(mContext, MapActivity.class);
                                mContext.startActivity(myIntent);

                            }
                        });
                return fragment;
            } else {
                // Whatever column remains after the map action is the settings action, the last
                // column in row 0.
                fragment = ActionFragment.create(
                        R.drawable.ic_settings,
                        R.string.settings,
                        new ActionFragment.Listener() {

                            @Override
                            public void onActionPerformed() {
                                if (mContext instanceof Activity) {
                                    if (((Activity) mContext).isFinishing()) {
                                        return;
                                    }
                                }

                                Intent myIntent = new Intent();
                                myIntent.setClass(mContext, SettingsActivity.class);
                                mContext.startActivity(myIntent);

                            }
                        });
                return fragment;
            }


        }
	}

	private Fragment getExchangeRatesFragment() {
		return ExchangeCardFragment.create(rates);
	}

	private Fragment getWeatherForecastsFragment() {
		return WeatherCardFragment.create(forecasts);
	}

	/**
	 * activeLocation becomes the first sorted entry, the one column 0 shows; a neighborhood with
	 * no POI leaves it unchanged.
	 */
	private synchronized void selectNeighborhoodPOIs(String neighbourhoodId) {
		// The list is reused, so it is cleared before the matching POIs of this neighborhood are
		// added.
		neighborhoodPOIs.clear();
		for(LocationDescriptor locDesc: content.getPointsOfInterest().values()) {
			if(neighbourhoodId.equals(locDesc.getNeighborhoodId())) {
				neighborhoodPOIs.add(locDesc);
			}
		}
		// sortPOIs sorts this list only while neighborhoods are on and the list is non-empty.
		sortPOIs();
		if(neighborhoodPOIs.size() > 0) {
			activeLocation = neighborhoodPOIs.get(0);
		}
	}

	/**
	 * Neighborhood card with name, introduction and a colored counter of its POIs; a column past
	 * the end gives null.
	 */
	private CardFragment getNeighborhoodCard(int column) {
		CustomCardFragment fragment;
		if(content.getNeighborhoods().size() > column) {
			currNeighborhood = content.getNeighborhoods().get(column);
			// POIs are counted by scanning every point of interest for a matching neighborhood ID.
			int count = 0;
			for(LocationDescriptor locDesc: content.getPointsOfInterest().values()) {
				if(currNeighborhood.getNeighborhoodId().equals(locDesc.getNeighborhoodId())) {
					count++;
				}
			}
			fragment = CustomCardFragment.create(
					Helpers.getDisplayText(currNeighborhood.getName()),
					Helpers.getDisplayText(currNeighborhood.getIntroduction()));

			Drawable counterDrawable = Helpers.getCounter(mContext, count, WindowsColors[column]);
			fragment.setIconDrawable(counterDrawable);

		} else {
			fragment = null;
		}
		
		return fragment;
	}

	@Override
    public int getRowCount() {
		return content.isNeighborhoodsActive() ? 4 : 3;
    }

    /**
     * Column count per row; row 0 also loads rates and forecasts here, so they are in place before
     * getMainCard runs.
     */
    @Override
    public int getColumnCount(int row) {
    	int columnCount = 1;
    	switch(row) {
    		case 0:
    			// Six is the full row 0 with both weather and rates; each missing one takes a
    			// column away.
    			columnCount = 6;
                if(rates == null) {
                    // A fetch runs only while the field is null; an empty result is turned back
                    // into null, so it is fetched again on the next call.
                    rates = Helpers.getRates();
                }

				if(rates == null || rates.size() == 0) {
					rates = null;
					columnCount--;
				}

                if(forecasts == null) {
                    forecasts = Helpers.getForecasts();
                }

				if(forecasts == null || forecasts.size() == 0) {
					forecasts = null;
					columnCount--;
				}
    			break;
    		case 1:
    			if(content.isNeighborhoodsActive()) {
    				columnCount = content.getNeighborhoods().size();
    			} else {
    				columnCount = content.getPOIsCount();
    			}
    			break;
    		case 2:
    			if(content.isNeighborhoodsActive()) {
    				columnCount = neighborhoodPOIs.size();
    			} else {
    				// Five fixed details columns, plus one for the contact card when the active
    				// location has a phone or email.
    				columnCount = 5;

					if(Helpers.isNullOrEmpty(activeLocation.getContact().getPhone()) == false
							|| Helpers.isNullOrEmpty(activeLocation.getContact().getEmail()) == false) {
						columnCount++;
					}

    			}
    			break;
    		case 3:
    			if(content.isNeighborhoodsActive()) {
    				columnCount = 5;

					if(Helpers.isNullOrEmpty(activeLocation.getContact().getPhone()) == false
							|| Helpers.isNullOrEmpty(activeLocation.getContact().getEmail()) == false) {
						columnCount++;
					}

    			}
    			break;
    	}
        return columnCount;
    }

	/**
	 * content is set before the loop because sortPOIs reads it.
	 */
	public void setContent(GuideContent content) {
		this.content = content;
		this.landmarks = new ArrayList<LocationDescriptor>();
		for(LocationDescriptor locDesc: content.getPOIs()) {
			landmarks.add(locDesc);
			// The list is re-sorted after each addition, so it is sorted once the loop ends.
			sortPOIs();
		}
	}

	/**
	 * Scrolling across neighborhoods means the POI row should open at column 0 next time.
	 */
	public void onColumnScroll(int row) {
		if(content.isNeighborhoodsActive()) {
			if(row == 1) {
				activeLocationIdx = 0;
			}
			
		}
		
	}
	

	/**
	 * Records the page the user settled on and updates the selection from it. Row 1 with
	 * neighborhoods selects a neighborhood; the POI row sets activeLocation and refreshes the
	 * detail cards.
	 */
	public void setActivePage(int row, int col) {
		
		if(row == 1 && content.isNeighborhoodsActive()) {
			// Choosing another neighborhood resets the location index so the POI row starts at its
			// first entry.
			if(neighborhoodIdx != col) {
				neighborhoodIdx = col;
				activeLocationIdx = 0;
			}
			Neighborhood neigh = content.getNeighborhoods().get(neighborhoodIdx);
			selectNeighborhoodPOIs(neigh.getNeighborhoodId());
			
			// currRow still holds the previous row here; coming back up from row 2, the pager is
			// moved to the selected neighborhood column. setPager must have been called first.
			if(row == 1 && content.isNeighborhoodsActive() && currRow == 2) {
				activeLocationIdx = 0;
				pager.setCurrentItem(1, neighborhoodIdx);
			}
			
			// The neighborhood's POI list has just been rebuilt, so POI cards already built are
			// rebound to the new entries.
			updateCachedPOIFragments();
		}
		
		
		// The POI row is row 1 without neighborhoods and row 2 with them.
		if(row == 1 && !content.isNeighborhoodsActive() || row == 2 && content.isNeighborhoodsActive()) {
			
		
			if(content.isNeighborhoodsActive()) {
				activeLocation = neighborhoodPOIs.get(col);
			} else {
				activeLocation = landmarks.get(col);
			}
			activeLocationIdx = col;
			
			updatePOIDescriptionFragments();
		}
		
		// Stored last, so the checks above see the previous row.
		currRow = row; 
		currCol = col;
		
	}

	/**
	 * Rebinds every cached POIFragment to the POI at its column in the current list; a collected
	 * reference gives null and fails the instanceof test, and columns past the list end are
	 * skipped.
	 */
	private void updateCachedPOIFragments() {
		
		for(Point p: page2Fragment.keySet()) {
			Fragment fragment = page2Fragment.get(p).get();
			if(fragment instanceof POIFragment && p.y < neighborhoodPOIs.size() &&  content.isNeighborhoodsActive()) {
				((POIFragment)fragment).updateFragment(fragment.getView(), neighborhoodPOIs.get(p.y));
			} else if(fragment instanceof POIFragment && p.y < landmarks.size() &&  !content.isNeighborhoodsActive()) {
				((POIFragment)fragment).updateFragment(fragment.getView(), landmarks.get(p.y));
			}
		}
	}

	private void updatePOIDescriptionFragments() {
		
		for(Point p: page2Fragment.keySet()) {
			Fragment fragment = page2Fragment.get(p).get();
			
			// Only detail rows are refreshed in place: row 2 without neighborhoods, row 3 with
			// them. Columns 0 to 3, and column 4 while it is the contact card, get the new active
			// location's text and mini image.
			if(fragment instanceof CustomCardFragment && ((p.x == 2 && !content.isNeighborhoodsActive()) || (p.x == 3 && content.isNeighborhoodsActive()))) {

				CustomCardFragment cardFragment = ((CustomCardFragment)fragment);
				// The card is scrolled to the top first so the new text starts at the top, not at
				// the old scroll position.
				cardFragment.scrollToTop();
				String miniImageFileName = Helpers.CONTENT_DIR_PATH_BASE + "mini_images/" + activeLocation.getImageFileName();

				switch(p.y) {
					case 0:
						cardFragment.updateFragment(
								cardFragment.getView(),
								mContext.getString(R.string.description),
								Helpers.getDisplayText(activeLocation.getShortInfo()),
								miniImageFileName);
						break;
	                case 1: {
	                	cardFragment.updateFragment(
								cardFragment.getView(),
								mContext.getString(R.string.openning_hours),
								TextHelpers.getOpenningHoursText(activeLocation.getOpenningHours()),
								miniImageFileName);
	                    break;
	                }
					case 2: {
						cardFragment.updateFragment(
								cardFragment.getView(),
								mContext.getString(R.string.address),
								TextHelpers.getAddressText(activeLocation.getContact()),
								miniImageFileName);
						break;
					}
					case 3: {
						cardFragment.updateFragment(
								cardFragment.getView(),
								mContext.getString(R.string.transport),
								TextHelpers.getTransportText(activeLocation),
								miniImageFileName);
						break;
					}
					// Column 5 holds an action fragment, not a custom card, so column 4 is the
					// last one updated.
					case 4: {
						cardFragment.updateFragment(
								cardFragment.getView(),
								mContext.getString(R.string.contact),
								TextHelpers.getContact(activeLocation),
								miniImageFileName);
						break;
					}
				}
			}
		}
	}


	/**
	 * Passes sort type 1 to Helpers, then re-sorts the current list; the location argument is not
	 * read.
	 */
	public void updateLocation(Location location) {
		Helpers.setSortType(1);
		sortPOIs();
	}

	private synchronized void sortPOIs() {

		// Sorting goes through each descriptor's compareTo; the neighborhood list is sorted only
		// while it is active and non-empty, otherwise the landmark list.
		if(content.isNeighborhoodsActive() && neighborhoodPOIs != null && neighborhoodPOIs.size() > 0) {
            Collections.sort(neighborhoodPOIs, new Comparator<LocationDescriptor>() {
                @Override
                public int compare(LocationDescriptor lhs, LocationDescriptor rhs) {
                    return lhs.compareTo(rhs);
                }
            });
		} else {
            Collections.sort(landmarks, new Comparator<LocationDescriptor>() {
                @Override
                public int compare(LocationDescriptor lhs, LocationDescriptor rhs) {
                    return lhs.compareTo(rhs);
                }
            });
		}
	}

	/**
	 * Rebinds cached POI cards, for example after the lists have been re-sorted.
	 */
	public void invalidate() {
		updateCachedPOIFragments();
	}

	/**
	 * Moves the selection to the given POI ID without moving the pager; getNavigationPoint then
	 * gives the page to show.
	 */
	public void navigateTo(String poiId) {
		if(content.isNeighborhoodsActive()) {
			LocationDescriptor navLoc = content.getPOIbyID(poiId);
			String neighId = navLoc.getNeighborhoodId();
			Neighborhood navNeigh = null;
			int neighPos = 0;
			for(Neighborhood neigh: content.getNeighborhoods()) {
				if(neigh.getNeighborhoodId().equals(neighId)) {
					navNeigh = neigh;
					break;
				}
				neighPos++;
			}
			
			// A POI whose neighborhood ID matches no neighborhood leaves the selection unchanged.
			if(navNeigh == null) {
				return;
			}
		
			// This sets activeLocation to the first entry, so the next line must follow it to
			// select the requested POI.
			selectNeighborhoodPOIs(neighId);

			
			activeLocation = navLoc;
			neighborhoodIdx = neighPos;		
			
			// Position in the sorted list; example: IDs [A, B, C] and poiId B give 1. An ID not in
			// the list gives the list size.
			int locPos = 0;
			for(LocationDescriptor sLoc: neighborhoodPOIs) {
				if(sLoc.getID().equals(poiId)) {
					break;
				}
				locPos++;
			}
			activeLocationIdx = locPos;
		} else {
			// Landmarks are sorted first so the index matches what the POI row shows; only the
			// index is set in this branch.
			sortPOIs();
			int locPos = 0;
			for(LocationDescriptor sLoc: landmarks) {
				if(sLoc.getID().equals(poiId)) {
					break;
				}
				locPos++;
			}
			activeLocationIdx = locPos;
		}		
		
		
	}
	
	/**
	 * Row of the POI list (2 with neighborhoods, 1 without) and the column of the selected
	 * location.
	 */
	public Point getNavigationPoint() {
		return content.isNeighborhoodsActive() ? new Point(2, activeLocationIdx) : new Point(1, activeLocationIdx);
	}

	/**
	 * Needed before setActivePage moves the pager back to row 1.
	 */
	public void setPager(GridViewPager pager) {
		this.pager = pager;
	}

}
