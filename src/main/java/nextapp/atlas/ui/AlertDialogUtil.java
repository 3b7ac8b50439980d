package nextapp.atlas.ui;

import android.content.Context;

import nextapp.maui.ui.MessageDialog;

public class AlertDialogUtil {

    /**
     * Shows a dialog with a title, a message and an OK button which dismisses it.
     */
    public static void showSimpleOk(Context context, int titleResourceId, int messageResourceId) {
        MessageDialog.show(context, titleResourceId, context.getString(messageResourceId));
    }
}
