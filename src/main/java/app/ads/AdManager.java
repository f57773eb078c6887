/*
 * Static ad and engagement controller shared by the app's activities. It keeps an encoded
 * preference store, reports device and ad events to remote endpoints, fetches and shows
 * interstitials, and builds the exit, rate and help dialogs. init must run first, because every
 * preference helper and request reads appContext and prefs, and most ad paths also read the static
 * config JSON. Every request has the same shape: a JSON body of device fields is Base64-encoded
 * with its letter case swapped, then POSTed with a salted hash header. Interstitials flow from
 * showInterstitialByThreshold through InterstitialFetchTask to either AdMob or the WebView ad
 * preloaded by InitAdsTask, and each path can fall back once to the other.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.privavel.satplus.AdActivity;
import net.privavel.satplus.Ads;
import net.privavel.satplus.ChannelActivity;
import net.privavel.satplus.FavoriteActivity;
import net.privavel.satplus.MainActivity;
import net.privavel.satplus.OtherAppsActivity;
import net.privavel.satplus.R;
import net.privavel.satplus.SplashActivity;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so state such as config, currentAd, exitDialogType and the pending flags
 * is shared by all activities for the life of the process. The background hit threads read these
 * fields when they run, not when they were started.
 */
public class AdManager {

    /**
     * Context used by every request, preference and package lookup. It is null until init runs, so
     * any helper called before that throws NullPointerException.
     */
    public static Context appContext;
    /**
     * Private preference file in which every value, whatever its logical type, is stored as an
     * encodePayload string. Use only the save and get helpers below, so that encoding and decoding
     * stay paired.
     */
    public static SharedPreferences prefs;

    /**
     * Must be called before any other method. Keeps the given context and opens the private
     * preference file under a fixed name. Calling it again replaces both references.
     */
    public static void init(Context c) {
        appContext = c;
        prefs = appContext.getSharedPreferences("HJGHRTYDFG", Context.MODE_PRIVATE);
    }

