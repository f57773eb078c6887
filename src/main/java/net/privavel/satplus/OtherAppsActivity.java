/*
 * Builds the other-apps screen from the "ads_data" entries in AdManager.config. It checks each
 * entry's icon file in the private imageDir against the entry's md5, and inflates a row only when
 * they match. Each row carries its action JSON as a tag. A tap turns that tag into an intent
 * through AdManager.buildAdIntent, opens it and reports a native click hit.
 */
package net.privavel.satplus;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AdManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the apps of "ads_data" whose icon file matches its md5; a tap opens the app's action.
 */
public class OtherAppsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_apps);
        LinearLayout appsList = findViewById(R.id.apps_list);

        // This is the same private directory SplashActivity downloads icons into, so it shows only
        // icons that are already verified.
        File directory = new ContextWrapper(this).getDir("imageDir", Context.MODE_PRIVATE);
        try {
            JSONArray adsData = AdManager.config.getJSONArray("ads_data");
            for (int i = 0; i < adsData.length(); i++) {
                JSONObject app = adsData.getJSONObject(i);
                File icon = new File(directory, app.getString("icon_name").trim());
                // The config md5 is upper-cased and trimmed before the comparison. An icon that is
                // missing or changed fails the match, and its app gets no row.
                if (AdManager.fileMd5(icon.getPath()).equals(app.getString("md5").toUpperCase().trim())) {
                    View row = getLayoutInflater().inflate(R.layout.other_app_item, appsList, false);
                    ((ImageView) row.findViewById(R.id.ad_icon)).setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
                    ((TextView) row.findViewById(R.id.ad_name)).setText(app.getString("app_name"));
                    ((TextView) row.findViewById(R.id.ad_text)).setText(app.getString("app_text"));
                    // onClick reads this tag back, so each row's tap opens its own app's action.
                    row.setTag(app.getJSONObject("action"));
                    row.setOnClickListener(this);
                    appsList.addView(row);
                }
            }
        } catch (JSONException e) {
            // A missing key in any entry ends the loop. Rows already added stay on screen.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View row) {
        JSONObject action = (JSONObject) row.getTag();
        Intent intent = AdManager.buildAdIntent(action);
        // A null intent does nothing and sends no hit.
        if (intent != null) {
            startActivity(intent);
            try {
                // The unit is "other_apps", with this activity's local class name and the action's
                // "id". AdServerTest finds these fields in the server log.
                AdManager.sendClickHit("other_apps", getLocalClassName(), action.getString("id"), "native");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
