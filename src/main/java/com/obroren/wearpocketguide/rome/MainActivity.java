/*
 * Runs the settings screen of the guide. Its preference rows start and stop TrackingService, clear
 * visited points, open store pages and show licenses, and changed settings are forwarded to
 * DataListenerService. It also drives an in-app purchase: unless adsRemovedPref is set, onCreate
 * binds the billing service, and the connection callback checks owned purchases or else queries
 * the price and may show an offer. A purchase started by startPurchase returns through
 * onActivityResult with request code 1001 and ends in commitBuy. The static AdsRemoved flag and
 * the adsRemovedPref preference carry the purchase state between these steps.
 */
package com.obroren.wearpocketguide.rome;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.obroren.wearpocketguide.rome.utils.Helpers;
import com.obroren.wearpocketguide.rome.utils.Security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PreferenceActivity {
	
	/**
	 * Broadcast action that mReceiver listens for between onResume and onPause, telling the screen
	 * to re-read the tracking service state.
	 */
	public static final String NOTIFY_UI_ACTION = "com.obroren.wearpocketguide.rome.MainActivity.notify_ui";
	/**
	 * Static, so the purchase state read in onCreate and set by commitBuy is shared by every
	 * instance in the process and read again in onResume and onServiceConnected.
	 */
	public static boolean AdsRemoved = false;
	/**
	 * Generated once when the class loads and passed as the extra argument of getBuyIntent, so
	 * every purchase attempt in one process uses the same value.
	 */
	private static final String purchaseVendorToken = UUID.randomUUID().toString();
	
	/**
	 * Set only while the billing service is connected and cleared on disconnect; startPurchase and
	 * onDestroy test it for null before using it.
	 */
	private IInAppBillingService mService;
	
	private Preference startButton = null;
	private Preference stopButton = null;
	private Preference resetButton = null;
	
	/**
	 * Refreshes the start/stop rows after a broadcast and pushes the current tracking state to
	 * DataListenerService as the "prefTracking" setting.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Waits 100 ms before reading the service state, so the re-check runs a moment after
			// the broadcast is delivered rather than inside onReceive.
			Timer timer = new Timer();		
			timer.schedule(new TimerTask() {	
			  @Override
			  public void run() {
				  // The timer task runs on a background thread, so the preference rows are only
				  // touched from the UI thread.
				  MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
	
						boolean isRunning = Helpers.isServiceRunning(MainActivity.this, TrackingService.class);
				        startButton.setEnabled(!isRunning);
						stopButton.setEnabled(isRunning);
						
						Intent msgIntent = new Intent(MainActivity.this, DataListenerService.class);
						msgIntent.setAction(DataListenerService.SET_PREFERENCE_ACTION);
						msgIntent.putExtra(DataListenerService.KEY_EXTRA_NAME, "prefTracking");
						// The boolean is sent as the string "true" or "false", the same string
						// form that changeListener uses for every value.
						msgIntent.putExtra(DataListenerService.VALUE_EXTRA_NAME, String.valueOf(isRunning));
						startService(msgIntent);
						
					}
				  });
			  }
			}, 100);				
		}
	};
	
	private Preference mobileAppButton = null;
	private Preference licensesButton = null;
	private Preference otherAppsButton = null;
	private SharedPreferences prefs = null;
	private Preference buyButton = null;
	
	/**
	 * Shared by the six settings rows wired at the end of onCreate. It mirrors each change to
	 * DataListenerService under the row's key, with the new value converted to a string.
	 */
	private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {

			Intent msgIntent = new Intent(MainActivity.this, DataListenerService.class);
			msgIntent.setAction(DataListenerService.SET_PREFERENCE_ACTION);
			msgIntent.putExtra(DataListenerService.KEY_EXTRA_NAME, preference.getKey());
			msgIntent.putExtra(DataListenerService.VALUE_EXTRA_NAME, newValue.toString());
			startService(msgIntent);
			
			// Returning true lets the preference framework store the new value as well.
			return true;
		}
	};
	private String adsRemovePrice = null;
	
	/**
	 * Mirrors the billing connection state next to mService; startPurchase needs both before it
	 * asks for a buy intent.
	 */
	private boolean billingOK = false;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Any layout mismatch is swallowed here, so the screen then simply shows no toolbar.
		try {
		    //Getting the LinearLayout
		    LinearLayout linearLayout = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
	
		    //Inflating the Toolbar
		    Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, linearLayout, false);
		    // Index 0 puts the toolbar above the preference list.
		    linearLayout.addView(toolbar, 0);
	
		    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        //Finish the Activity if the up button is clicked
		        MainActivity.this.finish();
		      }
		    });
		}
		catch (Exception ex) {
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Every findPreference below relies on these keys existing in this resource; a missing key
		// would give null and fail on the following call.
		addPreferencesFromResource(R.xml.preferences);
		
		buyButton = (Preference) findPreference("prefTriggerBuy");
		
		buyButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startPurchase();
				
				return true;
			}
		});
			
		startButton = getPreferenceManager().findPreference("prefStartTracking");

		// The initial enabled states of start and stop come from the live service check, so they
		// are opposites of each other.
		startButton.setEnabled(!Helpers.isServiceRunning(MainActivity.this, TrackingService.class));
		
		startButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		
				// Starts the service only if it is not already running, but always swaps the
				// buttons so that only stop is enabled.
				if (Helpers.isServiceRunning(MainActivity.this, TrackingService.class) == false) {
					Intent serviceIntent = new Intent(MainActivity.this, TrackingService.class);
					startService(serviceIntent);
				}
				
		        startButton.setEnabled(false);
				stopButton.setEnabled(true);
				
				return true;
			}
		});
		
		stopButton = getPreferenceManager().findPreference("prefStopTracking");
		stopButton.setEnabled(Helpers.isServiceRunning(MainActivity.this, TrackingService.class));
		stopButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Intent serviceIntent = new Intent(MainActivity.this, TrackingService.class);
				serviceIntent.setAction("dismissNotification");
				stopService(serviceIntent);
								
				// Buttons are swapped right away without waiting for the service to stop; the
				// receiver corrects them if a later broadcast reports a different state.
				startButton.setEnabled(true);
				stopButton.setEnabled(false);
		
				return true;
			}
		});	
		
		resetButton = getPreferenceManager().findPreference("prefResetVisited");
		resetButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = settings.edit();
				// Replaces the visited set with an empty one instead of removing the key, so
				// readers of "visitedSet" find an empty set.
				editor.putStringSet("visitedSet", new HashSet<String>());
				editor.apply();
				
				// The stored set is cleared before DataListenerService is asked to reset its
				// points.
				Intent resetPOIsIntent = new Intent(MainActivity.this, DataListenerService.class);
				resetPOIsIntent.setAction(DataListenerService.RESET_POIS_ACTION);
	        	startService(resetPOIsIntent);
	        	
	        	Toast.makeText(MainActivity.this, R.string.reset_pois_toast, Toast.LENGTH_LONG).show();
				
				return true;
			}
		});
		
		mobileAppButton = getPreferenceManager().findPreference("prefMobileApp");
		mobileAppButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startMarketWithPackage(getString(R.string.mobile_app_package));
				return true;
			}
		});
		
		otherAppsButton = getPreferenceManager().findPreference("prefOtherApps");
		otherAppsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The dialog lists the other guides from getApps, and picking one opens its store
				// page.
				AppWallDialog wallDialog = new AppWallDialog(MainActivity.this, getApps(), new AppWallDialog.AppWallDialogListener() {
					
					@Override
					public void onAppSelected(AppData app) {
						startMarketWithPackage(app.appPackageName);
					}
				});
				wallDialog.show();
				
				return true;
			}
		});
		
		licensesButton = getPreferenceManager().findPreference("prefLicenses");
		licensesButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
		
				try {
					// If the raw resource cannot be read, the stack trace is printed and no dialog
					// is shown, but the click is still reported as handled.
					String licences = Helpers.loadResourceAsString(MainActivity.this, R.raw.licenses);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	
					builder.setTitle("Licenses");
					builder.setMessage(licences)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {      	        	
	
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
						})
						.setIcon(android.R.drawable.ic_dialog_info)				
			            .show();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return true;
			}
		});

		getPreferenceManager().findPreference("prefDistanceUnits").setOnPreferenceChangeListener(changeListener);
		getPreferenceManager().findPreference("prefVibrate").setOnPreferenceChangeListener(changeListener);
		getPreferenceManager().findPreference("prefCenterMap").setOnPreferenceChangeListener(changeListener);
		getPreferenceManager().findPreference("prefShowBars").setOnPreferenceChangeListener(changeListener);
		getPreferenceManager().findPreference("prefShowRestaurants").setOnPreferenceChangeListener(changeListener);
		getPreferenceManager().findPreference("prefShowHotels").setOnPreferenceChangeListener(changeListener);
		
		// Purchase state is read from preferences on every creation, so a value written by
		// commitBuy or onResume survives restarts.
		AdsRemoved = prefs.getBoolean("adsRemovedPref", false);
		
		// Without a stored purchase, binding to the billing service starts the chain
		// onServiceConnected, then checkPurchase, then queryForAvailableItems.
		if (!AdsRemoved) { 
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// purchaseCommittedPref is only read here. Until something else sets it to true, each
			// creation with ads removed resends commitPurchaseAction.
			boolean purchaseCommitted = prefs.getBoolean("purchaseCommittedPref", false);
			if (!purchaseCommitted) { 
				Intent msgIntent = new Intent(this, DataListenerService.class);
				msgIntent.setAction("commitPurchaseAction");
				startService(msgIntent);
			}
		}
	}
	
	/**
	 * Builds the cross-promotion list of 13 guides and drops the entry whose package equals this
	 * app's package, ignoring case.
	 */
	private List<AppData> getApps() {
		
		List<AppData> apps = new ArrayList<AppData>();
		apps.add(new AppData(R.drawable.app_bcn, "Barcelona Wear Guide", "com.obroren.wearpockectguide.barcelona", "Android Wear Guide for Barcelona"));
		apps.add(new AppData(R.drawable.app_cph, "Copenhagen Wear Guide", "com.obroren.wearpockectguide.copenhagen", "Android Wear Guide for Copenhagen"));
		apps.add(new AppData(R.drawable.app_drs, "Dresden Wear Guide", "com.obroren.wearpockectguide.dresden", "Android Wear Guide for Dresden"));
		apps.add(new AppData(R.drawable.app_dub, "Dublin Wear Guide", "com.obroren.wearpockectguide.dublin", "Android Wear Guide for Dublin"));
		apps.add(new AppData(R.drawable.app_edi, "Edinburgh Wear Guide", "com.obroren.wearpockectguide.edinburgh", "Android Wear Guide for Edinburgh"));
		apps.add(new AppData(R.drawable.app_krk, "Cracow Wear Guide", "com.obroren.wearpockectguide.cracow", "Android Wear Guide for Cracow"));
		apps.add(new AppData(R.drawable.app_lis, "Lisbon Wear Guide", "com.obroren.wearpockectguide.lisbon", "Android Wear Guide for Lisbon"));
		apps.add(new AppData(R.drawable.app_lon, "London Wear Guide", "com.obroren.wearpockectguide", "Android Wear Guide for London"));
		apps.add(new AppData(R.drawable.app_prg, "Prague Wear Guide", "com.obroren.wearpockectguide.prague", "Android Wear Guide for Prague"));
		apps.add(new AppData(R.drawable.app_rom, "Rome Wear Guide", "com.obroren.wearpocketguide.rome", "Android Wear Guide for Rome"));
		apps.add(new AppData(R.drawable.app_sfo, "San Francisco Wear Guide", "com.obroren.wearpockectguide.sanfrancisco", "Android Wear Guide for San Francisco"));
		apps.add(new AppData(R.drawable.app_sxb, "Strasbourg Wear Guide", "com.obroren.wearpockectguide.strasbourg", "Android Wear Guide for Strasbourg"));
		apps.add(new AppData(R.drawable.app_waw, "Warsaw Wear Guide", "com.obroren.wearpockectguide.warsaw", "Android Wear Guide for Warsaw"));
		
		AppData toRemove = null;
		String thisAppPackage = this.getPackageName();
		
		for (AppData appData : apps) {
			if (thisAppPackage.equalsIgnoreCase(appData.appPackageName)) {
				toRemove = appData;
				break;
			}
		}

		// If no entry matches, toRemove stays null and remove(null) leaves the list unchanged, so
		// all 13 entries are returned.
		apps.remove(toRemove);
		
		return apps;
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Unbinds only after a connection has set mService.
		if (mService != null) unbindService(mServiceConn);
	}
	
	@Override
	protected void onResume() {
		
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in the foreground.
		IntentFilter intentFilter = new IntentFilter(MainActivity.NOTIFY_UI_ACTION);
		registerReceiver(mReceiver, intentFilter);
		
		if (AdsRemoved) {
			removeBuyButton();
		} else {
			// For installs made before the fixed reference date, the purchase is treated as owned:
			// the flag is stored and the buy row is hidden. Calendar.clear before set puts the
			// reference at local midnight.
			long installTime = Helpers.getInstallTime(this, this.getPackageName());
			
			Calendar refInstallTime = Calendar.getInstance();
			refInstallTime.clear();
			refInstallTime.set(2015, Calendar.MAY, 24);
			
			// This path stores adsRemovedPref but does not set the static AdsRemoved field, so the
			// flag only takes effect after the next onCreate reads it.
			if (installTime < refInstallTime.getTimeInMillis()) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("adsRemovedPref", true);
				editor.apply();
				
				removeBuyButton();
			}
		}
		
		super.onResume();
	}
	
	/**
	 * Removes the whole buy category from the root screen; errors such as an already removed
	 * category are ignored, so calling it twice is harmless.
	 */
	@SuppressWarnings("deprecation")
	private void removeBuyButton() {
		
		try {
			PreferenceScreen prefScreen = (PreferenceScreen) findPreference("prefScreen");
			
			prefScreen.removePreference(findPreference("prefBuyCategory"));
		}
		catch (Exception ex) {
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * A connection starts the purchase check right away. A disconnect clears mService and
	 * billingOK, so startPurchase then shows the setup failure toast.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
	   public void onServiceDisconnected(ComponentName name) {
		   billingOK = false;
	       mService = null;
	   }

	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
		   billingOK = true;
	       mService = IInAppBillingService.Stub.asInterface(service);
	       
	       if (!AdsRemoved) checkPurchase();
	   }
	};
	
	private void startMarketWithPackage(String packageId) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=" + packageId));
		startActivity(marketIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1001 matches the one passed to startIntentSenderForResult in startPurchase.
		if (requestCode == 1001) {
	        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	        
	        // The returned purchase JSON is checked against its signature with the key in
	        // R.string.licence_key before anything is granted.
	        boolean isSecurityOK = Security.verifyPurchase(getString(R.string.licence_key), purchaseData, dataSignature);

	        // Both a RESULT_OK result and a valid signature are needed. If the JSON cannot be
	        // parsed, a failure toast is shown and commitBuy is skipped.
	        if (resultCode == RESULT_OK && isSecurityOK) {
	            try {
	                JSONObject jo = new JSONObject(purchaseData);
	                String sku = jo.getString("productId");
	                String developerPayload = jo.getString("developerPayload");
	                
	                Toast.makeText(this, R.string.thank_you_purchase, Toast.LENGTH_LONG).show();
	                commitBuy();
	            }
	            catch (JSONException e) {
	                Toast.makeText(this, R.string.failed_purchase, Toast.LENGTH_LONG).show();
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	/**
	 * Grants the purchase in memory and in preferences, then tells DataListenerService with
	 * commitPurchaseAction.
	 */
	private void commitBuy() {
		
		AdsRemoved = true;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("adsRemovedPref", true);
		// commit writes synchronously, so the flag is on disk before the service intent is sent.
		editor.commit();
		
		Intent msgIntent = new Intent(this, DataListenerService.class);
		msgIntent.setAction("commitPurchaseAction");
		startService(msgIntent);
	}
	
	/**
	 * Asks the billing service, with API version 3, for the details of the single product
	 * premium_guide_sku. It stores the price and counts how often the offer has been considered.
	 */
	private void queryForAvailableItems() {
		
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("premium_guide_sku");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		 try {
		        Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

		        int response = skuDetails.getInt("RESPONSE_CODE");
		        if (response == 0) {
		            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		            for (String thisResponse : responseList) {
		                JSONObject object = new JSONObject(thisResponse);
		                String sku = object.getString("productId");
		                String price = object.getString("price");
		                if (sku.equals("premium_guide_sku")) {
		                	
		                	adsRemovePrice = price;
		                	
	                		int offerCnt = prefs.getInt("showBuyOffer", 0);
		                	// The offer is shown when the stored count modulo 5 is 1, or when
		                	// Helpers.isDebug returns true. For example, counts 0, 1, 2, …, 6 show
		                	// it at 1 and 6, because the count is incremented after each check.
		                	if (offerCnt % 5  == 1 || Helpers.isDebug(this)) {
		                		
		                		// The dialog cannot be cancelled by tapping outside it; only the
		                		// buy or dismiss buttons close it, and buy goes to startPurchase.
		                		runOnUiThread(new Runnable() {
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		                		        builder.setTitle("Information");
		                		        builder.setCancelable(false);
		                		        builder.setMessage(R.string.buy_text);
		                		        builder.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {         
		                		            @Override
											public void onClick(DialogInterface dialog, int which) {
		                		            	startPurchase();
		                		            }
		                		        });
		                		        builder.setNegativeButton(R.string.dismiss, null);
		                		        builder.show();
									}
		                		});
		                	}
		                	
		                	SharedPreferences.Editor editor = prefs.edit();
		                	editor.putInt("showBuyOffer", offerCnt + 1);
		                	editor.apply();
		                    // Stops at the first matching product, so the counter rises by at most
		                    // one per query.
		                    break;
		                }
		            }
		        }	        
		        
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }		
	}

	/**
	 * Looks for an owned premium_guide_sku with a valid signature. If one is found, it is
	 * committed and the offer query is skipped; otherwise it falls through to
	 * queryForAvailableItems.
	 */
	private void checkPurchase() {
		try {
			boolean alreadyBought = false;
	        try {
		        // A null continuation token asks for the first page of owned items only.
		        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
		
		        int response = ownedItems.getInt("RESPONSE_CODE");
		        if (response == 0) {
		           ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		           ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		           ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
		           String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		        
		           for (int i = 0; i < purchaseDataList.size(); ++i) {
		               String s = purchaseDataList.get(i);
		               String sku = ownedSkus.get(i);
		               // The signature is null when the signature list is missing or shorter than
		               // the data list. It is still passed on to verifyPurchase.
		               String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
		               
		               if ("premium_guide_sku".equalsIgnoreCase(sku)
		            		   && Security.verifyPurchase(getString(R.string.licence_key), s, signature)) {
		            	   commitBuy();
		            	   
		            	   Toast.makeText(this, R.string.already_bought, Toast.LENGTH_LONG).show();
		            	   alreadyBought = true;
		            	   break;
		               }
		           }
		        }
			}
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        
			if (!alreadyBought) {
				queryForAvailableItems();				
			}
        }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
    }
	
	/**
	 * Needs a connected billing service. On response code 0, it launches the purchase screen whose
	 * result arrives in onActivityResult with code 1001; other codes are only logged.
	 */
	private void startPurchase() {
		
		if (mService != null && billingOK) {
	    	try {
	    	    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "premium_guide_sku", "inapp", purchaseVendorToken);
	    	    int resultStatus = buyIntentBundle.getInt("RESPONSE_CODE");
	    	    
	    	    if (resultStatus == 0) {
		            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	
		            // An empty fill-in intent and zero flag masks and values start the pending
		            // intent unchanged.
		            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		        }
	    	    else if (resultStatus == 0) {
	    	    	commitBuy();
	               
	    	    	Toast.makeText(this, R.string.already_bought, Toast.LENGTH_LONG).show();
	            } 
	    	    else {
	               Log.d("OSMaps", "Error purchasing: " + resultStatus);
	    	    }	    	    
	    	} catch (RemoteException e) {
	    	  e.printStackTrace();
	    	} catch (IntentSender.SendIntentException e) {
	    	  e.printStackTrace();
	    	}
		}
		else {
			// Shown when billing never connected or has disconnected, for example when the binding
			// in onCreate failed.
			Toast.makeText(this, R.string.in_app_setup_fail, Toast.LENGTH_LONG).show();
		}
	}
}
