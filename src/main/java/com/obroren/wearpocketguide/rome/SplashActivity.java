/*
 * Sets the content paths that Helpers and WeatherPrediction share, then does all file work on a
 * new thread. The static volatile canceled flag is written by onBackPressed on the UI thread and
 * read by that worker thread. Extraction runs on first use, after a version code increase, in
 * debuggable builds, or when content.xml is missing. The worker then builds a GuideContent from
 * content.xml for Helpers and starts GuideActivity, copying the POI id extra. It also sends
 * INIT_ACTION to DataListenerService and calls finish on a Timer thread.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;

import com.obroren.wearpocketguide.rome.data.ExchangeRate;
import com.obroren.wearpocketguide.rome.data.GuideContent;
import com.obroren.wearpocketguide.rome.data.WeatherPrediction;
import com.obroren.wearpocketguide.rome.utils.Helpers;
import com.obroren.wearpocketguide.rome.util.TextHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Unpacks bundled content when needed and parses content.xml. It then forwards to GuideActivity,
 * starts DataListenerService, and closes itself after a delay.
 */
public class SplashActivity extends Activity {
	public static final String POI_ID_EXTRA_NAME = "poiIdExtraName";
	public static final String FORWARD_TO_POI_ACTION = "forwardToPoi";
	/**
	 * Preference keys: one marks that extraction has finished, the other stores the version code
	 * it ran for.
	 */
	protected static final String INIT_UNZIP_DONE = "unzipDone";
	protected static final String LAST_VERSION = "lastVersion";
	/**
	 * Milliseconds, so the splash closes 7.5 seconds after the worker finishes.
	 */
	private static final long SPLASH_HIDE_DELAY = 7500;
	private static final String TAG = "SplashActivity";
	private static final Object waitObject = new Object();
	private static int requestsCnt = 0;
	public static List<ExchangeRate> exRates = null;
	private SharedPreferences prefs = null;
	private static volatile boolean canceled = false;

