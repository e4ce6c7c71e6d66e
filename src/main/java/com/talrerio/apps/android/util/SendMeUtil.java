/*
 * Static helpers that keep launch flags and an install referrer string in the app's default shared
 * preferences, send Google Analytics events, and read device, network and telephony details. The
 * launch trackers read a boolean flag that defaults to true, clear it, then send an event, so only
 * the first call per key reports a first launch. The referrer helpers split the stored string into
 * a name/value map that the campaign and token getters read. Device lookups swallow errors and
 * return null instead.
 */
package com.talrerio.apps.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendMeUtil implements Constants {

    private static final String TAG = "SendMeUtil";

    private static final String IS_FIRST_LAUNCH = "isFirstLaunch";
    private static final String IS_FIRST_COREG_LAUNCH = "isFirstCoregLaunch";

    /**
     * Clearing the flag before sending means a second call reports "AppLaunch" even if the first
     * event never arrived; the carrier event is sent only on that first launch.
     */
    public static void trackLaunch(Context context, GoogleAnalyticsTracker tracker, String category) {
        boolean isFirstLaunch = readBooleanFromSharedPreferences(context, IS_FIRST_LAUNCH, true);
        if (isFirstLaunch) {
            writeBooleanToSharedPreferences(context, IS_FIRST_LAUNCH, false);
            trackEvent(tracker, "Carrier", "1stLaunchByCarrier", SendMeUtil.getCarrierName(context));
        }
        trackEvent(tracker, category, isFirstLaunch? "1stLaunch" : "AppLaunch", "launched");
    }

    public static void trackCoregLaunch(Context context, GoogleAnalyticsTracker tracker, String category, String lpset) {
        // Each lpset has its own flag, so for lpset "7" the key is "isFirstCoregLaunch7"; a null
        // lpset gives "isFirstCoregLaunchnull" by string concatenation.
        boolean isFirstLaunch = readBooleanFromSharedPreferences(context, getFirstCoregLaunchKey(lpset), true);
        if (isFirstLaunch) {
            writeBooleanToSharedPreferences(context, getFirstCoregLaunchKey(lpset), false);
        }
        trackEvent(tracker, category, isFirstLaunch? "1stCoregDisplay" : "CoRegDisplayed", "CoRegDisplayed");
    }

    private static String getFirstCoregLaunchKey(String lpset) {
        return IS_FIRST_COREG_LAUNCH + lpset;
    }


    /**
     * The event value is always 1 and each event is dispatched at once rather than batched; with a
     * null tracker nothing is sent but the debug line is still logged.
     */
    public static void trackEvent(GoogleAnalyticsTracker tracker, String category, String action, String label) {
        if (tracker != null) {
            tracker.trackEvent(category, action, label, 1);
            tracker.dispatch();
        }
        Log.d(TAG, "Successfully tracked Click event: " + action);
    }

    public static String getReferrerFromSharedPreferences(Context context) {
        // When no referrer has been stored, the ORGANIC_REFERRER constant is returned instead.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(INSTALL_REFERRER, ORGANIC_REFERRER);
    }

    /**
     * Splits the stored referrer on "&" and then "=", so "a=1&b=" gives {a=1, b=""}; a repeated
     * name keeps its last value.
     */
    public static Map<String, String> getParamsFromReferrer(Context context, boolean encode, boolean getDeviceIDs) {
        Map<String, String> paramsReferrer = new HashMap<String, String>();
        String[] referrerPairs = getReferrerFromSharedPreferences(context).split("&");
        for (String pair : referrerPairs){
            String[] nameValue = pair.split("=");
            String name = nameValue[0];
            // A parameter without a value (e.g. "utm_content=") yields an empty value
            String value = nameValue.length > 1 ? nameValue[1] : "";
            try {
                // Encoding applies to names and values alike; if it fails, that pair is left out
                // of the map.
                if (encode) {
                    paramsReferrer.put(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
                } else {
                    paramsReferrer.put(name, value);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Device IDs are added after the referrer pairs, so they replace any referrer parameter
        // with the same key; an ID that is null is not added.
        if (getDeviceIDs == true) {
            String phoneId = getTelephonyDeviceId(context);
            String androidId = getAndroidDeviceId(context);
            if (phoneId != null) {
                paramsReferrer.put(TELEPHONY_DEVICE_ID, phoneId);
            }
            if (androidId != null) {
                paramsReferrer.put(ANDROID_DEVICE_ID, androidId);
            }
        }
        return paramsReferrer;
    }

    public static String getCIDFromReferrer(Context context) {
        // Returns null when the referrer has no campaign parameter.
        return getParamsFromReferrer(context, false, false).get(CAMPAIGN_PARAM);
    }

    public static String getTokenFromReferrer(Context context) {
        return getParamsFromReferrer(context, false, false).get(TOKEN_PARAM);
    }

    public static void writeReferrerToSharedPreferences(Context context, String referrer) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(INSTALL_REFERRER, referrer);
        // commit() writes to storage synchronously before returning.
        editor.commit();
    }

    public static void writeBooleanToSharedPreferences(Context context, String name, Boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static boolean readBooleanFromSharedPreferences(Context context, String name, boolean defValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(name, defValue);
    }

    public static String getTelephonyDeviceId(Context context) {
        String deviceId = null;
        try {
            // A missing service or a refused permission raises an exception here, which makes the
            // method return null.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            //do nothing
        }

        return deviceId;
    }

    public static String getDevicePhoneNumber(Context context) {
        String phoneNumber = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telephonyManager.getLine1Number();
        } catch (Exception e) {
            //do nothing
        }
        return phoneNumber;
    }

    public static String getAndroidDeviceId(Context context) {

        String aid = null;
        try {
            // Any exception from the content resolver leaves the result null.
            aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            //do nothing
        }
        return aid;
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns "it's" into "it&aposs"; the unescape method below reverses exactly this replacement.
     */
    public static String escapeApostropheInDatabase(String string) {
        return string.replace("'", "&apos");
    }

    public static String unescapeApostropheInDatabase(String string) {
        return string.replace("&apos", "'");
    }

    /**
     * Returns the first non-loopback address found while walking interfaces in enumeration order,
     * which may be IPv4 or IPv6; it returns null when none exists or when the interfaces cannot be
     * listed.
     */
    public static  String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // Sends the failure to the crash reporter as well as to logcat.
            BugSenseHandler.log("getLocalIPAddress", ex);
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Reads the default user agent without needing a real WebView; any reflection failure falls
     * back to creating one.
     */
    public static String getUserAgentString(Context context) {
        try {
            // Build a WebSettings instance through its hidden constructor
            Constructor<WebSettings> ctor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            ctor.setAccessible(true);
            try {
                WebSettings settings = ctor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                // Restores the constructor's accessibility whether or not the instance could be
                // built.
                ctor.setAccessible(false);
            }
        } catch (Exception e) {
            BugSenseHandler.log("getUserAgentString", e);
            // Fall back to a real WebView
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    public static String getDeviceModel() {
        // Joins the two build fields with a space, giving a string such as "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getLPSetFromUrl(String url) {
        String lpSet = null;
        // matches() must cover the whole URL, hence the leading and trailing ".*"; the leading
        // part is greedy, so with several such segments the last one wins.
        String pattern = ".*mobileapp\\/(\\d+)\\/.*";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(url);
        if (m.matches()) {
            lpSet = m.group(1);
        }
        return lpSet;
    }
}
