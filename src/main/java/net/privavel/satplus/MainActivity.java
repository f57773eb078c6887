/*
 * Shows a home screen of channel icons that each start ChannelActivity with a fixed integer id, a
 * drawer menu on the right edge, and a search mode that swaps the scrolling icon grid for a
 * RecyclerView of channel JSON objects filtered by name. Channel data and remote config come from
 * static AdManager state, and onCreate registers this activity with AdManager before reading any
 * of it. Search mode is tracked in searchActive, which the search click listener sets and
 * onBackPressed clears, and every query change replaces the adapter's shown items from its full
 * snapshot. When AdManager.adLoaded is set, onCreate also uses config flags and stored counters to
 * pick an app-promotion dialog, a rate dialog or neither.
 */
package net.privavel.satplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdManager;
import app.ads.BlinkAnimationListener;
import app.ads.DialogAppClickListener;
import app.ads.DismissDialogListener;
import app.ads.JsonObjectListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public view fields are all null until onCreate has run setContentView and its lookups, so
 * nothing should read them before that.
 */
public class MainActivity extends AppCompatActivity {

    public DrawerLayout drawerLayout;
    public ImageButton menuButton;
    public LinearLayout menuComment;
    public LinearLayout menuOtherApps;
    public LinearLayout menuShare;
    public LinearLayout menuFavorite;
    /**
     * updateSearchResults treats channelAdapter.snapshot as the unfiltered source and replaces
     * channelAdapter.items with whatever should be shown.
     */
    public JsonObjectListAdapter channelAdapter;

    public ScrollView scrollView;
    public RecyclerView searchRecyclerView;
    public RecyclerView.LayoutManager layoutManager;

    public LinearLayout menuHelp;
    public LinearLayout menuTelegram;
    public LinearLayout menuContact;


    /**
     * Each icon gets its own literal channel id in onCreate, from 1 to 17 and then 101 to 106, so
     * the ids are not contiguous and cannot be derived from the field order.
     */
    public ImageView icon1;
    public ImageView icon2;
    public ImageView icon3;
    public ImageView icon4;
    public ImageView icon5;
    public ImageView icon6;
    public ImageView icon7;
    public ImageView icon8;
    public ImageView icon9;
    public ImageView icon10;
    public ImageView icon11;
    public ImageView icon12;
    public ImageView icon13;
    public ImageView icon14;
    public ImageView icon15;
    public ImageView icon16;
    public ImageView icon17;
    public ImageView icon101;
    public ImageView icon102;
    public ImageView icon103;
    public ImageView icon104;
    public ImageView icon105;
    public ImageView icon106;
    public SearchView searchView;
    public TextView titleView;
    /**
     * Static entry point used by the icon listeners; it only forwards to startChannelActivity on
     * the given activity.
     */
    public static void openChannel(MainActivity ctx, int channelIndex) {
        ctx.startChannelActivity(channelIndex);
    }

