/*
 * Reuses ChannelActivity's list building with a fixed title. The category filter is replaced by
 * the favourite preference that JsonObjectListAdapter writes.
 */
package net.privavel.satplus;

import app.ads.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the channels marked as favourites.
 */
public class FavoriteActivity extends ChannelActivity {

    @Override
    public String label() {
        return "علاقه‌مندی‌ها";
    }

    @Override
    public boolean listed(JSONObject channel) throws JSONException {
        // A channel without "name" throws here, which stops the list at that entry.
        return AdManager.getBoolPref("fav_" + channel.getString("name"), false);
    }
}
