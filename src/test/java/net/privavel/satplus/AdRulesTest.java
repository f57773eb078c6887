/*
 * Tests the ad rules against configs written in place, with the local server stopped. The launch
 * dialog must follow dialog_threshold and stop once the user has rated. Apps whose icon fails its
 * md5 must hide the other-apps entry and fall back to the exit toast. buildAdIntent must choose
 * between the app itself, a link, and a link bound to a package.
 */
package net.privavel.satplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import app.ads.AdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules and branches of the ad layer, with config set here and no ad server. */
public class AdRulesTest extends AppTestBase {

    /**
     * The icon file never exists, so this app always fails the md5 check. With its action as
     * given, buildAdIntent opens the app's own SplashActivity.
     */
    static final String APP_WITHOUT_ICON = "{\"app_name\": \"a\", \"app_text\": \"b\", \"icon_name\": \"missing.png\","
            + " \"md5\": \"01fe5d57862fb318db505b83ad51b108\", \"action\": {\"id\": \"1\", \"link\": \"\", \"package\": \"\","
            + " \"check_package_installed\": false}}";

    @Before
    public void withoutServer() throws Exception {
        // With the server stopped, the config fetch fails. Each test then sets AdManager.config
        // itself.
        stopServer();
        startApp();
        // Clears dialogs shown during startApp, so counts start from the launches in each test.
        ShadowDialog.reset();
    }

    /**
     * Launches MainActivity with adLoaded set and returns the total number of dialogs shown so
     * far, not just those from this launch.
     */
    static int dialogsAfterLaunch() {
        AdManager.adLoaded = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void launchDialog_showsOnEveryThresholdthPassAndNeverAfterRating() throws Exception {
        // With threshold 2, the first launch shows nothing and the second shows the rate dialog,
        // leaving counter at 1. Once "rated" is stored, later launches add no dialog and counter
        // stays 1.
        AdManager.config = new JSONObject("{\"rate_dialog_enable\": true, \"app_dialog_enable\": false, \"dialog_threshold\": 2,"
                + " \"rate_dialog_top_ad_enable\": false}");
        assertEquals(0, dialogsAfterLaunch());
        assertEquals(1, dialogsAfterLaunch());
        assertEquals(1, AdManager.getIntPref("counter", 0));
        AdManager.saveBoolean("rated", true);
        assertEquals(1, dialogsAfterLaunch());
        assertEquals(1, dialogsAfterLaunch());
        assertEquals(1, AdManager.getIntPref("counter", 0));
    }

    @Test
    public void appsWithoutAValidIcon_hideOtherAppsAndLeaveTheExitToast() throws Exception {
        // The only app fails its icon check, so the other-apps entry is hidden. The multi-app exit
        // dialog has nothing to show, and back gives the toast instead of a dialog.
        AdManager.config = new JSONObject("{\"show_other_apps_button\": true, \"multi_exit_dialog_enable\": true,"
                + " \"rate_exit_dialog_enable\": false, \"show_exit_toast\": true, \"ads_data\": [" + APP_WITHOUT_ICON + "]}");
        AdManager.exitPending = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.menu_other_apps).getVisibility());
        main.onBackPressed();
        // Exit dialog type 1 is recorded even though no alert dialog was shown.
        assertEquals(1, AdManager.exitDialogType);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("برای خروج مجددا بازگشت را بزنید ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildAdIntent_opensTheAppItselfALinkOrALinkInItsPackage() throws Exception {
        JSONObject action = new JSONObject(APP_WITHOUT_ICON).getJSONObject("action");
        assertEquals(SplashActivity.class.getName(), AdManager.buildAdIntent(action).getComponent().getClassName());

        // With a link and a package set, the intent views the link inside that package.
        action.put("link", "market://details?id=com.example.radio").put("package", "com.android.vending");
        Intent intent = AdManager.buildAdIntent(action);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());

        // When the installed-package check is on, the package is dropped from the intent.
        // Robolectric has that package not installed.
        action.put("check_package_installed", true);
        assertNull(AdManager.buildAdIntent(action).getPackage());
    }
}