    /**
     * Stores the decimal text in encoded form rather than a native int, so only getIntPref can
     * read it back. commit writes synchronously and blocks the calling thread until the file is
     * saved. Example: 7 is stored as the encoded form of the text 7.
     */
    public static void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, AdManager.encodePayload(String.valueOf(value)));
        editor.commit();
    }

    /**
     * The value is encoded before storing. A null value throws NullPointerException inside
     * encodePayload, because only UnsupportedEncodingException is caught there.
     */
    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, AdManager.encodePayload(value));
        editor.commit();
    }

    /**
     * Hashes the first signing certificate with SHA-1 and upper-cases the 40 hex digits. Any
     * failure, such as a missing package or an empty signature array, returns an empty string
     * instead of throwing. The result goes into every request body and is compared with config's
     * sin value to decide whether any interstitial may show.
     */
    public static String getAppSignature() {
        try {
            // GET_SIGNATURES is required here; without that flag the signatures array is not
            // filled, and indexing it throws into the catch.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return sha1Hex(signatures[0].toByteArray()).toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends a random UUID parameter so every request URL differs. The separator depends on
     * whether a query already exists: base becomes base?random=<uuid>, and base?a=1 becomes
     * base?a=1&random=<uuid>. A null input throws NullPointerException.
     */
    public static String addRandomQuery(String input) {
        String output = "";

        if (!input.contains("?")) {
            output = input + "?random=" + UUID.randomUUID().toString();
        } else {
            output = input + "&random=" + UUID.randomUUID().toString();
        }

        return output;
    }

    /**
     * Deletes the key outright, so the next get call returns its default.
     */
    public static void removePref(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Fire-and-forget report of a hitType event. All work runs on a new thread, so the caller
     * never waits for the network. Every exception, whether from JSON, encoding or networking, is
     * printed and dropped, and no result reaches the caller.
     */
    public static void sendHit(final String hitType) {

        Runnable r = new Runnable() {

            public void run() {

                try {
                    String resp = "";

                    // ANDROID_ID
                    String android_id = Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure.ANDROID_ID);

                    // DENSITY
                    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                    Float density = metrics.density;

                    // RESOLUTION
                    String resolution = metrics.heightPixels + "x" + metrics.widthPixels;

                    // These device fields recur in every request body built in this class.
                    // version_code and version_name are fixed values here and are not read from
                    // the package.
                    JSONObject json = new JSONObject();
                    json.put("action", "send_hit");
                    json.put("package_name", appContext.getPackageName());
                    json.put("version_code", 15);
                    json.put("version_name", "1.5");
                    json.put("android_id", android_id);
                    json.put("sign", getAppSignature());
                    json.put("sdk", android.os.Build.VERSION.SDK_INT);
                    json.put("sdk_name", android.os.Build.VERSION.RELEASE);
                    json.put("manufacturer", android.os.Build.MANUFACTURER);
                    json.put("model", android.os.Build.MODEL);
                    json.put("resolution", resolution);
                    json.put("density", density);
                    // Preference values are decoded on this background thread. A corrupted stored
                    // int would throw here and abort the whole hit.
                    json.put("firebase_channel", getIntPref("firebase_channel", 0));
                    json.put("firebase_token", getStringPref("firebase_token", ""));
                    json.put("is_english", false);
                    json.put("referrer", getStringPref("referrer", ""));
                    json.put("installed_packages", getStringPref("installed_packages", ""));
                    json.put("package_id", getIntPref("package_id", 0));
                    // hitId, clickTimer and multiClickCounter are read when the thread runs, not
                    // when sendHit was called. A change made in between is what gets reported.
                    json.put("hit_id", hitId);
                    json.put("hit_type", hitType);
                    json.put("click_timer", clickTimer);
                    json.put("multi_click_counter", multiClickCounter);
                    // JSONObject.put with a null value removes the key. Replacing null with an
                    // empty string keeps ads_uuid present, and the replacement is written back to
                    // the static field as well.
                    adsUuid = adsUuid == null ? "" : adsUuid;
                    json.put("ads_uuid", adsUuid);
                    json.put("ip_info", getStringPref("ip_info", ""));
                    json.put("device_language", getDeviceLanguage());
                    json.put("device_country", getDeviceCountry());

                    // Reads the segment entry from the app's manifest meta-data. Only
                    // NameNotFoundException is handled here, and the hit then goes on without a
                    // segment.
                    try {
                        ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle aBundle = ai.metaData;
                        String segment = aBundle.getString("segment");
                        json.put("segment", segment);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // The random query is added at send time, so every retry or repeat gets a
                    // distinct URL. Caching is also turned off on the connection below.
                    URL url = new URL(addRandomQuery(hitUrl));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // A new salt is placed inside the JSON before encoding, together with the
                    // timestamp, so both travel in the encoded payload. If they were added after
                    // encodePayload, they would be missing from the body while the header still
                    // used the salt.
                    String salt = UUID.randomUUID().toString();
                    json.put("sec", salt);
                    json.put("timestamp", System.currentTimeMillis());
                    String payload = encodePayload(json.toString());
                    // The header is derived from the exact payload string written to the stream
                    // below. Encoding or changing the body after this line would make the two
                    // disagree.
                    conn.setRequestProperty("sec", makeSecHeader(payload, salt));
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    // A connect attempt gives up after 2 seconds and a read after 10. Either
                    // timeout throws into the catch below, and the hit is lost without a retry.
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(10000);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    // The body is read only for HTTP 200, and its lines are joined without
                    // separators. Any other status just closes the connection.
                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            resp+= inputLine;
                        }
                        in.close();
                    }
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A new plain thread is started for every hit, so rapid calls run in parallel and may
        // arrive out of order.
        new Thread(r).start();

    }

    /**
     * Encodes the UTF-8 bytes as Base64 with Android's DEFAULT flags, which wrap long output and
     * end with a newline, and then swaps letter case. Example: the text 7 becomes Nw== plus a
     * newline, then nW== plus a newline. decodePayload reverses both steps.
     */
    public static String encodePayload(String payload) {
        String output = "";

        try {
            output = swapCase(Base64.encodeToString(payload.getBytes("UTF-8"), Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Turns upper case into lower case and lower into upper. Digits, symbols and whitespace pass
     * through unchanged, so applying it twice restores the input. Example: aB3= becomes Ab3=.
     */
    public static String swapCase(String str) {
        StringBuilder sb = new StringBuilder(str.length());

        for(char c : str.toCharArray())
        {
            if(Character.isUpperCase(c)) {
                c = Character.toLowerCase(c);
            } else {
                if (Character.isLowerCase(c)) {
                    c = Character.toUpperCase(c);
                }
            }
            sb.append(c);
        }

        return sb.toString();
    }

    public static int getIntPref(String key, int def) {
        // When the key is absent, the default is encoded and then decoded, so the caller gets def
        // back. A stored value that does not decode to a decimal number, such as one written by
        // saveBoolean, makes parseInt throw NumberFormatException to the caller.
        String result = prefs.getString(key, encodePayload(String.valueOf(def)));
        return Integer.parseInt(decodePayload(result));
    }

    public static boolean getBoolPref(String key, boolean def) {
        // Boolean.parseBoolean yields true only for the text true, in any letter case. Any other
        // decoded text, including an int written by saveInt, reads as false rather than throwing.
        String result = prefs.getString(key, encodePayload(String.valueOf(def)));
        return Boolean.parseBoolean(decodePayload(result));
    }

    public static String getStringPref(String key, String def) {
        // The default is encoded before the lookup happens. A null def therefore throws
        // NullPointerException even when the key exists.
        String result = prefs.getString(key, encodePayload(def));
        return decodePayload(result);
    }

    /**
     * Returns false both for a package that is not installed and for one that is installed but
     * disabled, so callers cannot tell the two cases apart.
     */
    public static boolean isPackageEnabled(String packageName) {
        try {
            ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(packageName, 0);
            return app.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * hitId is sent in every sendHit body. hitUrl, initAdsUrl, interstitialUrl, adHitUrl and
     * clickHitUrl are the POST targets of sendHit, InitAdsTask, InterstitialFetchTask, sendAdHit
     * and sendClickHit. Each request reads its URL when it runs.
     */
    public static String hitId = "";
    public static String hitUrl = "";
    public static String adUnitId= "";
    public static String adHitUrl = "";
    public static String clickHitUrl = "";
    public static String configUrl = "";
    public static String interstitialUrl = "";
    public static String initAdsUrl = "";
    public static String spareText = "";

    /**
     * Reverses encodePayload: swap the case back, Base64-decode, then read the bytes as UTF-8.
     * Example: nW== with its trailing newline returns 7.
     */
    public static String decodePayload(String payload) {
        String output = "";

        String sfcData = swapCase(payload);
        // Base64.decode throws IllegalArgumentException on malformed input. That exception is not
        // caught here, so a corrupted stored value surfaces in the caller.
        byte[] data = Base64.decode(sfcData, Base64.DEFAULT);

        try {
            output = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Stored as the encoded text true or false, and read back with getBoolPref.
     */
    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, AdManager.encodePayload(String.valueOf(value)));
        editor.commit();
    }

    /**
     * Returns lowercase hex with two digits per byte, so a 20-byte digest always gives 40
     * characters. If the SHA1 algorithm is unavailable, the exception is swallowed and the buffer
     * comes back empty.
     */
    public static String sha1Hex(byte[] data) {

        StringBuffer sb = new StringBuffer();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(data);
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // A byte below 0x10 prints as one hex digit and gets a leading zero. Example: 0x0A
                // becomes 0a, not a.
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & digest[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {

        }

        return sb.toString();
    }

    /**
     * Error code attached to the AdMob error hit in showInterstitial when no interstitial is
     * loaded.
     */
    public static int adErrorCode = 0;
    /**
     * JSON text of the extra object from the latest interstitial fetch. It is cleared when each
     * fetch starts and attached to every non-banner ad hit and click hit.
     */
    public static String adExtra = "";

    public static MainActivity mainActivity;
    public static ChannelActivity channelActivity;
    public static FavoriteActivity favoriteActivity;

    public static String unusedText = "";
    public static int adShowCount = 0;

    public static int adCounter = 0;
    public static long lastAdTime = 0;
    public static boolean interstitialShown = false;
    public static boolean adLoaded = false;

    public static JSONArray channelsArray = null;
    public static JSONArray otherAdsArray = null;

    /**
     * When true, the next showExitDialog call recomputes exitDialogType and clears the flag. The
     * exit rate dialog sets it again after a rating.
     */
    public static boolean exitPending = false;
    /**
     * Set after a click on a dialog ad when config's show_other_apps_after_click is true.
     * showOtherAppsIfPending and the other_apps action read and clear it.
     */
    public static boolean showOtherAppsPending = false;

    /**
     * Time in milliseconds of the last exit toast, which defines the 1.5-second double-press
     * window in showExitToast.
     */
    public static long lastExitToastTime = 0;

    /**
     * Selects the back-press response: 0 shows only the toast, 1 the multi-app dialog and 2 the
     * rate dialog. It keeps its previous value across calls in which exitPending is false.
     */
    public static int exitDialogType = 0;

    public static AdActivity adActivity;

    public static String appSignature;

    /**
     * Preloads the in-house interstitial. doInBackground POSTs an init_ads request and returns the
     * unwrapped reply. onPostExecute decodes that reply into currentAd and loads it into a new
     * WebView that is not attached to any layout. An AsyncTask can run only once, so every reload
     * creates a new instance.
     */
    public static class InitAdsTask extends AsyncTask{
        /**
         * Clears the ready flag, the ad and the WebView at construction time, not at execute. From
         * this point on, showInterstitialIfInstalled cannot show the previous ad while the new one
         * loads.
         */
        public InitAdsTask(){
            adReady = 0;
            currentAd = null;
            adWebView = null;
        }

        /**
         * Runs off the main thread. Returns the reply with its wrapping tags removed, or an empty
         * string on any failure, on a non-200 status, or when the body is not wrapped in data
         * tags.
         */
        @Override
        public Object doInBackground(Object[] params) {

            String result = "";

            try {

                String android_id = Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                Float density = metrics.density;
                String resolution = metrics.heightPixels + "x" + metrics.widthPixels;

                JSONObject json = new JSONObject();
                json.put("action", "init_ads");
                json.put("package_name", appContext.getPackageName());
                json.put("version_code", 15);
                json.put("version_name", "1.5");
                json.put("android_id", android_id);
                json.put("sign", getAppSignature());
                json.put("sdk", android.os.Build.VERSION.SDK_INT);
                json.put("sdk_name", android.os.Build.VERSION.RELEASE);
                json.put("manufacturer", android.os.Build.MANUFACTURER);
                json.put("model", android.os.Build.MODEL);
                json.put("resolution", resolution);
                json.put("density", density);
                json.put("firebase_channel", getIntPref("firebase_channel", 0));
                json.put("firebase_token", getStringPref("firebase_token", ""));
                json.put("is_english", false);
                json.put("referrer", getStringPref("referrer", ""));
                json.put("installed_packages", getStringPref("installed_packages", ""));
                json.put("package_id", AdManager.getIntPref("package_id", 0));
                json.put("ip_info", getStringPref("ip_info", ""));
                json.put("device_language", getDeviceLanguage());
                json.put("device_country", getDeviceCountry());
                // unit_id comes from config, so config must be set before execute. If config is
                // null or lacks the key, the outer catch returns an empty result and nothing
                // loads.
                json.put("unit_id", config.getString("interstitial_unit_id"));

                try {
                    ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    String segment = aBundle.getString("segment");
                    json.put("segment", segment);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Same request shape, salt and header as sendHit, but sent to initAdsUrl and run
                // on the task's worker thread.
                URL url = new URL(addRandomQuery(AdManager.initAdsUrl));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String salt = UUID.randomUUID().toString();
                json.put("sec", salt);
                json.put("timestamp", System.currentTimeMillis());
                String payload = encodePayload(json.toString());
                conn.setRequestProperty("sec", makeSecHeader(payload, salt));
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(10000);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(payload);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    // Only a body that starts with <data> and ends with </data> is accepted, and
                    // all lines are joined first. Example: <data>abc</data> yields abc, which
                    // onPostExecute then decodes.
                    if (!response.toString().trim().equals("") && response.toString().startsWith("<data>") && response.toString().endsWith("</data>")) {
                        String data = response.toString();
                        data = data.replace("<data>", "");
                        data = data.replace("</data>", "");

                        result = data;
                    }

                }
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the main thread, which is why the WebView is created here and not in
         * doInBackground. An empty result leaves currentAd null and creates no WebView. If parsing
         * succeeds but a later step throws, currentAd is already set while adWebView may still be
         * null.
         */
        @Override
        public void onPostExecute(Object o) {
            String resp = (String) o;
            super.onPostExecute(resp);

            if (!resp.trim().equals("")) {

                try {

                    currentAd = new JSONObject(decodePayload(resp.trim()));

                    // Only a reply with a non-null myads_id creates a WebView. Otherwise currentAd
                    // is kept, but adReady stays 0, so nothing can be shown.
                    if (!currentAd.isNull("myads_id")) {

                        // Built from appContext, so the view does not hold the activity that
                        // triggered the load. AdWebViewClient receives this task.
                        adWebView = new WebView(appContext);
                        adWebView.clearCache(true);
                        adWebView.setWebViewClient(new AdWebViewClient(this));
                        // Sized to the full display in pixels, so the page lays out as it will
                        // appear when shown.
                        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
                        int height = dm.heightPixels;
                        int width = dm.widthPixels;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                        adWebView.setLayoutParams(params);
                        adWebView.getSettings().setJavaScriptEnabled(true);
                        adWebView.getSettings().setLoadsImagesAutomatically(true);
                        // The cache is cleared above and caching is off here, so every load
                        // fetches fresh content.
                        adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        adWebView.setClickable(true);
                        adWebView.setVerticalScrollBarEnabled(false);
                        adWebView.setHorizontalScrollBarEnabled(false);

                        // For type link, data is an array of URLs; one is picked at random and
                        // given a unique query. Any other type treats data as an HTML string.
                        // Example: a data array of three URLs loads index 0, 1 or 2.
                        if (currentAd.getString("type").equals("link")) {
                            adWebView.loadUrl(addRandomQuery(randomItem(currentAd.getJSONArray("data"))));
                        } else {
                            // loadData with a null encoding treats the HTML as not Base64-encoded,
                            // so characters such as # or % in it are read as URL syntax.
                            adWebView.loadData(currentAd.getString("data"), "text/html", null);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Asks the server which network should serve the next interstitial for targetActivity. The
     * reply picks AdMob or the in-house ad, and its switch flag allows one fallback to the other
     * network. An empty or unreadable reply goes straight to AdMob with no fallback.
     */
    public static class InterstitialFetchTask extends AsyncTask{

        public Activity targetActivity;
        public String placement;

        /**
         * Clears adExtra at construction, so ad and click hits sent while the fetch runs carry an
         * empty extra.
         */
        public InterstitialFetchTask(String placement, Activity activity){
            adExtra = "";
            this.targetActivity = activity;
            this.placement = placement;
        }

        @Override
        public Object doInBackground(Object[] params) {

            String result = "";

            try {

                String android_id = Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                Float density = metrics.density;
                String resolution = metrics.heightPixels + "x" + metrics.widthPixels;

                JSONObject json = new JSONObject();
                json.put("action", "get_interstitial_ads");
                json.put("package_name", appContext.getPackageName());
                json.put("version_code", 15);
                json.put("version_name", "1.5");
                json.put("android_id", android_id);
                json.put("sign", getAppSignature());
                json.put("sdk", android.os.Build.VERSION.SDK_INT);
                json.put("sdk_name", android.os.Build.VERSION.RELEASE);
                json.put("manufacturer", android.os.Build.MANUFACTURER);
                json.put("model", android.os.Build.MODEL);
                json.put("resolution", resolution);
                json.put("density", density);
                json.put("firebase_channel", getIntPref("firebase_channel", 0));
                json.put("firebase_token", getStringPref("firebase_token", ""));
                json.put("is_english", false);
                json.put("referrer", getStringPref("referrer", ""));
                json.put("installed_packages", getStringPref("installed_packages", ""));
                json.put("package_id", AdManager.getIntPref("package_id", 0));
                json.put("ip_info", getStringPref("ip_info", ""));
                json.put("device_language", getDeviceLanguage());
                json.put("device_country", getDeviceCountry());
                json.put("unit_id", config.getString("interstitial_unit_id"));
                // getLocalClassName gives the class name relative to the package, for example a
                // name such as MainActivity. sendAdHit reports the activity in the same form.
                json.put("activity", targetActivity.getLocalClassName());

                try {
                    ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    String segment = aBundle.getString("segment");
                    json.put("segment", segment);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Same request shape as InitAdsTask, but sent to interstitialUrl with action
                // get_interstitial_ads.
                URL url = new URL(addRandomQuery(AdManager.interstitialUrl));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String salt = UUID.randomUUID().toString();
                json.put("sec", salt);
                json.put("timestamp", System.currentTimeMillis());
                String payload = encodePayload(json.toString());
                conn.setRequestProperty("sec", makeSecHeader(payload, salt));
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(10000);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(payload);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    if(!response.toString().trim().equals("") && response.toString().startsWith("<data>") && response.toString().endsWith("</data>")){
                        String data = response.toString();
                        data = data.replace("<data>", "");
                        data = data.replace("</data>", "");

                        result = data;
                    }

                }
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        /**
         * main_ads equal to admob routes to showInterstitial; any other value routes to
         * showInterstitialIfInstalled. Both receive currentAd from the last InitAdsTask. A missing
         * extra, main_ads or switch key throws JSONException, and the catch then falls back to
         * AdMob without switching.
         */
        @Override
        public void onPostExecute(Object o) {
            String resp = (String) o;
            super.onPostExecute(resp);

            if (!resp.trim().equals("")) {
                try {

                    JSONObject obj = new JSONObject(decodePayload(resp.trim()));
                    // adExtra is set before either show call, so the load or error hit those calls
                    // send already carries this reply's extra.
                    adExtra = obj.getJSONObject("extra").toString();
                    if (obj.getString("main_ads").equals("admob")) {
                        showInterstitial(placement, targetActivity, currentAd, obj.getBoolean("switch"));
                    } else {
                        showInterstitialIfInstalled(placement, targetActivity, currentAd, obj.getBoolean("switch"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showInterstitial(placement, targetActivity, null, false);
                }
            } else {
                showInterstitial(placement, targetActivity, null, false);
            }
        }
    }

    /**
     * Code reported in the in-house error hit when no WebView ad is ready.
     */
    public static  int interstitialErrorCode = 0;

    /**
     * Shows the in-house interstitial after two package checks. Every nonblank name in
     * if_packages_installed must be an enabled package, and no nonblank name in
     * if_packages_not_installed may be one. A failed check sends an error hit, falls back to AdMob
     * when aSwitch is set, starts a reload and returns. The checks run only when both arrays are
     * present.
     */
    public static void showInterstitialIfInstalled(String placement, Activity act, JSONObject ad, boolean aSwitch) {

                try {

                    // If ad is null or either array is malformed, the exception is caught below,
                    // the checks are skipped, and the method goes on to the display step.
                    if (ad.isNull("if_packages_installed") == false && ad.isNull("if_packages_not_installed") == false) {
                        JSONArray ifInstalledArray = ad.getJSONArray("if_packages_installed");
                        JSONArray ifNotInstalledArray = ad.getJSONArray("if_packages_not_installed");

                        // Starts true and turns false at the first required package that is
                        // missing or disabled. Example: for [a, "", b] with only a enabled, the
                        // blank entry is skipped and b sets false.
                        boolean installed = true;

                        for (int i = 0; i < ifInstalledArray.length(); i++) {
                            if (ifInstalledArray.getString(i).trim().equals("")) {
                                continue;
                            }

                            if (isPackageEnabled(ifInstalledArray.getString(i)) == false) {
                                installed = false;
                                break;
                            }
                        }

                        // The error hit uses currentAd, not the ad argument. Passing false to
                        // showInterstitial means AdMob cannot hand control back here.
                        if (installed == false) {
                            if (currentAd != null) {
                                try {
                                    AdManager.sendAdHit(String.valueOf(currentAd.getInt("myads_id")), act.getLocalClassName(), 98, "error", "interstitial");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (aSwitch) {
                                showInterstitial(placement, act, null, false);
                            }
                            // A new ad is requested after every rejection, replacing currentAd and
                            // the WebView.
                            new InitAdsTask().execute();
                            return;
                        }

                        // installed is reused here with a new meaning: at least one excluded
                        // package is enabled.
                        installed = false;

                        for (int i = 0; i < ifNotInstalledArray.length(); i++) {
                            if (ifNotInstalledArray.getString(i).trim().equals("")) {
                                continue;
                            }

                            if (isPackageEnabled(ifNotInstalledArray.getString(i)) == true) {
                                installed = true;
                                break;
                            }
                        }

                        if (installed == true) {
                            if (currentAd != null) {
                                try {
                                    AdManager.sendAdHit(String.valueOf(currentAd.getInt("myads_id")), act.getLocalClassName(), 87, "error", "interstitial");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (aSwitch) {
                                showInterstitial(placement, act, null, false);
                            }
                            new InitAdsTask().execute();
                            return;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Nothing shows unless the app's signature matches config's sin. A mismatch
                    // ends the call silently, with no hit.
                    if (getAppSignature().equals(AdManager.config.getString("sin"))) {
                        // adReady is reset to 0 by every InitAdsTask, and only a nonzero value
                        // launches AdActivity.
                        if (adReady != 0) {

                            // Stored in the static field before startActivity, so it is already
                            // set by the time AdActivity starts.
                            currentActivity = act;

                            Intent intent = new Intent(act, AdActivity.class);

                            // Display options come from currentAd. A missing key stops the
                            // remaining puts, but AdActivity still starts with the extras set so
                            // far.
                            try {
                                intent.putExtra("back_disable", currentAd.getBoolean("back_disable"));
                                intent.putExtra("close_button", currentAd.getBoolean("close_button"));
                                intent.putExtra("reverse_timer", currentAd.getInt("reverse_timer"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            act.startActivity(intent);
                            try {

                                // Reported as a load with code 0 as soon as the activity is
                                // started. No reload is triggered here, so currentAd stays as it
                                // was.
                                AdManager.sendAdHit(String.valueOf(currentAd.getInt("myads_id")), act.getLocalClassName(), 0, "load", "interstitial");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {

                            // With no ready ad, a new load starts first. After that the error hit
                            // is sent, and AdMob is tried once if aSwitch allows it.
                            new InitAdsTask().execute();

                            if (currentAd != null) {
                                try {

                                    AdManager.sendAdHit(String.valueOf(currentAd.getInt("myads_id")), act.getLocalClassName(), interstitialErrorCode, "error", "interstitial");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (aSwitch) {
                                showInterstitial(placement, act, null, false);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

    }

    public static int clickTimer;
    public static int multiClickCounter;
    public static String adsUuid;
    public static int adPosition = 0;
    public static JSONObject currentAd = null;

    /**
     * Inclusive at both ends: randomInt(1, 3) calls nextInt(3) and adds 1, giving 1, 2 or 3. A max
     * below min makes nextInt throw IllegalArgumentException. A new Random is created on every
     * call.
     */
    public static int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Returns an empty string for a null or empty array. randomInt(1, length) - 1 gives an index
     * from 0 to length - 1. An element that cannot be read as a string is caught and leaves the
     * result empty.
     */
    public static String randomItem(JSONArray theArray) {

        String result = "";

        if (theArray != null && theArray.length() != 0) {

            try {
                int idx = randomInt(1, theArray.length()) - 1;
                result = theArray.getString(idx);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Remote configuration read throughout this class: the sin gate, the hit switches, is_ir, the
     * thresholds and the ads_data list. It must be assigned before ads, hits or dialogs are used.
     * Several readers catch only JSONException, so a null config throws to their caller.
     */
    public static JSONObject config;
    public static JSONObject extraJson;
    /**
     * AdMob interstitial that showInterstitial shows only when isLoaded reports true.
     */
    public static InterstitialAd interstitialAd;
    public static Ads ads;
    /**
     * Off-screen WebView holding the preloaded in-house ad. Every InitAdsTask clears it and may
     * rebuild it.
     */
    public static WebView adWebView;
    public static int adReady = 0;
    public static Activity currentActivity;

    /**
     * Multiplies by display density and rounds half up by adding 0.5 before truncating. Example: 4
     * dp at density 2.75 gives 11.0 + 0.5 = 11.5, which truncates to 11.
     */
    public static int dpToPx(float dp) {
        Float density = appContext.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Uses the first configured locale on Android N and later, and the older single locale field
     * before that. getISO3Country returns a three-letter code such as USA, or an empty string when
     * the locale has no country.
     */
    public static String getDeviceCountry() {
        Locale loc = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? appContext.getResources().getConfiguration().getLocales().get(0) : appContext.getResources().getConfiguration().locale;
        return loc.getISO3Country();
    }

    /**
     * Same locale choice as getDeviceCountry; returns the language code, for example en.
     */
    public static String getDeviceLanguage() {
        Locale loc = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? appContext.getResources().getConfiguration().getLocales().get(0) : appContext.getResources().getConfiguration().locale;
        return loc.getLanguage();
    }

    /**
     * Reports an ad load or error on a background thread. It returns at once when config turns
     * ad_hit_enable off. If the key is missing, the JSONException is printed and the hit is still
     * sent, but a null config throws here on the calling thread.
     */
    public static void sendAdHit(final String unit_id, final String activity, final int errorCode, final String status, final String type) {

        try {
            if (config.getBoolean("ad_hit_enable") == false) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Runnable r = new Runnable() {

            public void run() {

                try {
                    String resp = "";

                    // ANDROID_ID
                    String android_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // DENSITY
                    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                    Float density = metrics.density;

                    // RESOLUTION
                    String resolution = metrics.heightPixels + "x" + metrics.widthPixels;

                    JSONObject json = new JSONObject();
                    json.put("action", "send_ad_hit");
                    json.put("package_name", appContext.getPackageName());
                    json.put("version_code", 15);
                    json.put("version_name", "1.5");
                    json.put("android_id", android_id);
                    json.put("sign", getAppSignature());
                    json.put("sdk", Build.VERSION.SDK_INT);
                    json.put("sdk_name", Build.VERSION.RELEASE);
                    json.put("manufacturer", Build.MANUFACTURER);
                    json.put("model", Build.MODEL);
                    json.put("resolution", resolution);
                    json.put("density", density);
                    json.put("firebase_channel", getIntPref("firebase_channel", 0));
                    json.put("firebase_token", getStringPref("firebase_token", ""));
                    json.put("is_english", false);
                    json.put("referrer", getStringPref("referrer", ""));
                    json.put("installed_packages", getStringPref("installed_packages", ""));
                    json.put("package_id", AdManager.getIntPref("package_id", 0));
                    json.put("ip_info", AdManager.getStringPref("ip_info", ""));
                    json.put("device_language", getDeviceLanguage());
                    json.put("device_country", getDeviceCountry());
                    json.put("unit_id", unit_id);
                    json.put("activity", activity);
                    json.put("code", errorCode);
                    json.put("status", status);
                    json.put("type", type);

                    // Banner hits always carry an empty extra. Other types carry adExtra from the
                    // most recent interstitial fetch, which can be empty when a fetch is in
                    // progress.
                    if (type.equals("banner")) {
                        json.put("extra", "");
                    } else {
                        json.put("extra", AdManager.adExtra);
                    }

                    try {
                        ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle aBundle = ai.metaData;
                        String segment = aBundle.getString("segment");
                        json.put("segment", segment);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Same salt, header and timeouts as sendHit, but sent to adHitUrl.
                    URL url = new URL(addRandomQuery(adHitUrl));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    String salt = UUID.randomUUID().toString();
                    json.put("sec", salt);
                    json.put("timestamp", System.currentTimeMillis());
                    String payload = encodePayload(json.toString());
                    conn.setRequestProperty("sec", makeSecHeader(payload, salt));
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(10000);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            resp += inputLine;
                        }
                        in.close();
                    }
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(r).start();

    }

    /**
     * Same request shape as sendAdHit, but gated by click_hit_enable and sent to clickHitUrl, with
     * action_id in place of code and status.
     */
    public static void sendClickHit(final String unit_id, final String activity, final String action_id, final String type) {

        try {
            if (config.getBoolean("click_hit_enable") == false) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Runnable r = new Runnable() {

            public void run() {

                try {
                    String resp = "";
                    // ANDROID_ID
                    String android_id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // DENSITY
                    DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
                    Float density = metrics.density;

                    // RESOLUTION
                    String resolution = metrics.heightPixels + "x" + metrics.widthPixels;

                    JSONObject json = new JSONObject();
                    json.put("action", "send_click_hit");
                    json.put("package_name", appContext.getPackageName());
                    json.put("version_code", 15);
                    json.put("version_name", "1.5");
                    json.put("android_id", android_id);
                    json.put("sign", getAppSignature());
                    json.put("sdk", android.os.Build.VERSION.SDK_INT);
                    json.put("sdk_name", android.os.Build.VERSION.RELEASE);
                    json.put("manufacturer", android.os.Build.MANUFACTURER);
                    json.put("model", android.os.Build.MODEL);
                    json.put("resolution", resolution);
                    json.put("density", density);
                    json.put("firebase_channel", getIntPref("firebase_channel", 0));
                    json.put("firebase_token", getStringPref("firebase_token", ""));
                    json.put("is_english", false);
                    json.put("referrer", getStringPref("referrer", ""));
                    json.put("installed_packages", getStringPref("installed_packages", ""));
                    json.put("package_id", AdManager.getIntPref("package_id", 0));
                    json.put("ip_info", AdManager.getStringPref("ip_info", ""));
                    json.put("device_language", getDeviceLanguage());
                    json.put("device_country", getDeviceCountry());
                    json.put("unit_id", unit_id);
                    json.put("activity", activity);
                    json.put("action_id", action_id);
                    json.put("type", type);

                    // Extra follows the same rule as in sendAdHit: empty for banner, the current
                    // adExtra for every other type.
                    if (type.equals("banner")) {
                        json.put("extra", "");
                    } else {
                        json.put("extra", adExtra);
                    }

                    try {
                        ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle aBundle = ai.metaData;
                        String segment = aBundle.getString("segment");
                        json.put("segment", segment);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    URL url = new URL(addRandomQuery(clickHitUrl));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    String salt = UUID.randomUUID().toString();
                    json.put("sec", salt);
                    json.put("timestamp", System.currentTimeMillis());
                    String payload = encodePayload(json.toString());
                    conn.setRequestProperty("sec", makeSecHeader(payload, salt));
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(10000);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            resp += inputLine;
                        }
                        in.close();
                    }
                    conn.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(r).start();

    }

    /**
     * Dispatches a menu action by exact name; an empty or unknown name does nothing. The checks
     * are separate if statements, but the names differ, so at most one branch runs. A failure to
     * start an activity is printed and ignored.
     */
    public static void handleAction(Activity act, String action) {

        if (action.equals("")) {
            return;
        }

        if (action.equals("comment")) {
            AdManager.showRateDialog(act);
        }

        if (action.equals("share")) {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // A missing app_share_text key throws inside the try, so nothing is shared and no
                // chooser appears.
                sendIntent.putExtra(Intent.EXTRA_TEXT, AdManager.config.getString("app_share_text"));
                sendIntent.setType("text/plain");
                act.startActivity(Intent.createChooser(sendIntent, "Share"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (action.equals("contact")) {
            try {
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email
                // addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + "  support@app.example")); // only email apps should handle this
                act.startActivity(Intent.createChooser(intent, "Send email"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (action.equals("telegram")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://t.me/example_channel"));
                act.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any pending request is cleared first. The list then opens only when every configured
        // icon is on disk with a matching hash.
        if (action.equals("other_apps")) {

            showOtherAppsPending = false;

            if (hasDownloadedAds()) {
                Intent intent = new Intent(act, OtherAppsActivity.class);
                act.startActivity(intent);
            }

        }

        if (action.equals("help")) {
            showHelpDialog(act);
        }

    }

    /**
     * AdMob path, gated on the signature matching sin. A loaded interstitial is shown and a load
     * hit sent. Otherwise an error hit carries adErrorCode and, when aSwitch is true, the in-house
     * ad is tried with aSwitch false, so the two methods hand off at most once. Any exception,
     * including a null interstitialAd, is printed and ends the call.
     */
    public static void showInterstitial(final String placement, final Activity act, final JSONObject ad, final boolean aSwitch) {
        try {
            if (getAppSignature().equals(AdManager.config.getString("sin"))) {

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    try {

                        AdManager.sendAdHit(AdManager.config.getString("interstitial_unit_id"), act.getLocalClassName(), 0, "load", "interstitial");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {

                        AdManager.sendAdHit(AdManager.config.getString("interstitial_unit_id"), act.getLocalClassName(), adErrorCode, "error", "interstitial");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (aSwitch) {
                        showInterstitialIfInstalled(placement, act, ad, false);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String emptyText = "";

    /**
     * Two-press exit helper that returns true when it shows the toast. Example: a press at 10000
     * ms shows the toast. A press at 10800 ms sees 10000 + 1500 > 10800 and returns false with no
     * toast. A press at 12000 ms shows the toast again.
     */
    public static boolean showExitToast(Activity act) {

        try {
            // With show_exit_toast off, every press returns false. A missing key is printed and
            // the toast logic runs as if enabled.
            if (config.getBoolean("show_exit_toast") == false) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (lastExitToastTime + 1500 > System.currentTimeMillis()) {
            return false;
        }

        Toast.makeText(act, "برای خروج مجددا بازگشت را بزنید ...", Toast.LENGTH_SHORT).show();
        lastExitToastTime = System.currentTimeMillis();

        return true;
    }

    /**
     * Labels are read by position. The empty strings hold places so that the later labels keep
     * fixed indices.
     */
    public static String[] localizedLabels = new String[]{
            "", "برون مرزی", "سراسری", "استانی", "خبری", "موزیک", "ورزشی", "فیلم", "مذهبی", "کارتون", "سرگرمی", "مد و فشن",
            "بین المللی", "افغانستان", "عربی", "ترکی", "کردی", "هندی", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "",
            "رادیو موزیک", "رادیو خبری", "رادیو ورزشی", "رادیو مذهبی", "رادیو سرگرمی", "رادیو استانی"
    };

    /**
     * Decides what a back press shows and returns whether the press was consumed by a toast or a
     * dialog. With is_ir equal to 1 it returns false at once. The dialog type is recomputed only
     * when exitPending is true; later presses reuse the stored type until the flag is set again.
     */
    public static boolean showExitDialog(final Activity act){

        try {
            if (config.getInt("is_ir") == 1) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

            if (exitPending) {
                exitPending = false;
                // Reset before the config reads, so a JSON error below leaves the type at 0 and
                // falls back to the toast.
                exitDialogType = 0;
                try {

                    if (config.getBoolean("multi_exit_dialog_enable") || config.getBoolean("rate_exit_dialog_enable")) {
                        boolean showRateDialog = false;

                        // The rate prompt is counted only until the user has rated. Example with
                        // threshold 3: rate_thr goes from 1 to 2, then from 2 to 3, and on the
                        // third counted press 3 >= 3 resets it to 1 and selects the rate dialog. A
                        // threshold of 0 turns the counting off.
                        if (config.getBoolean("rate_exit_dialog_enable") == true && AdManager.getBoolPref("rated", false) == false) {

                            if (config.getInt("rate_exit_dialog_threshold") != 0) {

                                if (getIntPref("rate_thr", 1) >= config.getInt("rate_exit_dialog_threshold")) {
                                    saveInt("rate_thr", 1);
                                    showRateDialog = true;
                                } else {
                                    saveInt("rate_thr", getIntPref("rate_thr", 1) + 1);
                                }

                            }

                        }

                // The rate dialog wins over the multi-app dialog when both are enabled and due.
                if (showRateDialog == true) {
                    exitDialogType = 2;
                } else {
                    if (config.getBoolean("multi_exit_dialog_enable")) {
                        exitDialogType = 1;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    if (exitDialogType == 0) {
        return showExitToast(act);
    } else {

        // For type 1, every configured icon must be on disk with its expected hash; otherwise the
        // toast takes the place of the dialog.
        boolean ret = hasDownloadedAds();

        if (exitDialogType == 1) {

            if (!ret) {
                return showExitToast(act);
            }

            final AlertDialog exitDialog = new AlertDialog.Builder(act).create();

            LayoutInflater inflater = act.getLayoutInflater();
            View exitView = inflater.inflate(R.layout.multi_app_dialog_fa, null);
            exitDialog.setView(exitView);
            // show comes before the view lookups because an AlertDialog installs its content view
            // only when first shown. findViewById called earlier would return null.
            exitDialog.show();

            final RelativeLayout adBox1 = exitDialog.getWindow().findViewById(R.id.ad_box1);
            ImageView mAdIcon1 = exitDialog.getWindow().findViewById(R.id.ad_icon1);
            TextView mAdName1 = exitDialog.getWindow().findViewById(R.id.ad_name1);
            TextView mAdDescription1 = exitDialog.getWindow().findViewById(R.id.ad_text1);
            final TextView mAdInstall1 = exitDialog.getWindow().findViewById(R.id.ad_install_bt1);

            final RelativeLayout adBox2 = exitDialog.getWindow().findViewById(R.id.ad_box2);
            ImageView mAdIcon2 = exitDialog.getWindow().findViewById(R.id.ad_icon2);
            TextView mAdName2 = exitDialog.getWindow().findViewById(R.id.ad_name2);
            TextView mAdDescription2 = exitDialog.getWindow().findViewById(R.id.ad_text2);
            final TextView mAdInstall2 = exitDialog.getWindow().findViewById(R.id.ad_install_bt2);

            final RelativeLayout adBox3 = exitDialog.getWindow().findViewById(R.id.ad_box3);
            ImageView mAdIcon3 = exitDialog.getWindow().findViewById(R.id.ad_icon3);
            TextView mAdName3 = exitDialog.getWindow().findViewById(R.id.ad_name3);
            TextView mAdDescription3 = exitDialog.getWindow().findViewById(R.id.ad_text3);
            final TextView mAdInstall3 = exitDialog.getWindow().findViewById(R.id.ad_install_bt3);

            final RelativeLayout adBox4 = exitDialog.getWindow().findViewById(R.id.ad_box4);
            ImageView mAdIcon4 = exitDialog.getWindow().findViewById(R.id.ad_icon4);
            TextView mAdName4 = exitDialog.getWindow().findViewById(R.id.ad_name4);
            TextView mAdDescription4 = exitDialog.getWindow().findViewById(R.id.ad_text4);
            final TextView mAdInstall4 = exitDialog.getWindow().findViewById(R.id.ad_install_bt4);

            final RelativeLayout adBox5 = exitDialog.getWindow().findViewById(R.id.ad_box5);
            ImageView mAdIcon5 = exitDialog.getWindow().findViewById(R.id.ad_icon5);
            TextView mAdName5 = exitDialog.getWindow().findViewById(R.id.ad_name5);
            TextView mAdDescription5 = exitDialog.getWindow().findViewById(R.id.ad_text5);
            final TextView mAdInstall5 = exitDialog.getWindow().findViewById(R.id.ad_install_bt5);

            final TextView exitBt = exitDialog.getWindow().findViewById(R.id.exit_bt);

            // One drawable with a random palette color backs all five install buttons, so they all
            // share that color.
            int pcolor = Color.parseColor(colorPalette[randomInt(0, colorPalette.length - 1)]);
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {pcolor, pcolor});
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(dpToPx(4));
            mAdInstall1.setBackground(shape);
            mAdInstall2.setBackground(shape);
            mAdInstall3.setBackground(shape);
            mAdInstall4.setBackground(shape);
            mAdInstall5.setBackground(shape);

            // A single Animation instance drives all five buttons. When it ends, the listener
            // restarts the same instance on each of them, so the buttons stay in step.
            final Animation shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.shake);
            mAdInstall1.startAnimation(shakeAnimation);
            mAdInstall2.startAnimation(shakeAnimation);
            mAdInstall3.startAnimation(shakeAnimation);
            mAdInstall4.startAnimation(shakeAnimation);
            mAdInstall5.startAnimation(shakeAnimation);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Start again after 900 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdInstall1.startAnimation(animation);
                            mAdInstall2.startAnimation(animation);
                            mAdInstall3.startAnimation(animation);
                            mAdInstall4.startAnimation(animation);
                            mAdInstall5.startAnimation(animation);
                        }
                    }, 900L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Collects ads whose icon file's MD5 matches the configured md5, ignoring letter case
            // and surrounding spaces. Additions stop at multi_exit_dialog_max_row. Only five boxes
            // exist, so matching entries past the fifth get no box.
            JSONArray validAdsArray = new JSONArray();
            try {
                for (int i = 0; i < config.getJSONArray("ads_data").length(); i++) {
                    String iconName = config.getJSONArray("ads_data").getJSONObject(i).getString("icon_name").trim();
                    String md5 = config.getJSONArray("ads_data").getJSONObject(i).getString("md5");

                    // Icons are read from the app-private imageDir directory, the same place
                    // hasDownloadedAds checks.
                    ContextWrapper cw = new ContextWrapper(act);
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath = new File(directory, iconName);

                    String fileMd5 = fileMd5(mypath.getPath()).toUpperCase().trim();
                    if (fileMd5.equals(md5.toUpperCase().trim())) {
                        if (validAdsArray.length() < config.getInt("multi_exit_dialog_max_row")) {
                            validAdsArray.put(config.getJSONArray("ads_data").getJSONObject(i));
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All boxes are hidden first; boxes 1 to n are then filled in array order and shown,
            // and the rest stay hidden.
            if (validAdsArray.length() != 0) {

                adBox1.setVisibility(View.GONE);
                adBox2.setVisibility(View.GONE);
                adBox3.setVisibility(View.GONE);
                adBox4.setVisibility(View.GONE);
                adBox5.setVisibility(View.GONE);

                try {
                    for (int i = 0; i < validAdsArray.length(); i++) {

                        JSONObject obj = validAdsArray.getJSONObject(i);

                        ContextWrapper cw = new ContextWrapper(act);
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File mypath = new File(directory, obj.getString("icon_name"));

                        Bitmap bitmap = BitmapFactory.decodeFile(mypath.getPath());

                        // Each position maps to one fixed box; only the box numbers differ between
                        // these five blocks.
                        if ((i + 1) == 1) {
                            mAdIcon1.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                            mAdName1.setText(obj.getString("app_name"));
                            mAdDescription1.setText(obj.getString("app_text"));
                            adBox1.setTag(obj.getJSONObject("action"));
                            adBox1.setVisibility(View.VISIBLE);

                            // A click opens the ad's target, closes the dialog and sends a click
                            // hit with placement multi_dialog. When buildAdIntent returns null,
                            // the click does nothing.
                            adBox1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject action = (JSONObject) adBox1.getTag();
                                    Intent intent = AdManager.buildAdIntent(action);
                                    if (intent != null) {
                                        act.startActivity(intent);
                                        exitDialog.dismiss();
                                        try {
                                            AdManager.sendClickHit("multi_dialog", act.getLocalClassName(), action.getString("id"), "native");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // The other-apps screen is not opened here. It opens
                                            // on the next showOtherAppsIfPending call.
                                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                                showOtherAppsPending = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }

                        if ((i + 1) == 2) {
                            mAdIcon2.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                            mAdName2.setText(obj.getString("app_name"));
                            mAdDescription2.setText(obj.getString("app_text"));
                            adBox2.setTag(obj.getJSONObject("action"));
                            adBox2.setVisibility(View.VISIBLE);

                            adBox2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject action = (JSONObject) adBox2.getTag();
                                    Intent intent = AdManager.buildAdIntent(action);
                                    if (intent != null) {
                                        act.startActivity(intent);
                                        exitDialog.dismiss();
                                        try {
                                            AdManager.sendClickHit("multi_dialog", act.getLocalClassName(), action.getString("id"), "native");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                                showOtherAppsPending = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }

                        if ((i + 1) == 3) {
                            mAdIcon3.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                            mAdName3.setText(obj.getString("app_name"));
                            mAdDescription3.setText(obj.getString("app_text"));
                            adBox3.setTag(obj.getJSONObject("action"));
                            adBox3.setVisibility(View.VISIBLE);
                            adBox3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject action = (JSONObject) adBox3.getTag();
                                    Intent intent = AdManager.buildAdIntent(action);
                                    if (intent != null) {
                                        act.startActivity(intent);
                                        exitDialog.dismiss();
                                        try {
                                            AdManager.sendClickHit("multi_dialog", act.getLocalClassName(), action.getString("id"), "native");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                                showOtherAppsPending = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                        if ((i + 1) == 4) {
                            mAdIcon4.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                            mAdName4.setText(obj.getString("app_name"));
                            mAdDescription4.setText(obj.getString("app_text"));
                            adBox4.setTag(obj.getJSONObject("action"));
                            adBox4.setVisibility(View.VISIBLE);
                            adBox4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject action = (JSONObject) adBox4.getTag();
                                    Intent intent = AdManager.buildAdIntent(action);
                                    if (intent != null) {
                                        act.startActivity(intent);
                                        exitDialog.dismiss();
                                        try {
                                            AdManager.sendClickHit("multi_dialog", act.getLocalClassName(), action.getString("id"), "native");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                                showOtherAppsPending = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                        if ((i + 1) == 5) {
                            mAdIcon5.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                            mAdName5.setText(obj.getString("app_name"));
                            mAdDescription5.setText(obj.getString("app_text"));
                            adBox5.setTag(obj.getJSONObject("action"));
                            adBox5.setVisibility(View.VISIBLE);
                            adBox5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JSONObject action = (JSONObject) adBox5.getTag();
                                    Intent intent = AdManager.buildAdIntent(action);
                                    if (intent != null) {
                                        act.startActivity(intent);
                                        exitDialog.dismiss();
                                        try {
                                            AdManager.sendClickHit("multi_dialog", act.getLocalClassName(), action.getString("id"), "native");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                                showOtherAppsPending = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                    }

                    // Exit ends only the activity passed in, through finish.
                    exitBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            act.finish();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else if (exitDialogType == 2) {
            // Rate dialog with an optional ad box. Unlike showRateDialog, it keeps the exit
            // button, and after a rating it sets exitPending so the next press recomputes the
            // dialog type.
            final AlertDialog exitDialog = new AlertDialog.Builder(act).create();

            LayoutInflater inflater = act.getLayoutInflater();
            View exitView = inflater.inflate(R.layout.exit_rate_dialog_fa, null);
            exitDialog.setView(exitView);
            exitDialog.show();

            RatingBar ratingBar = exitDialog.getWindow().findViewById(R.id.ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    exitDialog.dismiss();

                    // Four stars or more opens the app's store page, with the intent limited to
                    // the Play Store package; if that app is missing, the start throws and is
                    // caught. Lower ratings get only a toast. In both cases rated is saved, so
                    // this dialog is never chosen again.
                    if (v >= 4) {

                        AdManager.showLongToast(act, "لطفا نظر خود را در گوگل پلی ثبت کنید");
                        try {
                            String url = "https://play.google.com/store/apps/details?id=" + act.getPackageName();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            i.setPackage("com.android.vending");
                            act.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        AdManager.showLongToast(act, "از نظر شما متشکریم");
                    }

                    exitPending = true;
                    AdManager.saveBoolean("rated", true);
                    try {
                        if (AdManager.config.getBoolean("hide_rate_button_after_rating") == true) {
                            // menu_comment is looked up in the host activity, not in the dialog.
                            // If the activity lacks that view, the resulting exception is caught
                            // here.
                            act.findViewById(R.id.menu_comment).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final RelativeLayout adBox = exitDialog.getWindow().findViewById(R.id.ad_box);
            ImageView mAdIcon = exitDialog.getWindow().findViewById(R.id.ad_icon);
            TextView mAdName = exitDialog.getWindow().findViewById(R.id.ad_name);
            TextView mAdDescription = exitDialog.getWindow().findViewById(R.id.ad_text);
            final TextView mAdInstall = exitDialog.getWindow().findViewById(R.id.ad_install_bt);
            final TextView exitBt = exitDialog.getWindow().findViewById(R.id.exit_bt);

            int pcolor = Color.parseColor(colorPalette[randomInt(0, colorPalette.length - 1)]);
            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {pcolor, pcolor});
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(dpToPx(4));
            mAdInstall.setBackground(shape);

            final Animation shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.shake);
            mAdInstall.startAnimation(shakeAnimation);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Start again after 900 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdInstall.startAnimation(animation);
                        }
                    }, 900L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // With rate_exit_dialog_top_ad_enable on, every ad with a matching icon hash is a
            // candidate, no row limit applies, and one candidate is picked at random.
            JSONArray validAdsArray = new JSONArray();
            try {
                if (config.getBoolean("rate_exit_dialog_top_ad_enable") == true) {
                    for (int i = 0; i < config.getJSONArray("ads_data").length(); i++) {
                        String iconName = config.getJSONArray("ads_data").getJSONObject(i).getString("icon_name").trim();
                        String md5 = config.getJSONArray("ads_data").getJSONObject(i).getString("md5");

                        ContextWrapper cw = new ContextWrapper(act);
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File mypath = new File(directory, iconName);

                        String fileMd5 = fileMd5(mypath.getPath()).toUpperCase().trim();
                        if (fileMd5.equals(md5.toUpperCase().trim())) {
                            validAdsArray.put(config.getJSONArray("ads_data").getJSONObject(i));
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The box is hidden when there is no candidate or when the chosen ad's fields cannot
            // be read.
            if (validAdsArray.length() != 0) {
                int idx = randomInt(1, validAdsArray.length()) - 1;
                try {
                    JSONObject obj = validAdsArray.getJSONObject(idx);

                    ContextWrapper cw = new ContextWrapper(act);
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath = new File(directory, obj.getString("icon_name"));
                    Bitmap bitmap = BitmapFactory.decodeFile(mypath.getPath());

                    mAdIcon.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                    mAdName.setText(obj.getString("app_name"));
                    mAdDescription.setText(obj.getString("app_text"));
                    adBox.setTag(obj.getJSONObject("action"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    adBox.setVisibility(View.GONE);
                }
            } else {
                adBox.setVisibility(View.GONE);
            }

            // Same click handling as the multi-app boxes, but reported with placement exit_dialog.
            adBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject action = (JSONObject) adBox.getTag();
                    Intent intent = AdManager.buildAdIntent(action);
                    if (intent != null) {
                        act.startActivity(intent);
                        exitDialog.dismiss();
                        try {
                            AdManager.sendClickHit("exit_dialog", act.getLocalClassName(), action.getString("id"), "native");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                                showOtherAppsPending = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            exitBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.finish();
                }
            });

        }

    }

    // Reached for both dialog types: once a dialog has been built, the press counts as handled.
    return true;

}

    /**
     * Acts on the pending flag set by a click on a dialog ad and opens OtherAppsActivity only when
     * all configured icons are present and match. When is_ir equals 1, it returns before clearing
     * the flag.
     */
    public static void showOtherAppsIfPending(Activity act) {

        try {
            if (config.getInt("is_ir") == 1) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showOtherAppsPending) {
            showOtherAppsPending = false;

            if (hasDownloadedAds()) {
                Intent intent = new Intent(act, OtherAppsActivity.class);
                act.startActivity(intent);
            }

        }

    }

    /**
     * True only when ads_data is non-empty and every entry's icon in the private imageDir hashes
     * to its md5 value, compared in upper case with spaces trimmed. One missing or altered file
     * makes it false, and so does an empty list.
     */
    public static boolean hasDownloadedAds() {
        boolean ret = true;
        try {
            if (config.getJSONArray("ads_data").length() != 0) {
                for (int i = 0; i < config.getJSONArray("ads_data").length(); i++) {
                    String iconName = config.getJSONArray("ads_data").getJSONObject(i).getString("icon_name").trim();
                    String md5 = config.getJSONArray("ads_data").getJSONObject(i).getString("md5");

                    ContextWrapper cw = new ContextWrapper(appContext);
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath = new File(directory, iconName);

                    String fileMd5 = fileMd5(mypath.getPath()).toUpperCase().trim();
                    if (!(fileMd5.equals(md5.toUpperCase().trim()))) {
                        ret = false;
                    }

                }
            } else {
                ret = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * ARGB strings for Color.parseColor. The dialogs pick randomInt(0, length - 1), that is 0 to
     * 14, so every entry can be chosen.
     */
    public static String[] colorPalette = new String[] {"#FFF44336", "#FFE91E63", "#FF9C27B0", "#FF673AB7", "#FF3F51B5", "#FF2196F3", "#FF03A9F4", "#FF00BCD4", "#FF009688", "#FF4CAF50", "#FF8BC34A", "#FFFFC107", "#FFFF9800", "#FF795548", "#FF607D8B"};

    /**
     * A blank link relaunches SplashActivity in a new task. Otherwise a VIEW intent for the link
     * is built and pinned to package when package is nonblank and either check_package_installed
     * is false or the package is enabled. When the requested check fails, the intent stays
     * unpinned, so any handler may open the link. Returns null only when link cannot be read.
     */
    public static Intent buildAdIntent(JSONObject action) {
        Intent intent = null;

        try {
            if (action.getString("link").trim().equals("")) {
                intent = new Intent(appContext, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(action.getString("link")));
                if (!action.getString("package").trim().equals("")) {
                    if (action.getBoolean("check_package_installed")) {
                        if (isPackageEnabled(action.getString("package"))) {
                            intent.setPackage(action.getString("package"));
                        }
                    } else {
                        intent.setPackage(action.getString("package"));
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Places the salt and the encoded payload between fixed text fragments and returns the SHA-1
     * of the result as lowercase hex. getBytes uses the platform default charset. Changing the
     * fragments, their order or a single payload character gives a different header.
     */
    public static String makeSecHeader(String encryptedData, String salt){
        String preString = "*&$#%&*#" + salt + "&^%HG#" + encryptedData + "(&&FHG#";
        return sha1Hex(preString.getBytes());
    }

    /**
     * Menu version of the rate dialog. It has the same layout and rating handling as the exit
     * variant, but the exit row is hidden and exitPending is never changed. The top ad appears
     * only when rate_dialog_top_ad_enable is on and at least one ad icon matches its hash.
     */
    public static void showRateDialog(final Activity act) {

        final AlertDialog exitDialog = new AlertDialog.Builder(act).create();

        LayoutInflater inflater = act.getLayoutInflater();
        View exitView = inflater.inflate(R.layout.exit_rate_dialog_fa, null);
        exitDialog.setView(exitView);
        exitDialog.show();

        RatingBar ratingBar = exitDialog.getWindow().findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                exitDialog.dismiss();

                if (v >= 4) {

                    AdManager.showLongToast(act, "لطفا نظر خود را در گوگل پلی ثبت کنید");

                    try {
                        String url = "https://play.google.com/store/apps/details?id=" + act.getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.setPackage("com.android.vending");
                        act.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    AdManager.showLongToast(act, "از نظر شما متشکریم");
                }

                AdManager.saveBoolean("rated", true);
                try {
                    if (AdManager.config.getBoolean("hide_rate_button_after_rating") == true) {
                        act.findViewById(R.id.menu_comment).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final RelativeLayout adBox = exitDialog.getWindow().findViewById(R.id.ad_box);
        ImageView mAdIcon = exitDialog.getWindow().findViewById(R.id.ad_icon);
        TextView mAdName = exitDialog.getWindow().findViewById(R.id.ad_name);
        TextView mAdDescription = exitDialog.getWindow().findViewById(R.id.ad_text);
        final TextView mAdInstall = exitDialog.getWindow().findViewById(R.id.ad_install_bt);

        // This dialog is opened by handleAction's comment action, not by a back press, so the exit
        // row is hidden.
        final LinearLayout exitButtonLayout = exitDialog.getWindow().findViewById(R.id.exit_bt_layout);
        exitButtonLayout.setVisibility(View.GONE);

        int pcolor = Color.parseColor(colorPalette[randomInt(0, colorPalette.length - 1)]);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {pcolor, pcolor});
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(dpToPx(4));
        mAdInstall.setBackground(shape);

        final Animation shakeAnimation = AnimationUtils.loadAnimation(act, R.anim.shake);
        mAdInstall.startAnimation(shakeAnimation);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Start again after 900 ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdInstall.startAnimation(animation);
                    }
                }, 900L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        JSONArray validAdsArray = new JSONArray();
        try {
            // A missing rate_dialog_top_ad_enable key throws here; the catch leaves the list
            // empty, and the ad box is hidden below.
            if (config.getBoolean("rate_dialog_top_ad_enable") == true) {
                for (int i = 0; i < config.getJSONArray("ads_data").length(); i++) {
                    String iconName = config.getJSONArray("ads_data").getJSONObject(i).getString("icon_name").trim();
                    String md5 = config.getJSONArray("ads_data").getJSONObject(i).getString("md5");

                    ContextWrapper cw = new ContextWrapper(act);
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath = new File(directory, iconName);

                    String fileMd5 = fileMd5(mypath.getPath()).toUpperCase().trim();
                    if (fileMd5.equals(md5.toUpperCase().trim())) {
                        validAdsArray.put(config.getJSONArray("ads_data").getJSONObject(i));
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (validAdsArray.length() != 0) {
            int idx = randomInt(1, validAdsArray.length()) - 1;
            try {
                JSONObject obj = validAdsArray.getJSONObject(idx);

                ContextWrapper cw = new ContextWrapper(act);
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, obj.getString("icon_name"));
                Bitmap bitmap = BitmapFactory.decodeFile(mypath.getPath());

                mAdIcon.setImageDrawable(new BitmapDrawable(act.getResources(), bitmap));
                mAdName.setText(obj.getString("app_name"));
                mAdDescription.setText(obj.getString("app_text"));
                adBox.setTag(obj.getJSONObject("action"));
            } catch (JSONException e) {
                e.printStackTrace();
                adBox.setVisibility(View.GONE);
            }
        } else {
            adBox.setVisibility(View.GONE);
        }

        // Reports placement exit_dialog, the same label the exit rate dialog uses.
        adBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject action = (JSONObject) adBox.getTag();
                Intent intent = AdManager.buildAdIntent(action);
                if (intent != null) {
                    act.startActivity(intent);
                    exitDialog.dismiss();
                    try {
                        AdManager.sendClickHit("exit_dialog", act.getLocalClassName(), action.getString("id"), "native");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                            showOtherAppsPending = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Inflates the help layout and relabels button1 as its close button. show again comes before
     * the lookup, so the window content already exists.
     */
    public static void showHelpDialog(final Activity act) {

        final AlertDialog helpDialog = new AlertDialog.Builder(act).create();

        LayoutInflater inflater = act.getLayoutInflater();
        View helpView = inflater.inflate(R.layout.help_dialog, null);
        helpDialog.setView(helpView);
        helpDialog.show();

        Button b1 = helpDialog.getWindow().findViewById(R.id.button1);
        b1.setText("بستن");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpDialog.dismiss();
            }
        });

    }

    public static void showShortToast(Activity act, String text) {
        Toast.makeText(act, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Toast helper used by both rating handlers.
     */
    public static void showLongToast(Activity act, String text) {
        Toast.makeText(act, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset. The result is lowercase, with
     * each byte padded to two digits, so it is always 32 characters long. An empty string comes
     * back only when MD5 is unavailable.
     */
    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] md5Bytes = digest.digest();

            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < md5Bytes.length; i++) {
                String part = Integer.toHexString(md5Bytes[i] & 0xff);
                while (part.length() < 2) {
                    part = "0" + part;
                }
                hex.append(part);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 uppercase hex digits. A
     * missing or unreadable file is caught as a Throwable and returns an empty string, so a
     * comparison against a stored 32-digit hash reports a mismatch.
     */
    public static String fileMd5(String filename) {

        String ret = "";

        try {
            InputStream is = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of file, which ends the loop. A read of zero bytes simply
            // loops again.
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            is.close();
            byte [] md5Bytes = digest.digest();

            for (int i=0; i < md5Bytes.length; i++)
            {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
                // pad each byte. Example: 0x0A becomes 10a and then 0a.
                ret += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        ret = ret.toUpperCase();

        return ret;
    }

    /**
     * Counts the calls for placements that config enables and shows an interstitial every
     * interstitial_threshold calls. Example with threshold 3: thr goes from 1 to 2, then from 2 to
     * 3, and on the next call 3 >= 3 shows the ad and resets thr to 1. One thr counter is shared
     * by all placements.
     */
    public static void showInterstitialByThreshold(String placement, Activity act){
        try {

            if (getAppSignature().equals(config.getString("sin")) == false) {
                return;
            }

            // An admob_app_id of a single dash turns interstitials off.
            if (config.getString("admob_app_id").equals("-")) {
                return;
            }

            // A threshold of 0 turns this path off, and the counter is left untouched.
            if (config.getInt("interstitial_threshold") != 0) {

                // placement names a boolean key in config. A missing key throws JSONException,
                // which is caught below, and no ad is shown.
                if (config.getBoolean(placement)) {

                    if (getIntPref("thr", 1) >= config.getInt("interstitial_threshold")) {

                        // Mode 1 lets the server choose the network, and mode 2 goes straight to
                        // AdMob. Any other mode shows nothing, yet the counter is still reset
                        // below.
                        if (config.getInt("interstitial_enable") == 1) {
                            new InterstitialFetchTask("key", act).execute();
                        } else if(config.getInt("interstitial_enable") == 2) {
                            showInterstitial(placement, act, null, false);
                        }

                        // The reset comes right after the show request, before any asynchronous
                        // fetch finishes, so a failed fetch still starts a new count.
                        saveInt("thr", 1);
                    } else {
                        saveInt("thr", getIntPref("thr", 1) + 1);
                    }

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
