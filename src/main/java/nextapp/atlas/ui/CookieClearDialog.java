/*
 * Asks for confirmation and then deletes all WebView cookies on a new thread. The success toast is
 * posted back through a Handler made in the constructor, so it shows on the thread that built the
 * dialog. Cancel has no listener and only dismisses.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.webkit.CookieManager;
import android.widget.Toast;

import nextapp.atlas.R;

public class CookieClearDialog extends AlertDialog {

	/**
	 * Must be created on the thread that builds the dialog, because the toast is posted through
	 * it.
	 */
	private final Handler uiHandler;

	public CookieClearDialog(Context context) {
		super(context);
		
		uiHandler = new Handler();
		Resources res = context.getResources();
		setTitle(R.string.cookie_clear_dialog_title);
		setMessage(res.getString(R.string.cookie_clear_dialog_message));
		setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.action_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doClear();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
	
	private void doClear() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				CookieManager.getInstance().removeAllCookie();
				uiHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getContext(), R.string.cookie_clear_message_ok, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		t.start();
	}

}
