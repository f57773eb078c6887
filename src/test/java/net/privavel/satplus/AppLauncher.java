/*
 * A JUnit entry point that launches the app through AppTestBase. It walks the visible view tree of
 * MainActivity, and of any dialog still showing, printing each non-empty text and, for image views
 * with an id, that id's resource name. Hidden views and everything under them are skipped.
 */
package net.privavel.satplus;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Not a test: starts the app in Robolectric and prints what its main screen shows (README). */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = startApp();
        System.out.println("== " + main.getLocalClassName() + " ==");
        print(main.getWindow().getDecorView());
        // Only the latest dialog is printed, and only if it is still showing after startup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
    }

    static void print(View view) {
        // Returning here also skips the children of an invisible group.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() > 0 && view.getId() != android.R.id.home) {
            System.out.print("[" + view.getResources().getResourceEntryName(view.getId()) + "] ");
        }
        if (view instanceof ViewGroup) {
            // Recurses depth-first, so output follows the layout order of the views.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
