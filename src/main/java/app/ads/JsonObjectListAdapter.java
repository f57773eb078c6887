/*
 * Binds channel JSON objects to rows that show a name and a favourite check box. Each row reads
 * and writes the boolean preference "fav_" + name through AdManager, which is the same key
 * FavoriteActivity filters on. Row views come from channel_item and are recycled by RecyclerView,
 * so the binding has to reset the check box state on every bind.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.privavel.satplus.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists channels by "name", each with a check box that marks it as a favourite ("fav_" + name).
 * items is what is shown; snapshot keeps the whole list that search filters.
 */
public class JsonObjectListAdapter extends RecyclerView.Adapter<JsonObjectListAdapter.ChannelHolder> {

    public List<JSONObject> items;
    public List<JSONObject> snapshot;
    public Context context;

    public JsonObjectListAdapter(List<JSONObject> items, Context context) {
        this.items = items;
        // snapshot is the same list instance as items, not a copy. Changes to one show in the
        // other until items is reassigned.
        this.snapshot = items;
        this.context = context;
    }

    public static class ChannelHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public CheckBox favorite;

        public ChannelHolder(View view) {
            super(view);
            name = view.findViewById(R.id.channel_name);
            favorite = view.findViewById(R.id.channel_favorite);
        }
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelHolder(LayoutInflater.from(context).inflate(R.layout.channel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        // optString never returns null, so a channel with no "name" still binds. All such channels
        // share one preference key.
        String name = items.get(position).optString("name");
        final String key = "fav_" + name;
        holder.name.setText(name);
        // A recycled holder still carries the listener of its previous row. Without clearing it
        // first, setChecked would fire that listener and write this row's state under the old
        // row's key.
        holder.favorite.setOnCheckedChangeListener(null);
        holder.favorite.setChecked(AdManager.getBoolPref(key, false));
        holder.favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    // Checking stores true, while unchecking removes the key. Both read back the
                    // same way, because getBoolPref falls back to false.
                    AdManager.saveBoolean(key, true);
                } else {
                    AdManager.removePref(key);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
