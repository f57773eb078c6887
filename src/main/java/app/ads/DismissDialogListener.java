/*
 * Dismisses the dialog given at construction whenever the view it is set on is clicked.
 */
package app.ads;

import android.app.AlertDialog;
import android.view.View;

public class DismissDialogListener implements View.OnClickListener {

    public AlertDialog dialog;

    public DismissDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
