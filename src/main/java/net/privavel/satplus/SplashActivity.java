/*
 * Startup screen. It points every AdManager URL at one configured server, then works in the
 * background. It fetches the config, refreshes app icons whose md5 does not match, and reads
 * channels.json from the assets. On the main thread it sets the ad flags only if the config
 * arrived, creates the interstitial object and hands over to MainActivity. A failed server call
 * leaves an empty config but still reaches MainActivity.
 */
package net.privavel.satplus;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdManager;

import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares AdManager (server addresses, config, ad icons, channels), then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first, before anything that may use AdManager's shared context.
        AdManager.init(getApplicationContext());
        String serverUrl = getString(R.string.ads_server_url);
        // Every endpoint shares one base URL. Icons are also fetched from this base plus "icons/".
        AdManager.configUrl = serverUrl;
        AdManager.hitUrl = serverUrl;
        AdManager.adHitUrl = serverUrl;
        AdManager.clickHitUrl = serverUrl;
        AdManager.interstitialUrl = serverUrl;
        AdManager.initAdsUrl = serverUrl;

        // doInBackground runs off the main thread, and onPostExecute runs back on it. Only the
        // latter starts MainActivity.
        new AsyncTask() {
            @Override
            public Object doInBackground(Object[] params) {
                // Without an answer from the server the config stays empty.
                AdManager.config = new JSONObject();
                boolean configLoaded = false;
                try {
                    URLConnection conn = new URL(AdManager.addRandomQuery(AdManager.configUrl)).openConnection();
                    // Gives up after 2 s to connect or 10 s between reads, and the catch below
                    // handles the timeout.
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(10000);
                    AdManager.config = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
                    // Set right after parsing, so a later icon failure still counts as a loaded
                    // config.
                    configLoaded = true;

                    // Download each app icon whose file is missing or does not match its md5.
                    JSONArray adsData = AdManager.config.getJSONArray("ads_data");
                    File directory = new ContextWrapper(AdManager.appContext).getDir("imageDir", Context.MODE_PRIVATE);
                    for (int i = 0; i < adsData.length(); i++) {
                        String iconName = adsData.getJSONObject(i).getString("icon_name").trim();
                        File file = new File(directory, iconName);
                        // A file that is missing or different fails the check and is downloaded
                        // again. Matching files are left alone.
                        if (!AdManager.fileMd5(file.getPath()).equals(adsData.getJSONObject(i).getString("md5").toUpperCase().trim())) {
                            // Any failed download ends the loop, leaving the rest of the icons
                            // unrefreshed.
                            byte[] icon = readAll(new URL(AdManager.configUrl + "icons/" + iconName).openStream());
                            FileOutputStream out = new FileOutputStream(file);
                            out.write(icon);
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The channels are read from the packaged asset, whether or not the server
                    // answered.
                    AdManager.channelsArray = new JSONArray(new String(readAll(getAssets().open("channels.json")), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return configLoaded;
            }

            @Override
            public void onPostExecute(Object configLoaded) {
                // Both flags are set only when a config arrived. With no server, no ad or exit
                // flow is armed from here.
                if ((Boolean) configLoaded) {
                    AdManager.adLoaded = true;
                    AdManager.exitPending = true;
                }
                AdManager.interstitialAd = new InterstitialAd(getApplicationContext());
                // Starting MainActivity before finishing means the splash screen is never left on
                // the back stack.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }.execute();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it. An empty stream gives an
     * empty array.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int numRead;
        while ((numRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, numRead);
        }
        in.close();
        return out.toByteArray();
    }
}
