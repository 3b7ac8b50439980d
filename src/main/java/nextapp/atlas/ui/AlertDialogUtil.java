package nextapp.atlas.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class AlertDialogUtil {

    /**
     * Shows a dialog with a title, a message and an OK button which dismisses it.
     */
    public static void showSimpleOk(Context context, int titleResourceId, int messageResourceId) {
        new AlertDialog.Builder(context)
                .setTitle(titleResourceId)
                .setMessage(messageResourceId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
