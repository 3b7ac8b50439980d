/*
 * Asks for an HTTP authentication user name and password for a host and realm and reports the
 * result to an OnEntryListener. setData must be called before the dialog is first shown, because
 * onCreate formats the message from host and realm at that point. OK reads both fields and calls
 * onInput, and every way of cancelling ends in onCancel.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import nextapp.atlas.R;

@SuppressLint("InflateParams")
public class HttpAuthDialog extends AlertDialog {
	public interface OnEntryListener {
		public void onInput(String userName, String password);
		public void onCancel();
	}
	
	private String host;
	private OnEntryListener onEntryListener;
	private String realm;
	private final Resources res;
	
	public HttpAuthDialog(Context context) {
		super(context);
		res = context.getResources();
		setTitle(R.string.http_auth_dialog_title);
		setView(LayoutInflater.from(context).inflate(R.layout.dialog_http_auth, null));
		setButton(AlertDialog.BUTTON_POSITIVE, res.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fields are looked up when the button is clicked, from the layout set
						// in the constructor.
						EditText userNameField = (EditText) findViewById(R.id.http_auth_username);
						EditText passwordField = (EditText) findViewById(R.id.http_auth_password);

						if(onEntryListener != null) {
							// String.valueOf turns each field's editable text into a plain String.
							onEntryListener.onInput(String.valueOf(userNameField.getText()), String.valueOf(passwordField.getText()));
						}
					}
		});
		// Calls cancel rather than dismiss so that the cancel listener below runs.
		setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());
		// This fires when the dialog is cancelled: by the Cancel button, Back or an outside touch.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onEntryListener != null) {
					onEntryListener.onCancel();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs on first show, so host and realm set after that never reach the message.
		TextView messageField = (TextView) findViewById(R.id.http_auth_dialog_message);
		messageField.setText(res.getString(R.string.http_auth_dialog_message_format, host, realm));
	}

	public void setData(String host, String realm) {
		this.host = host;
		this.realm = realm;
	}

	public void setOnEntryListener(OnEntryListener onEntryListener) {
		this.onEntryListener = onEntryListener;
	}
}
