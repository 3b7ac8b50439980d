/*
 * Lets the user choose, with a seek bar, how much recent history to delete, and deletes it through
 * HistoryStore on a worker thread. Each seek position is an Interval ordinal and the chosen
 * interval's label is shown under the bar. The Delete button passes the interval to doClearAction,
 * which calls the listener and then posts a success or failure toast on the UI thread.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import nextapp.atlas.R;
import nextapp.atlas.data.history.HistoryStore;

public class HistoryClearDialog extends AlertDialog {

	/**
	 * One minute in milliseconds.
	 */
	private static final long MINUTE = 60000;
	
	/**
	 * Declaration order sets the seek bar order, shortest first; ms is the span handed to
	 * HistoryStore.clear, for example LAST_1D is 24 * 60 * 60000 = 86,400,000, and ALL passes -1.
	 */
	public enum Interval {
		LAST_15M(15 * MINUTE, R.string.interval_last_15m),
		LAST_30M(30 * MINUTE, R.string.interval_last_30m),
		LAST_1H(60 * MINUTE, R.string.interval_last_1h),
		LAST_3H(3 * 60 * MINUTE, R.string.interval_last_3h),
		LAST_8H(8 * 60 * MINUTE, R.string.interval_last_8h),
		LAST_1D(24 * 60 * MINUTE, R.string.interval_last_1d),
		ALL(-1, R.string.interval_all);
		
		public final long ms;
		public final int resId;
		
		Interval(long ms, int resId) {
			this.ms = ms;
			this.resId = resId;
		}
	}
	
	public interface OnHistoryClearListener {
		public  void onHistoryClear(Interval interval);
	}
	
	private Interval interval = Interval.LAST_1H;
	private OnHistoryClearListener onHistoryClearListener;
	private final Resources res;
	private final Handler uiHandler;
	
	public HistoryClearDialog(Context context) {
		super(context);
		res = context.getResources();
		uiHandler = new Handler();
		
		View clearLayout = LayoutInflater.from(context).inflate(R.layout.history_clear_dialog, null);
		final SeekBar seekBar = (SeekBar) clearLayout.findViewById(R.id.interval_seek);
		// With seven intervals the bar runs from 0 to 6, one step per ordinal.
		seekBar.setMax(Interval.values().length - 1);
		final TextView statusText = (TextView) clearLayout.findViewById(R.id.interval_status);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing.
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing.
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Interval[] vals = Interval.values();
				// Ignores any progress value with no matching interval.
				if(progress < 0 || progress >= vals.length) {
					return;
				}
				interval = vals[progress];
				statusText.setText(interval.resId);
			}
		});
		// Set after the listener is attached so the status text gets filled: progress moves from 0
		// to the ordinal of LAST_1H, 2, which fires onProgressChanged.
		seekBar.setProgress(interval.ordinal());
		
		setTitle(R.string.history_clear_dialog_title);
		setView(clearLayout);

		setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.action_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doClearAction(interval);
			}
		});
		// With no listener the button only dismisses the dialog.
		setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (OnClickListener) null);
	}
	
	private void doClearAction(final Interval interval) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HistoryStore historyStore = new HistoryStore(getContext());
				// Runs off the UI thread; the listener is called from this worker thread too,
				// before the toast.
				final boolean cleared = historyStore.clear(interval.ms);
				if(onHistoryClearListener != null) {
					onHistoryClearListener.onHistoryClear(interval);
				}
				// uiHandler was created along with the dialog, so the toast is shown on that
				// thread rather than on the worker.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), cleared ? R.string.history_clear_message_ok : R.string.history_clear_message_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	public void setOnHistoryClearListener(OnHistoryClearListener onHistoryClearListener) {
		this.onHistoryClearListener = onHistoryClearListener;
	}

}
