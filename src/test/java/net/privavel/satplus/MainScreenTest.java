/*
 * Robolectric tests of the main screen, the category lists, search, favourites and the drawer,
 * with the ad server stopped before every test. The helpers turn an adapter's JSON items into
 * channel names, so tests compare plain name lists. All tests share the static AdManager state,
 * meaning its config and prefs. Tests that change the config call startApp first and only then
 * build a new MainActivity, because the screen reads the config when it is created. nextStarted,
 * from the base class, is treated as the next Intent the app started, or null when none was
 * started.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import app.ads.AdManager;
import app.ads.JsonObjectListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app does without the ad server. */
public class MainScreenTest extends AppTestBase {

    /**
     * Ids 1–17 and 101–106 each need an "ic"+id view on the main screen. If one is missing,
     * getIdentifier gives 0, findViewById gives null, and the test fails with a
     * NullPointerException rather than an assertion.
     */
    static final int[] CATEGORY_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 101, 102, 103, 104, 105, 106};

    @Before
    public void withoutServer() throws Exception {
        // With the server down, startApp leaves AdManager as the app builds it offline, such as
        // the empty config checked in the first test.
        stopServer();
    }

    static List<String> names(List<JSONObject> channels) {
        List<String> names = new ArrayList<>();
        // optString turns a channel with no "name" into "" instead of throwing, so such an entry
        // still counts in the list sizes.
        for (JSONObject channel : channels) names.add(channel.optString("name"));
        return names;
    }

    static List<String> listed(ChannelActivity activity) {
        // Reads the adapter's backing items rather than rendered rows, so off-screen channels
        // count too.
        return names(((JsonObjectListAdapter) activity.channelList.getAdapter()).items);
    }

    static ChannelActivity openCategory(int id) {
        // The "id" extra is the same key the category icons put, as the next test checks.
        return Robolectric.buildActivity(ChannelActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    @Test
    public void start_showsEveryCategoryWithChannelsAndAnEmptyConfig() throws Exception {
        MainActivity main = startApp();
        assertEquals(0, AdManager.config.length());
        assertFalse(AdManager.adLoaded);
        assertFalse(AdManager.exitPending);
        for (int id : CATEGORY_IDS) {
            assertTrue(main.findViewById(main.getResources().getIdentifier("ic" + id, "id", main.getPackageName())).isShown());
            assertFalse(listed(openCategory(id)).isEmpty());
        }
    }

    @Test
    public void categoryIcon_opensItsChannelsUnderTheLabelItShows() throws Exception {
        MainActivity main = startApp();
        for (int id : CATEGORY_IDS) {
            View icon = main.findViewById(main.getResources().getIdentifier("ic" + id, "id", main.getPackageName()));
            icon.performClick();
            Intent intent = nextStarted();
            assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(id, intent.getIntExtra("id", 0));
            String label = ((TextView) ((ViewGroup) icon.getParent()).getChildAt(1)).getText().toString();
            // The label is the icon's sibling at index 1. localizedLabels is indexed by category
            // id, not by position, so it must reach index 106.
            assertEquals(label, AdManager.localizedLabels[id]);
        }
        ChannelActivity radio = openCategory(101);
        assertEquals("رادیو موزیک", ((TextView) radio.findViewById(R.id.title)).getText().toString());
        // Category 101 must keep this title and these two channels, in this order.
        assertEquals(Arrays.asList("Radio Javan", "Radio Avang"), listed(radio));
    }

    @Test
    public void search_listsAllFiltersByPersianDigitsAndBackLeavesIt() throws Exception {
        MainActivity main = startApp();
        // Expanding the SearchView through its search button is what turns on the app's search
        // mode.
        main.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertTrue(main.searchActive);
        assertEquals(View.VISIBLE, main.searchRecyclerView.getVisibility());
        assertEquals(View.GONE, main.scrollView.getVisibility());
        // Before anything is typed, search lists every entry of channelsArray.
        assertEquals(AdManager.channelsArray.length(), main.channelAdapter.items.size());

        // The query is the Persian digit two, yet the matches have an ASCII "2", so query digits
        // are mapped before names are compared. Passing false only sets the text and does not
        // submit, so filtering runs on each text change.
        main.searchView.setQuery("۲", false);
        assertEquals(Arrays.asList("IRIB 2", "France 24", "MBC 2", "Kurdistan 24"), names(main.channelAdapter.items));

        // While searching, the first back leaves search mode and does not finish the activity.
        main.onBackPressed();
        assertFalse(main.searchActive);
        assertEquals(View.VISIBLE, main.scrollView.getVisibility());
        assertEquals(View.GONE, main.searchRecyclerView.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void search_matchesAnyCaseFromTheWholeListOnEachKeystroke() throws Exception {
        MainActivity main = startApp();
        main.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        main.searchView.setQuery("irib 3", false);
        assertEquals(Arrays.asList("IRIB 3"), names(main.channelAdapter.items));
        // "gem" typed after "irib 3" still finds the GEM channels, so each query filters the full
        // list, not the last result.
        main.searchView.setQuery("gem", false);
        assertEquals(Arrays.asList("GEM TV", "GEM Bollywood"), names(main.channelAdapter.items));
        // An empty query brings the full list back.
        main.searchView.setQuery("", false);
        assertEquals(AdManager.channelsArray.length(), main.channelAdapter.items.size());
    }

    @Test
    public void favourite_markedInAChannelRowIsListedUntilUnmarked() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.menu_favorite).performClick();
        // This intent is reused to build a fresh FavoriteActivity after each toggle, so each build
        // shows the favourites stored at that moment.
        Intent favorites = nextStarted();
        assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());

        // Row 0 of category 2 is expected to be IRIB 1.
        View favorite = openCategory(2).channelList.getChildAt(0).findViewById(R.id.channel_favorite);
        favorite.performClick();
        assertEquals(Arrays.asList("IRIB 1"), listed(Robolectric.buildActivity(FavoriteActivity.class, favorites).setup().get()));
        favorite.performClick();
        assertTrue(listed(Robolectric.buildActivity(FavoriteActivity.class, favorites).setup().get()).isEmpty());
    }

    @Test
    public void drawerEntries_shareContactTelegramHelpAndComment() throws Exception {
        MainActivity main = startApp();
        // The share text is put into the config after start, so the click must read it at click
        // time.
        AdManager.config.put("app_share_text", "کانال‌ها را ببینید");

        main.findViewById(R.id.menu_share).performClick();
        // Share is wrapped in a chooser, and Intent.createChooser stores the real intent under
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("کانال‌ها را ببینید", share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.menu_contact).performClick();
        Intent contact = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto", contact.getData().getScheme());

        main.findViewById(R.id.menu_telegram).performClick();
        Intent telegram = nextStarted();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("t.me", telegram.getData().getHost());

        main.findViewById(R.id.menu_help).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.button1).performClick();
        assertFalse(help.isShowing());

        main.findViewById(R.id.menu_comment).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The rating dialog opened from the drawer hides its exit buttons.
        assertEquals(View.GONE, rate.findViewById(R.id.exit_bt_layout).getVisibility());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        assertFalse(rate.isShowing());
        assertTrue(AdManager.getBoolPref("rated", false));
        assertEquals("com.android.vending", nextStarted().getPackage());
    }

    static void settle(MainActivity main) {
        // 20 steps of 50 ms give one second of fake time. DrawerLayout moves its drawer inside
        // computeScroll, which Robolectric does not call for lack of drawing, so it is called by
        // hand at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.drawerLayout.computeScroll();
        }
    }

    @Test
    public void back_closesTheDrawerThenToastsThenFinishes() throws Exception {
        MainActivity main = startApp();
        main.menuButton.performClick();
        settle(main);
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.RIGHT));
        main.onBackPressed();
        settle(main);
        // The first back only closes the right-hand drawer and shows no toast.
        assertFalse(main.drawerLayout.isDrawerOpen(Gravity.RIGHT));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second back only warns, and the third back finishes.
        main.onBackPressed();
        assertEquals("برای خروج مجددا بازگشت را بزنید ...", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void iranConfig_hidesShareOtherAppsAndCommentAndBackExitsAtOnce() throws Exception {
        startApp();
        // Setting is_ir to 1 hides share, other apps and comment, and back finishes at once
        // without the toast.
        AdManager.config = new JSONObject().put("is_ir", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.menu_share).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_other_apps).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_comment).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void interstitial_onSearchStaysBehindTheSignatureCheck() throws Exception {
        startApp();
        // The config turns on an interstitial for search with threshold 2. Opening search must
        // still leave the "thr" pref at 0 and start nothing.
        AdManager.config = new JSONObject("{\"sin\": \"0000000000000000000000000000000000000000\", \"admob_app_id\": \"x\","
                + " \"interstitial_threshold\": 2, \"interstitial_search\": true, \"interstitial_enable\": 2}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertEquals(0, AdManager.getIntPref("thr", 0));
        assertNull(nextStarted());
    }
}
