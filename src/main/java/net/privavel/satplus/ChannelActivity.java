/*
 * Builds the channel list for one screen. It filters AdManager.channelsArray through listed(),
 * titles the screen with label(), and hands the result to JsonObjectListAdapter. Both hooks are
 * overridable, which lets FavoriteActivity reuse the same flow with another filter and title.
 */
package net.privavel.satplus;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import app.ads.JsonObjectListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the channels of the category given as the int extra "id", under its label.
 */
public class ChannelActivity extends AppCompatActivity {

    public RecyclerView channelList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        ((TextView) findViewById(R.id.title)).setText(label());

        List<JSONObject> channels = new ArrayList<>();
        try {
            // Each entry is fetched twice, once to test and once to add. A JSONException on any
            // entry ends the loop, keeping the channels found before it.
            for (int a = 0; a < AdManager.channelsArray.length(); a++) {
                if (listed(AdManager.channelsArray.getJSONObject(a)))
                    channels.add(AdManager.channelsArray.getJSONObject(a));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        channelList = findViewById(R.id.channel_list);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the filtered list, so it never sees channels from other categories.
        channelList.setAdapter(new JsonObjectListAdapter(channels, this));
    }

    public String label() {
        // The "id" extra indexes localizedLabels directly. A missing extra gives index 0, and an
        // id past the array's end throws.
        return AdManager.localizedLabels[getIntent().getIntExtra("id", 0)];
    }

    public boolean listed(JSONObject channel) throws JSONException {
        // A channel with no int "cat" throws, which ends the loop in onCreate.
        return channel.getInt("cat") == getIntent().getIntExtra("id", 0);
    }
}
