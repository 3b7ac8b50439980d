/*
 * Shows a dialog that lists, as bullets, each SslError problem found, and passes the user's choice
 * back to the WebView's SslErrorHandler. The positive button calls proceed, and every way of
 * cancelling the dialog calls cancel on the handler.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.ui.widget.BulletList;
import nextapp.maui.ui.LayoutUtil;

/**
 * An <code>AlertDialog</code> which displays the problems reported by an
 * <code>SslError</code> and lets the user proceed or cancel.
 */
public class SslErrorDialog extends AlertDialog {
    protected SslErrorDialog(Context context, WebView view, final SslErrorHandler errorHandler, SslError error) {
        super(context);

        // Adds one message per flag present, in this fixed order. For example, an untrusted and
        // expired certificate gives two bullets. If none of the six checked flags is set, the list
        // is empty.
        List<String> problems = new ArrayList<String>();
        
        if (error.hasError(SslError.SSL_INVALID))
            problems.add(context.getString(R.string.ssl_error_invalid));
        if (error.hasError(SslError.SSL_DATE_INVALID))
            problems.add(context.getString(R.string.ssl_error_date_invalid));
        if (error.hasError(SslError.SSL_UNTRUSTED))
            problems.add(context.getString(R.string.ssl_error_untrusted));
        if (error.hasError(SslError.SSL_IDMISMATCH))
            problems.add(context.getString(R.string.ssl_error_id_mismatch));
        if (error.hasError(SslError.SSL_EXPIRED))
            problems.add(context.getString(R.string.ssl_error_expired));
        if (error.hasError(SslError.SSL_NOTYETVALID))
            problems.add(context.getString(R.string.ssl_error_not_yet_valid));
   
        BulletList bulletList = new BulletList(context);
        // 10sp converted to pixels, used as padding on all four sides of the bullet list.
        int sp10 = LayoutUtil.spToPx(context, 10);

        for (String problem : problems)
            bulletList.addBullet(problem);
       bulletList.setPadding(sp10, sp10, sp10, sp10);
        
        setTitle(R.string.ssl_error_dialog_title);
        setView(bulletList);
        // Dialog buttons dismiss rather than cancel, so choosing proceed does not also fire the
        // cancel listener below.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ssl_error_option_proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                errorHandler.proceed();
            }
        });
        // Calls cancel() explicitly because the button's own dismiss would not reach the cancel
        // listener.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ssl_error_option_cancel), (dialog, which) -> dialog.cancel());
        // Cancelling the dialog, with its cancel button or e.g. with Back, tells the WebView to
        // abandon the load. Only the positive button calls proceed().
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                errorHandler.cancel();
            }
            
        });
    }
}
