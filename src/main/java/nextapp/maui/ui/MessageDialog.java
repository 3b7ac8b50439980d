/*
 * Shows simple alert dialogs with a title, a message and an OK button. The error and warning
 * variants fix the title resource and take the message either as text or as a string resource id,
 * which is resolved through the context.
 */
package nextapp.maui.ui;

import android.app.AlertDialog;
import android.content.Context;

import nextapp.atlas.R;

public class MessageDialog {

    public static void show(Context context, int titleResourceId, String message) {
        // The OK button has a null listener, so pressing it only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleResourceId).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
    }
    
    public static void showError(Context context, String message) {
        // Title comes from the app's error title resource.
        show(context, R.string.message_dialog_title_error, message);
    }
    
    public static void showError(Context context, int messageResourceId) {
        show(context, R.string.message_dialog_title_error, context.getString(messageResourceId));
    }
    
    public static void showWarning(Context context, String message) {
        // Title comes from the app's warning title resource.
        show(context, R.string.message_dialog_title_warning, message);
    }
    
    public static void showWarning(Context context, int messageResourceId) {
        show(context, R.string.message_dialog_title_warning, context.getString(messageResourceId));
    }
}
