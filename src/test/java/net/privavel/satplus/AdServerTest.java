/*
 * End-to-end tests against the local ad server that AppTestBase starts before each test. They
 * cover the launch dialogs and the install path to the other-apps screen, and the listed apps and
 * their click hits. They also cover exit dialogs by threshold, a house ad shown in AdActivity
 * until its countdown allows closing, and ad and click hits. Hits are sent from background
 * threads, so they are checked by polling the server log with waitFor.
 */
package net.privavel.satplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ads.AdManager;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app does with the ad server stand-in (stubs/adserver.py with its config.json). */
public class AdServerTest extends AppTestBase {

    @Before
    public void withServer() throws Exception {
        startServer();
    }

    @Test
    public void launchDialog_showsRateThenAppDialogWhoseInstallOpensTheApp() throws Exception {
        // On the first launch counter ends at 1, the rate dialog is shown, and icons have been
        // downloaded.
        MainActivity main = startApp();
        assertFalse(AdManager.adLoaded);
        assertTrue(AdManager.hasDownloadedAds());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ratingBar).isShown());
        assertEquals(1, AdManager.getIntPref("counter", 0));

        // A second launch with adLoaded set shows the app dialog for one of the config's apps and
        // resets counter to 0.
        AdManager.adLoaded = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog app = ShadowAlertDialog.getLatestAlertDialog();
        String name = ((TextView) app.findViewById(R.id.ad_name)).getText().toString();
        assertTrue(AdManager.config.getJSONArray("ads_data").toString().contains("\"" + name + "\""));
        assertEquals(0, AdManager.getIntPref("counter", 1));

        // Install opens the app's market link, closes the dialog and sets showOtherAppsPending.
        // The next onResume then opens OtherAppsActivity.
        app.findViewById(R.id.ad_install_bt).performClick();
        assertFalse(app.isShowing());
        assertEquals("market", nextStarted().getData().getScheme());
        assertTrue(AdManager.showOtherAppsPending);
        main.onResume();
        assertEquals(OtherAppsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void otherApps_listsTheAppsAndATapOpensOneWithAClickHit() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.menu_other_apps).performClick();
        Intent intent = nextStarted();
        assertEquals(OtherAppsActivity.class.getName(), intent.getComponent().getClassName());
        OtherAppsActivity others = Robolectric.buildActivity(OtherAppsActivity.class, intent).setup().get();
        LinearLayout apps = others.findViewById(R.id.apps_list);
        // All three server apps are listed, which shows that SplashActivity's downloads matched
        // their md5 values.
        assertEquals(3, apps.getChildCount());
        assertEquals("هواشناسی", ((TextView) apps.getChildAt(0).findViewById(R.id.ad_name)).getText().toString());

        apps.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.weather", nextStarted().getDataString());
        // The click hit is posted off the main thread, so the test waits until it shows in the
        // server log.
        waitFor(() -> log().contains("\"activity\": \"OtherAppsActivity\", \"action_id\": \"1\""));
        assertTrue(log().contains("send_click_hit"));
    }

    @Test
    public void exitDialogs_multiAppDialogThenRateDialogByThreshold() throws Exception {
        MainActivity main = startApp();
        // The first back press shows the multi-app dialog, with three boxes filled and the fourth
        // hidden, and leaves rate_thr at 2.
        main.onBackPressed();
        AlertDialog multi = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(multi.findViewById(R.id.ad_box3).isShown());
        assertEquals(View.GONE, multi.findViewById(R.id.ad_box4).getVisibility());
        assertEquals(2, AdManager.getIntPref("rate_thr", 1));
        multi.findViewById(R.id.ad_box2).performClick();
        assertFalse(multi.isShowing());
        assertEquals("market://details?id=com.example.quran", nextStarted().getDataString());

        // Re-arms the exit flow and raises rate_thr to 3, so the next back press shows the rate
        // dialog instead.
        AdManager.exitPending = true;
        AdManager.saveInt("rate_thr", 3);
        main.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.findViewById(R.id.exit_bt_layout).isShown());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        assertEquals("از نظر شما متشکریم", ShadowToast.getTextOfLatestToast());
        assertTrue(AdManager.getBoolPref("rated", false));
        assertEquals(View.GONE, main.findViewById(R.id.menu_comment).getVisibility());
        assertEquals(1, AdManager.getIntPref("rate_thr", 0));

        // A third back press reaches a dialog whose exit button finishes MainActivity.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.exit_bt).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void houseAd_loadedByInitAdsTaskShowsInAdActivityUntilClosed() throws Exception {
        startApp();
        // InitAdsTask works in the background, so the test waits until it has created the WebView.
        // The config's ad has id 7.
        new AdManager.InitAdsTask().execute();
        waitFor(() -> AdManager.adWebView != null);
        assertEquals(7, AdManager.currentAd.getInt("myads_id"));
        // The test calls onPageFinished itself to mark readiness.
        shadowOf(AdManager.adWebView).getWebViewClient().onPageFinished(AdManager.adWebView, "");
        assertEquals(1, AdManager.adReady);

        // Started as showInterstitialIfInstalled starts it once the app signature matches.
        Intent intent = new Intent(AdManager.appContext, AdActivity.class)
                .putExtra("back_disable", AdManager.currentAd.getBoolean("back_disable"))
                .putExtra("close_button", AdManager.currentAd.getBoolean("close_button"))
                .putExtra("reverse_timer", AdManager.currentAd.getInt("reverse_timer"));
        // With reverse_timer 3, the close button reads "3", and neither a tap nor back closes the
        // ad while it counts down.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        AdActivity ad = controller.get();
        assertEquals(ad.findViewById(R.id.ad_container), AdManager.adWebView.getParent());
        TextView close = ad.findViewById(R.id.close_bt);
        assertEquals("3", close.getText().toString());
        close.performClick();
        ad.onBackPressed();
        assertFalse(ad.isFinishing());

        // Three seconds of idle main looper run the three ticks, so the next tap finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        close.performClick();
        assertTrue(ad.isFinishing());
        // Destroying the activity must detach the WebView and clear adReady.
        controller.pause().stop().destroy();
        assertNull(AdManager.adWebView.getParent());
        assertEquals(0, AdManager.adReady);
    }

    @Test
    public void hits_adAndClickHitsReachTheServer() throws Exception {
        startApp();
        new AdManager.InitAdsTask().execute();
        waitFor(() -> AdManager.adWebView != null);
        // A link from the ad opens externally and sends an interstitial click hit, with unit 7,
        // activity AdActivity and the URL as action id.
        shadowOf(AdManager.adWebView).getWebViewClient().shouldOverrideUrlLoading(AdManager.adWebView, "market://details?id=com.example.radio");
        assertEquals("market://details?id=com.example.radio", nextStarted().getDataString());
        waitFor(() -> log().contains("\"unit_id\": \"7\", \"activity\": \"AdActivity\", \"action_id\": \"market://details?id=com.example.radio\", \"type\": \"interstitial\""));

        // A house ad that needs an app this device lacks is reported as error 98.
        AdManager.currentAd.put("if_packages_installed", new JSONArray().put("com.example.missing"))
                .put("if_packages_not_installed", new JSONArray());
        // The required package is missing, so showInterstitialIfInstalled does not show the ad and
        // sends an ad hit with error code 98.
        AdManager.showInterstitialIfInstalled("interstitial_search", Robolectric.buildActivity(MainActivity.class).setup().get(), AdManager.currentAd, false);
        waitFor(() -> log().contains("\"code\": 98, \"status\": \"error\", \"type\": \"interstitial\""));
        assertTrue(log().contains("send_ad_hit"));
    }

    /**
     * Returns an empty string while the log can't be read, so waitFor keeps polling instead of
     * failing.
     */
    static String log() {
        try {
            return serverLog();
        } catch (Exception e) {
            return "";
        }
    }
}