	/**
	 * Returns the package versionCode, or 0 if the package lookup throws NameNotFoundException.
	 */
	public int getVersion(Context context) {
		int i = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			i = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// This is the same file that PreferenceManager's default shared preferences use, so these
		// keys sit beside the settings values.
		prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// These static paths must be set before the worker starts, because extraction and parsing
		// build their file names from them.
		Helpers.CONTENT_DIR_PATH_BASE = getFilesDir() + "/TAGData/";
		new File(Helpers.CONTENT_DIR_PATH_BASE).mkdirs();
		Helpers.FLAG_CACHE_DIR_PATH = Helpers.CONTENT_DIR_PATH_BASE
				+ "/images/flags48/";
		WeatherPrediction.WEATHER_CACHE_DIR_PATH = Helpers.CONTENT_DIR_PATH_BASE
				+ "/images/weatherCache";
		TextHelpers.DETAILS_MISSING_STRING = getString(R.string.details_missing);

		// The flag is static, so it is reset here in case a previous instance left it set.
		canceled = false;

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Debuggable builds satisfy the check below on every launch, so they always
					// re-extract.
					boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
					File contentFile = new File(Helpers.CONTENT_DIR_PATH_BASE
							+ "content.xml");
					
					if ( !prefs.getBoolean(INIT_UNZIP_DONE, false)
							|| prefs.getInt(LAST_VERSION, 0) < getVersion(SplashActivity.this)
							|| isDebuggable
							|| !contentFile.exists()) {
						try {
							unzipDefaultGuide();
							String flagPath = Helpers.CONTENT_DIR_PATH_BASE
									+ "images/flags48/";
							// Extracting the guide into the base directory deletes that whole
							// directory first, including flags48. Without this second flag
							// extraction, the flag images would be gone.
							unzipResource(R.raw.flags48, flagPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The flags are written even if extraction threw, because the exception is
						// caught above.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(INIT_UNZIP_DONE, true);
						editor.putInt(LAST_VERSION, getVersion(SplashActivity.this));
						editor.apply();
					}

					// A parse failure is only logged. GuideActivity is still started with whatever
					// content Helpers already holds.
					if (contentFile.exists()) {
						XmlPullParser parser = Xml.newPullParser();
						try {
							FileInputStream fr = new FileInputStream(
									Helpers.CONTENT_DIR_PATH_BASE
											+ "content.xml");
							parser.setInput(fr, null);
							GuideContent content = new GuideContent(parser);
							fr.close();
							Helpers.setContent(content);
							requestsCnt = 2;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// A back press during loading skips GuideActivity. The flag is then cleared so the
				// next launch is unaffected.
				if (!canceled) {
					Intent myIntent = new Intent();
					myIntent.setClass(SplashActivity.this, GuideActivity.class);
					if (getIntent() != null
							&& getIntent().hasExtra(POI_ID_EXTRA_NAME))
						myIntent.putExtra(POI_ID_EXTRA_NAME, getIntent()
								.getStringExtra(POI_ID_EXTRA_NAME));
					startActivity(myIntent);
				}
				canceled = false;

				Intent intent = new Intent(SplashActivity.this,
						DataListenerService.class);
				intent.setAction(DataListenerService.INIT_ACTION);
				startService(intent);

				// TimerTask runs on the Timer's own thread, which calls finish.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						finish();
					}
				}, SPLASH_HIDE_DELAY);
			}
		}).start();
	}

	/**
	 * On the first entry, deletes everything under dirpath and creates an images subfolder. Each
	 * entry is then written to dirpath plus the entry name, so an entry in a deeper folder needs
	 * that folder to exist already. For example, the guide zip placed in CONTENT_DIR_PATH_BASE
	 * wipes everything there before writing content.xml.
	 */
	private void unzipResource(int res, String dirpath) throws IOException {
		try {
			(new File(dirpath)).mkdirs();
		} catch (Exception ignored) {
		}
		InputStream inStr = getResources().openRawResource(res);
		ZipInputStream zis = new ZipInputStream(inStr);
		ZipEntry zipentry = zis.getNextEntry();
		if (null != zipentry) {
			Helpers.deleteRecursive(new File(dirpath));
			(new File(dirpath + "images")).mkdirs();
		}
		byte[] buf = new byte[4096];
		String entryName;
		while (zipentry != null) {
			// for each entry to be extracted
			entryName = zipentry.getName();

			File newFile = new File(entryName);
			String directory = newFile.getParent();
			if (null == directory && newFile.isDirectory()) {
				break;
			}
			FileOutputStream fileoutputstream = new FileOutputStream(dirpath
					+ entryName);
			int n;
			// Copies the current entry in chunks of up to 4096 bytes until read returns -1 at the
			// end of the entry.
			while ((n = zis.read(buf, 0, buf.length)) > -1) {
				fileoutputstream.write(buf, 0, n);
			}
			fileoutputstream.close();
			zis.closeEntry();
			zipentry = zis.getNextEntry();
		}
		zis.close();
	}

	/**
	 * Unzips the flags (if missing) and the 'guide' raw resource to
	 * Helpers.CONTENT_DIR_PATH_BASE, then parses content.xml.
	 * 
	 * @throws IOException
	 */

	private void unzipDefaultGuide() throws IOException {
		// This method runs on the worker thread, so the view change is posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.please_wait_longer_text).setVisibility(View.VISIBLE);
			}
		});

		String flagPath = Helpers.CONTENT_DIR_PATH_BASE + "images/flags48/";
		if (!new File(flagPath + "zw.png").exists()) { // File with largest name
			unzipResource(R.raw.flags48, flagPath);
		}
		unzipResource(R.raw.guide, Helpers.CONTENT_DIR_PATH_BASE);

		// The worker thread parses content.xml again after this returns, so Helpers.setContent can
		// be called twice in one launch.
		XmlPullParser parser = Xml.newPullParser();
		try {
			FileInputStream fr = new FileInputStream(
					Helpers.CONTENT_DIR_PATH_BASE + "content.xml");
			parser.setInput(fr, null);
			GuideContent content = new GuideContent(parser);
			fr.close();
			Helpers.setContent(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super so the worker thread sees it when it checks whether to start
		// GuideActivity.
		canceled = true;
		super.onBackPressed();
	}
}
