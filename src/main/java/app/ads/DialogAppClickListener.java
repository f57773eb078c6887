/*
 * Handles the install button of the app dialog. It builds an intent from the action JSON kept in
 * the icon's tag, opens it and closes the dialog. It then reports a native click hit and, if the
 * config asks for it, flags the other-apps screen to be shown next.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install button of the app dialog: opens the action carried as the icon's tag.
 */
public class DialogAppClickListener implements View.OnClickListener {

    public ImageView icon;
    public Activity act;
    public AlertDialog dialog;

    public DialogAppClickListener(ImageView icon, Activity act, AlertDialog dialog) {
        this.icon = icon;
        this.act = act;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Whoever builds the dialog must set a JSONObject action as the icon's tag, or this cast
        // fails.
        JSONObject action = (JSONObject) icon.getTag();
        Intent intent = AdManager.buildAdIntent(action);
        // A null intent means nothing happens at all: the dialog stays open and no hit is sent.
        if (intent != null) {
            act.startActivity(intent);
            dialog.dismiss();
            try {
                AdManager.sendClickHit("app_dialog", act.getLocalClassName(), action.getString("id"), "native");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A missing "show_other_apps_after_click" key throws and leaves the flag
                // unchanged. AdServerTest shows MainActivity opening OtherAppsActivity on its next
                // onResume once the flag is set.
                if (AdManager.config.getBoolean("show_other_apps_after_click") == true) {
                    AdManager.showOtherAppsPending = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