    public final void startChannelActivity(int channelIndex) {
        Intent intent = new Intent(this, ChannelActivity.class);
        // The channel id travels as an int extra under the key "id", unchanged from the value the
        // listener passed.
        intent.putExtra("id", channelIndex);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the right drawer first, then an active search, then
        // AdManager. finish() runs only when showExitDialog returns false.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }else if (searchActive){
            // Undoes what the search click listener did: the search view collapses, and the menu
            // button and title return.
            searchView.onActionViewCollapsed();
            menuButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            try {
                // The animation layout comes back only when "is_ir" is not 1; if that lookup
                // throws, the layout stays hidden, but the try sits around this one line, so the
                // steps below still run.
                if (AdManager.config.getInt("is_ir") !=1)
                    findViewById(R.id.anim_layout).setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // searchActive must be cleared here, or the next back press would take this branch
            // again instead of reaching the exit dialog.
            searchActive = false;
            scrollView.setVisibility(View.VISIBLE);
            searchRecyclerView.setVisibility(View.GONE);
        } else {
            if (!AdManager.showExitDialog(MainActivity.this))
                finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AdManager.mainActivity and AdManager.appSignature are assigned before any view or
        // listener is set up.
        AdManager.mainActivity = this;
        AdManager.appSignature = AdManager.getAppSignature();

        // setContentView has to come before every findViewById below, because lookups on an
        // activity with no content return null.
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.action_menu);
        scrollView = findViewById(R.id.scroll);
        searchView = findViewById(R.id.searchView);
        searchRecyclerView = findViewById(R.id.search_recycler_view);
        menuFavorite = findViewById(R.id.menu_favorite);
        menuShare = findViewById(R.id.menu_share);
        menuOtherApps = findViewById(R.id.menu_other_apps);
        menuComment = findViewById(R.id.menu_comment);
        menuContact = findViewById(R.id.menu_contact);
        menuHelp = findViewById(R.id.menu_help);
        menuTelegram = findViewById(R.id.menu_telegram);
        titleView = findViewById(R.id.title);
        icon1 = findViewById(R.id.ic1);
        icon2 = findViewById(R.id.ic2);
        icon3 = findViewById(R.id.ic3);
        icon4 = findViewById(R.id.ic4);
        icon5 = findViewById(R.id.ic5);
        icon6 = findViewById(R.id.ic6);
        icon7 = findViewById(R.id.ic7);
        icon8 = findViewById(R.id.ic8);
        icon9 = findViewById(R.id.ic9);
        icon10 = findViewById(R.id.ic10);
        icon11 = findViewById(R.id.ic11);
        icon12 = findViewById(R.id.ic12);
        icon13 = findViewById(R.id.ic13);
        icon14 = findViewById(R.id.ic14);
        icon15 = findViewById(R.id.ic15);
        icon16 = findViewById(R.id.ic16);
        icon17 = findViewById(R.id.ic17);
        icon101 = findViewById(R.id.ic101);
        icon102 = findViewById(R.id.ic102);
        icon103 = findViewById(R.id.ic103);
        icon104 = findViewById(R.id.ic104);
        icon105 = findViewById(R.id.ic105);
        icon106 = findViewById(R.id.ic106);

        // Tapping icon1 starts ChannelActivity with id 1; the listeners below follow the same
        // pattern, each with its own hard-coded id, for example icon101 sends 101, not 18.
        icon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 1); // Open the first channel
            }
        });

        icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 2);
            }
        });

        icon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 3);
            }
        });

        icon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 4);
            }
        });

        icon5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 5);
            }
        });

        icon6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 6);
            }
        });

        icon7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 7);
            }
        });

        icon8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 8);
            }
        });

        icon9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 9);
            }
        });

        icon10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 10);
            }
        });

        icon11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 11);
            }
        });

        icon12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 12);
            }
        });

        icon13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 13);
            }
        });

        icon14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 14);
            }
        });

        icon15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 15);
            }
        });

        icon16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 16);
            }
        });

        icon17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 17);
            }
        });

        icon101.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 101);
            }
        });

        icon102.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 102);
            }
        });

        icon103.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 103);
            }
        });

        icon104.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 104);
            }
        });

        icon105.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 105);
            }
        });

        icon106.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel(MainActivity.this, 106);
            }
        });


        // Opens the drawer at Gravity.RIGHT, the same edge that onBackPressed checks and closes
        // first.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the header, the animation layout and the icon grid, then shows the result
                // list, so that the screen matches searchActive being true.
                menuButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                findViewById(R.id.anim_layout).setVisibility(View.GONE);
                searchActive = true;
                scrollView.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.VISIBLE);
                // Starts each search session from the full channel list, because the adapter may
                // still hold a filtered list from the last session.
                MainActivity.this.updateSearchResults("");
                // The interstitial is requested on every search-icon click, under the key
                // "interstitial_search"; whether it appears is left to AdManager.
                AdManager.showInterstitialByThreshold("interstitial_search",MainActivity.this);
            }
        });
        // Returning false lets SearchView carry out its default close, clearing and collapsing the
        // field; the header and grid are only restored by onBackPressed.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                MainActivity.this.updateSearchResults("");
                return false;
            }
        });
        // Submit and change both normalize the digits first and then filter, so typed digits in
        // either form give the same results; returning true from submit keeps SearchView from
        // running its own search action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                query = MainActivity.normalizeDigits(query);
                MainActivity.this.updateSearchResults(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                newText = MainActivity.normalizeDigits(newText);
                MainActivity.this.updateSearchResults(newText);
                return true;
            }
        });

        // Most drawer entries hand AdManager.handleAction a string key and let it carry out the
        // action; favorites is the only one that starts an activity directly.
        menuHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "help");
            }
        });
        menuTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "telegram");
            }
        });

        menuFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, FavoriteActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        menuShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "share");
            }
        });

        menuOtherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "other_apps");
            }
        });

        menuComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "comment");
            }
        });
        menuContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdManager.handleAction(MainActivity.this, "contact");
            }
        });

        // The toolbar becomes the support action bar with its built-in title turned off, and
        // titleView is the title the user sees.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Declares that adapter updates do not change the RecyclerView's own size, so
        // notifyDataSetChanged does not force a relayout of its parent.
        this.searchRecyclerView.setHasFixedSize(true);
        // The anonymous subclass makes canScrollVertically always return true, so vertical
        // scrolling is reported as allowed in every state.
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        this.searchRecyclerView.setLayoutManager(this.layoutManager);
        // Copies AdManager.channelsArray into a plain list; an exception stops the copy where it
        // happened, leaving only the earlier channels, and a null array gives an empty list.
        List<JSONObject> channels = new ArrayList<>();
        try {
            for(int a = 0; a < AdManager.channelsArray.length(); a++){
                channels.add(AdManager.channelsArray.getJSONObject(a));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelAdapter=new JsonObjectListAdapter(channels,this);
        this.searchRecyclerView.setAdapter(channelAdapter);


        // A missing or non-integer "is_ir" leaves is_ir false, so the block below runs unless the
        // config explicitly holds 1.
        boolean is_ir = false;
        try {
            if (AdManager.config.getInt("is_ir") == 1)
                is_ir = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!is_ir) {
            try {
                // The comment entry is hidden only when the config flag is true and the stored
                // "rated" preference is also true.
                if (AdManager.config.getBoolean("hide_rate_button_after_rating")) //hide rate button if user has rated
                    if (AdManager.getBoolPref("rated", false))
                        findViewById(R.id.menu_comment).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ///remove apps witout icon from other app view in menu
                JSONArray filtered_ads = new JSONArray();
                // Keeps only the ads_data entries whose icon file in the private "imageDir" has an
                // MD5 equal to the declared "md5", compared trimmed and upper-cased, so "ab12"
                // matches "AB12 ".
                for (int g = 0; g < AdManager.config.getJSONArray("ads_data").length(); g++) {
                    String icon_name = AdManager.config.getJSONArray("ads_data").getJSONObject(g).getString("icon_name").trim();
                    String md5 = AdManager.config.getJSONArray("ads_data").getJSONObject(g).getString("md5");

                    // Each lookup here goes through AdManager.appContext, while the dialog code
                    // below uses this activity; both ask for the directory named "imageDir".
                    File myDir = new ContextWrapper(AdManager.appContext).getDir("imageDir", Context.MODE_PRIVATE);
                    File file = new File(myDir, icon_name);
                    String getMd5 = AdManager.fileMd5(file.getPath());
                    if (getMd5.toUpperCase().trim().equals(md5.toUpperCase().trim())) {
                        filtered_ads.put(AdManager.config.getJSONArray("ads_data").getJSONObject(g));
                    }
                }
                //hide other apps button if it is disabled or no app has a valid icon
                if (!AdManager.config.getBoolean("show_other_apps_button") || filtered_ads.length() == 0)
                    findViewById(R.id.menu_other_apps).setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }



//rate dialog
            if(AdManager.adLoaded){
                // Clearing the flag first means this selection runs at most once each time
                // AdManager sets adLoaded, even if the activity is created again.
                AdManager.adLoaded = false;
                // show_dialog codes are 0 for no dialog, 1 for the app-promotion dialog and 2 for
                // the rate dialog.
                int show_dialog = 0;
                try {
                    // A "dialog_threshold" of 0 turns the counting off altogether, and so does
                    // having both dialog flags false.
                    if ((AdManager.config.getBoolean("rate_dialog_enable") || AdManager.config.getBoolean("app_dialog_enable")) &&
                            AdManager.config.getInt("dialog_threshold") != 0) //if rate or app dialog is enabled
                    {
                        // With threshold 3 and no stored value, "dialog_thr" reads 1 and is saved
                        // as 2, next time 2 becomes 3, and the third time 3 >= 3 resets it to 1
                        // and selects a dialog, so one of every three qualifying launches selects
                        // a dialog.
                        if (AdManager.getIntPref("dialog_thr",1) >= AdManager.config.getInt("dialog_threshold")){
                            AdManager.saveInt("dialog_thr",1);
                            show_dialog = 1;
                        }
                        else
                            AdManager.saveInt("dialog_thr",AdManager.getIntPref("dialog_thr",1) +1);
                    }

                    if (show_dialog == 1)
                    {
                        // Reset to 0 so that the value from here on records which dialog was
                        // picked, not only that one is due.
                        show_dialog = 0;
                        // A "counter" of 0 tries the rate dialog first and the app dialog second;
                        // any other value tries the app dialog first and the rate dialog second.
                        if (AdManager.getIntPref("counter",0) == 0) //rate dialog will be show
                        {
                            if (AdManager.config.getBoolean("rate_dialog_enable")) { //if rate dialog is enable
                                if (!AdManager.getBoolPref("rated", false))
                                    show_dialog = 2;
                            }
                            if (show_dialog < 2) { //if rate dialog cant show, check app dialog
                                if (AdManager.config.getBoolean("app_dialog_enable")) { //if app dialog is enable
                                    if (AdManager.hasDownloadedAds())
                                        show_dialog = 1;
                                }
                            }
                            // In this branch, either dialog sets "counter" to 1, so after an app
                            // dialog chosen here the next turn starts in the app-first branch
                            // again.
                            if (show_dialog != 0) //save counter
                                AdManager.saveInt("counter", 1);
                        }
                        else //app dialog will be show
                        {
                            if (AdManager.config.getBoolean("app_dialog_enable")){ //if app dialog is enable
                                if (AdManager.hasDownloadedAds())
                                    show_dialog = 1;
                            }
                            if (show_dialog < 1) { //if app dialog cant show, check rate dialog
                                if (AdManager.config.getBoolean("rate_dialog_enable")) { //if rate dialog is enable
                                    if (!AdManager.getBoolPref("rated", false)) {
                                        show_dialog = 2;
                                    }
                                }
                            }
                            //save counter
                            if (show_dialog == 1)
                                AdManager.saveInt("counter", 0);
                            else if (show_dialog == 2)
                                AdManager.saveInt("counter", 1);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(show_dialog == 1){//show dialog
                    // The views inside the dialog are looked up through its window after show(),
                    // once the inflated layout is attached.
                    final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.app_dialog_fa,null);
                    dialog.setView(view);
                    dialog.show();

                    ImageView ad_icon = dialog.getWindow().findViewById(R.id.ad_icon);
                    TextView ad_name = dialog.getWindow().findViewById(R.id.ad_name);
                    TextView ad_text = dialog.getWindow().findViewById(R.id.ad_text);
                    TextView ad_install_bt = dialog.getWindow().findViewById(R.id.ad_install_bt);
                    ImageView ad_close = dialog.getWindow().findViewById(R.id.ad_close);
                    // The install button gets a solid color picked from AdManager.colorPalette
                    // with an index drawn by AdManager.randomInt over 0 to length minus one, and
                    // its corners are rounded by 4 dp.
                    int color = Color.parseColor(AdManager.colorPalette[AdManager.randomInt(0,AdManager.colorPalette.length-1)]);
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color,color});
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(AdManager.dpToPx(4));
                    ad_install_bt.setBackground(gd);

                    // The BlinkAnimationListener is given the button itself, so it can act on the
                    // same view when the shake animation reports its events.
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake_low);
                    ad_install_bt.startAnimation(anim);
                    anim.setAnimationListener(new BlinkAnimationListener(ad_install_bt));

// set the custom dialog components - text, image and button
                    JSONArray filtered_ads = new JSONArray();
                    try {
                        for (int g = 0; g < AdManager.config.getJSONArray("ads_data").length(); g++) {
                            String icon_name = AdManager.config.getJSONArray("ads_data").getJSONObject(g).getString("icon_name").trim();
                            String md5 = AdManager.config.getJSONArray("ads_data").getJSONObject(g).getString("md5");

                            File myDir = new ContextWrapper(this).getDir("imageDir", Context.MODE_PRIVATE);
                            File file = new File(myDir, icon_name);
                            String getMd5 = AdManager.fileMd5(file.getPath());
                            if (getMd5.toUpperCase().trim().equals(md5.toUpperCase().trim())) {
                                filtered_ads.put(AdManager.config.getJSONArray("ads_data").getJSONObject(g));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // With no verified ad, the dialog still appears with the layout's default
                    // contents and ad_icon has no tag.
                    if(filtered_ads.length() != 0){
                        try {
                            // Shifts AdManager.randomInt(1, n) down by one to get an index into
                            // filtered_ads.
                            JSONObject product = filtered_ads.getJSONObject(AdManager.randomInt(1, filtered_ads.length()) - 1);
                            File myDir = new ContextWrapper(this).getDir("imageDir", Context.MODE_PRIVATE);
                            File file = new File(myDir, product.getString("icon_name"));
                            Bitmap icon = BitmapFactory.decodeFile(file.getPath());
                            ad_icon.setImageDrawable(new BitmapDrawable(getResources(),icon));
                            ad_name.setText(product.getString("app_name"));
                            ad_text.setText(product.getString("app_text"));
                            // The ad's "action" object rides on ad_icon as its tag, and
                            // DialogAppClickListener below receives ad_icon along with the dialog.
                            ad_icon.setTag(product.getJSONObject("action"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    ad_install_bt.setOnClickListener(new DialogAppClickListener(ad_icon, this, dialog));
                    ad_close.setOnClickListener(new DismissDialogListener(dialog));


                }else if(show_dialog == 2){
                    // The rate dialog is shown by AdManager, not built here.
                    AdManager.showRateDialog(this);
                }

            }

        }







        // This runs after the block above and outside it, so when "is_ir" is 1 the share,
        // other-apps and comment entries are hidden whatever the dialog logic did.
        try {
            if (AdManager.config.getInt("is_ir") == 1) {
                findViewById(R.id.menu_share).setVisibility(View.GONE);
                findViewById(R.id.menu_other_apps).setVisibility(View.GONE);
                findViewById(R.id.menu_comment).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one straight after onCreate, and leaves
        // AdManager to decide whether anything is pending.
        AdManager.showOtherAppsIfPending(this);

    }

    /**
     * Matches by case-insensitive substring on "name" and returns a new list, leaving the input as
     * it was; for example "Sp" matches "sport 1", and a channel without "name" is treated as ""
     * and matches only an empty query.
     */
    public List<JSONObject> filterChannels(List<JSONObject> channelList, String query) {
        List<JSONObject> filteredChannelList = new ArrayList<>();
        for (JSONObject channel : channelList) {
            String name = "";
            try {
                name = channel.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // toLowerCase uses the default locale, so the case folding follows the device's
            // language settings.
            final String lowercaseName = name.toLowerCase();
            final String lowercaseQuery = query.toLowerCase();
            if (lowercaseName.contains(lowercaseQuery)) {
                filteredChannelList.add(channel);
            }
        }
        return filteredChannelList;
    }

    public static String normalizeDigits(String text) {
        final char[] persianNumbers = { '\u06F0','\u06F1', '\u06F2', '\u06F3', '\u06F4', '\u06F5', '\u06F6', '\u06F7', '\u06F8', '\u06F9'};
        text = text.replace(persianNumbers[0], '0');
        text = text.replace(persianNumbers[1], '1');
        text = text.replace(persianNumbers[2], '2');
        text = text.replace(persianNumbers[3], '3');
        text = text.replace(persianNumbers[4], '4');
        text = text.replace(persianNumbers[5], '5');
        text = text.replace(persianNumbers[6], '6');
        text = text.replace(persianNumbers[7], '7');
        text = text.replace(persianNumbers[8], '8');
        text = text.replace(persianNumbers[9], '9');
        return text;
    }


    /**
     * True only between a search-icon click and the back press that ends search; onBackPressed
     * uses it to pick its branch.
     */
    public boolean searchActive = false;
    /**
     * Always filters from the snapshot, not from the items currently shown, so deleting characters
     * widens the result again, and an empty query shows the snapshot itself.
     */
    public void updateSearchResults(String query) {
        if (query.equals("")){
            channelAdapter.items=channelAdapter.snapshot;
            channelAdapter.notifyDataSetChanged();
        }else{
            List<JSONObject> filteredChannelList = MainActivity.this.filterChannels(channelAdapter.snapshot, query);
            channelAdapter.items=filteredChannelList;
            channelAdapter.notifyDataSetChanged();
        }
    }
}
