/*
 * Builds a dialog with a bold "all" checkbox followed by one checkbox per kind of browser data,
 * and deletes the checked kinds when the delete button is pressed. Each option checkbox adds or
 * removes its action in a shared selection set. The "all" box only ticks or unticks the option
 * boxes, and their own listeners then update the set. On delete, actions flagged as needing the UI
 * thread run at once on the calling thread, and the rest run on a new background thread. That
 * thread then posts a confirmation toast through a Handler made when the dialog was constructed.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import nextapp.atlas.R;
import nextapp.atlas.data.history.HistoryStore;

public class ClearDataDialog extends AlertDialog {
	/**
	 * Null until the cache action first calls getTempWebView. After that the same WebView is
	 * reused.
	 */
	private WebView tempWebView;

	/**
	 * The array order is the order the option checkboxes appear. The actions are inner-class
	 * instances, so they can reach getContext() and getTempWebView().
	 */
	private final ClearAction[] clearActions = {
			new ClearCookiesAction(),
			new ClearHistoryAction(),
			new ClearCacheAction(),
			new ClearAuthAction(),
			new ClearFormDataAction(),
			new ClearWebStorageAction()
	};
	
	/**
	 * ClearAction does not override equals, so membership is by identity and each action appears
	 * at most once. HashSet iteration order is unspecified, so the actions clear in no fixed
	 * order.
	 */
	private final Set<ClearAction> selectedActions = new HashSet<ClearAction>();

	/**
	 * Bound to the looper of the thread that builds the dialog. The background clear posts its
	 * completion toast through it.
	 */
	private final Handler uiHandler = new Handler();

	public ClearDataDialog(Context context) {
		super(context);
		
		setTitle(R.string.clear_data_dialog_title);

		ScrollView scrollView = new ScrollView(context);

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout);
		
		// Gathered so the "all" checkbox can drive every option box.
		final Set<CheckBox> optionChecks = new HashSet<CheckBox>();
		
		final CheckBox deleteAllCheck = new CheckBox(context);
		deleteAllCheck.setTypeface(null, Typeface.BOLD);
		deleteAllCheck.setText(R.string.clear_data_option_all);
		// Checking "all" ticks and disables each option so none can be unticked on its own.
		// Unchecking "all" re-enables and unticks every option, including ones ticked by hand
		// before.
		deleteAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (CheckBox checkBox : optionChecks) {
					if (isChecked) {
						checkBox.setEnabled(false);
						checkBox.setChecked(true);
					} else {
						checkBox.setEnabled(true);
						checkBox.setChecked(false);
					}
				}
			}
		});
		contentLayout.addView(deleteAllCheck);

		for (final ClearAction action : clearActions) {
			final CheckBox checkBox = new CheckBox(context);
			checkBox.setText(action.titleId);
			// The captured final action ties this box to its own entry in selectedActions.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedActions.add(action);
					} else {
						selectedActions.remove(action);
					}
				}
			});
			optionChecks.add(checkBox);
			contentLayout.addView(checkBox);
		}
		
		setView(scrollView);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.action_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doClear();
			}
		});
		// A null listener means cancel only dismisses the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
	
	private void doClear() {
		// With nothing selected, only a toast is shown and no thread is started.
		if (selectedActions.size() == 0) {
			Toast.makeText(getContext(), R.string.clear_data_message_none_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Do UI thread tasks first...
		for (ClearAction action : selectedActions) {
			if (action.uiThreadRequired) {
				action.doClear();
			}
		}
		
		// Then do the rest in a separate thread...
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (ClearAction action : selectedActions) {
					if (!action.uiThreadRequired) {
						action.doClear();
					}
				}
				// The toast goes through uiHandler rather than being shown from this worker
				// thread. It appears only after every non-UI action has finished.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), R.string.clear_data_message_ok, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		t.start();
	}
	
	/**
	 * Synchronized so that callers on different threads would share one instance. Only the cache
	 * action calls it, and that action runs on the UI thread.
	 */
	private synchronized WebView getTempWebView() {
		if (tempWebView == null) {
			tempWebView = new WebView(getContext());
		}
		return tempWebView;
	}
	
	/**
	 * titleId labels the checkbox. uiThreadRequired decides whether doClear runs on the dialog's
	 * thread or on the background thread, and only the cache action sets it to true.
	 */
	private abstract class ClearAction {
		private final int titleId;
		private final boolean uiThreadRequired;
		
		private ClearAction(int titleId, boolean uiThreadRequired) {
			this.titleId = titleId;
			this.uiThreadRequired = uiThreadRequired;
		}
		
		abstract void doClear();
	}
	
	private class ClearCacheAction extends ClearAction {
		public ClearCacheAction() {
			/*
			 * This requires a UI thread.
			 */
			super(R.string.clear_data_option_cache, true);
		}

		@Override
		void doClear() {
			// Passing true also removes the cache files on disk, not only the in-memory cache.
			getTempWebView().clearCache(true);
		}
	}
	
	private class ClearAuthAction extends ClearAction {
		public ClearAuthAction() {
			super(R.string.clear_data_option_auth, false);
		}

		@Override
		void doClear() {
			WebViewDatabase.getInstance(getContext()).clearHttpAuthUsernamePassword();
		}
	}
	
	private class ClearCookiesAction extends ClearAction {
		public ClearCookiesAction() {
			super(R.string.clear_data_option_cookie, false);
		}

		@Override
		void doClear() {
			CookieManager.getInstance().removeAllCookie();
		}
	}
	
	private class ClearFormDataAction extends ClearAction {
		public ClearFormDataAction() {
			super(R.string.clear_data_option_form_data, false);
		}

		@Override
		void doClear() {
			WebViewDatabase.getInstance(getContext()).clearFormData();
		}
	}
	
	private class ClearHistoryAction extends ClearAction {
		public ClearHistoryAction() {
			super(R.string.clear_data_option_history, false);
		}

		@Override
		void doClear() {
			new HistoryStore(getContext()).clear(-1L);
		}
	}
	
	private class ClearWebStorageAction extends ClearAction {
		public ClearWebStorageAction() {
			super(R.string.clear_data_option_web_storage, false);
		}

		@Override
		void doClear() {
			WebStorage.getInstance().deleteAllData();
		}
	}
}
