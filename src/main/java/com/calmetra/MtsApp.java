package com.calmetra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.calmetra.api.Gcm;
import com.calmetra.api.IAuth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base Application that holds app-wide settings in static fields. Until a subclass calls
 * initializeMtsApp, the string getters return "", getPortalId returns 1 and getAuthProvider
 * returns null.
 */
public class MtsApp extends Application {
    // Shared secret key
    public static final String SEC_KEY = "YOUR_SEC_KEY";
    
	// Facebook permissions requested by the app
	public static final String[] FB_PREMISSIONS = { };

	// HTML entities that we need to parse out, in the order they are put
	public static Map<String, String> mHtmlEntities = new LinkedHashMap<String, String>();

	// Initialize the Pattern and Matcher
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

	// Delay in milliseconds for ViewPager to auto switch pages
	public static final int LOOP_VIEW_PAGER_AUTO_SWITCH_DELAY = 5000;

	// Cached app version code, -1 until first read
	private static int mAppVersion = -1;
	
	// Helvetica typeface set by the app, null until set
	private static Typeface mHelvetica = null;
	
	// App properties set through initializeMtsApp
	protected static String mFBAppId = "";
	protected static String mAppName = "";
	protected static String mSiteURL = "";
	protected static String mMediaURL = "";
	protected static long mPortalId = 1;
	protected static IAuth mAuthProvider = null;

	// The method that's suppose to be called by all children Application classes extending this.
	// The app properties are codified and set here by each child app.
	protected void initializeMtsApp(final String FacebookAppId, final String AppName, final String SiteURL,
			final String MediaURL, final long PortalId, final String GcmSenderId, final IAuth AuthProvider) {
		mFBAppId = FacebookAppId;
		mAppName = AppName;
		mSiteURL = SiteURL;
		mMediaURL = MediaURL;
		mPortalId = PortalId;
		Gcm.setSenderId(GcmSenderId);
		mAuthProvider = AuthProvider;
		
		// The entity map is static and shared, and it stays empty until this runs. Calling this
		// again re-puts the same keys, so the map holds eight entries.
		mHtmlEntities.put("&nbsp;", " ");
		mHtmlEntities.put("&#160;", " ");
		mHtmlEntities.put("&lt;", "<");
		mHtmlEntities.put("&#60;", "<");
		mHtmlEntities.put("&gt;", ">");
		mHtmlEntities.put("&#62;", ">");
		mHtmlEntities.put("&amp;", "&");
		mHtmlEntities.put("&#38;", "&");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// URI decodes the string, unescapes \' and \" and replaces the known HTML entities
	public static String decodeAndUnescape(String encoded_string) {
		// The order is URI decode, then quote unescaping, then entities. Entities are replaced in
		// the order they were put, "&amp;" last, so "&amp;lt;" becomes "&lt;".
		String parsed_string = Uri.decode(encoded_string);
		parsed_string = parsed_string.replace("\\'","'");
		parsed_string = parsed_string.replace("\\\"","\"");
		parsed_string = parsed_string.replace("\\\"","\"");

		for (Map.Entry<String, String> entry : mHtmlEntities.entrySet()) {
			parsed_string = parsed_string.replace(entry.getKey(), entry.getValue());
		}

		return parsed_string;
	}

	// Given an int returns the cardinal suffix for the number. Ex. 1st, 2nd,
	// 3rd, 4th; "th" is used for 11 to 13 (and 111-113 etc)
	public static String getCardinal (int number) {
		String suffix;
		// The % 100 check runs first so that 11, 12, 13, 111 and 112 get "th", while 21 gets "st".
		// Java's % keeps the sign, so 0 and every negative number get "th".
		switch(number % 100 ) {
			case 11:
			case 12:
			case 13:
				suffix="th";
				break;
			default:
				switch( number % 10 ) {
					case 1: suffix="st"; break;
					case 2: suffix="nd"; break;
					case 3: suffix="rd"; break;
					default: suffix="th"; break;
				}
		}
		return suffix;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
		// Read once and cached for the process; -1 means not read yet. A missing package is
		// rethrown as a RuntimeException.
		if (mAppVersion == -1) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				mAppVersion = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException("Could not get package name: " + e);
			}
		}
		return mAppVersion;
	}

	public static boolean isValidEmail(final String string) {
		Matcher matcher = EMAIL_PATTERN.matcher(string);
		return matcher.matches();
	}

	// Returns the current auth provider implementing IAuth.
	public static IAuth getAuthProvider() {
		return mAuthProvider;
	}
	
	public static String getFacebookAppId() {
		return mFBAppId;
	}

	public static String getSiteURL() {
		return mSiteURL;
	}

	// Gets the Site URL with http:// at the beginning if https isn't present and
	// adds a / at the end if one isn't present
	public static String getSiteURLFormatted() {
		return MtsApp.formatUrl(mSiteURL);
	}

	// Turns a domain name/url into a proper url with a protocol and a trailing /
	public static String formatUrl(String site_url) {
		StringBuilder site = new StringBuilder();
		if (!site_url.startsWith("http://") && !site_url.startsWith("https://")) {
			site.append("http://");
		}
		site.append(site_url);
		
		if (!site_url.endsWith("/")) {
			site.append("/");
		}
		return site.toString();
	}

	public static String getMediaURLFormatted() {
		return MtsApp.formatUrl(mMediaURL);
	}

	public static String getAppName() {
		return mAppName;
	}

	// Sets the Helvetica Typeface.
	public static void setHelveticaTypeface(Typeface helvetica_typeface) {
		mHelvetica = helvetica_typeface;
	}

	public static Typeface getHelveticaTypeface() {
		return mHelvetica;
	}

	// Gets the Android ID of the device, or falls back to a random id
	// persisted in shared preferences
	public static String getDeviceId(Context context) {
		// ANDROID_ID is preferred. Only when it is null is a random UUID used, stored under
		// "device_id" in the "settings" preferences so later calls return the same id.
		String dev_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// If we didn't get an Android ID, get the stored one, or if it doesn't exist, generate it
		if (dev_id == null) {
			final SharedPreferences settings = context
					.getSharedPreferences("settings", 0);
			if (!(settings.contains("device_id"))
					|| settings.getString("device_id", null) == null) {
				dev_id = generateRandomDeviceId();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("device_id", dev_id);
				// commit() writes synchronously, so the id is persisted before it is returned.
				editor.commit();
			} else {
				// Otherwise, get the device id from preference
				dev_id = settings.getString("device_id", null);
			}
		}
		Log.d("getDeviceId", "device id: " + dev_id);

		return dev_id;
	}
	
	private static String generateRandomDeviceId() {
		return UUID.randomUUID().toString();
	}

	// Unique portal id tied to the app for users
	public static long getPortalId() {
		return mPortalId;
	}

	// Get the pixel wide and high of the device's screen size
	public static Point getDeviceSize(Context c) {
		Point pt = new Point();
		WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// Display.getSize exists from API 13 (Android 3.2). Older devices use getWidth and
		// getHeight.
		if (getAndroidSDKVersion() < Build.VERSION_CODES.HONEYCOMB_MR2) {
			pt = getDeviceSizePre32(d);
		} else {
			d.getSize(pt);
		}

		return pt;
	}

	// Screen size for devices before Android 3.2
	public static Point getDeviceSizePre32(Display d) {
		Point pt = new Point();
		pt.x = d.getWidth();
		pt.y = d.getHeight(); 
		return pt;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}
