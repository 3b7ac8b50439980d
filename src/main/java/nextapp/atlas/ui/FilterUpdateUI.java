/*
 * Shows a progress dialog while content filters load on a background thread, then replaces the
 * dialog's contents with the outcome. update() shows the dialog, and a worker thread calls
 * ContentFilterFactory.loadFilters with a progress listener. Each throttled progress report, and
 * the final result, is posted through a Handler made on the calling thread, so every change to the
 * dialog happens on that thread. A null result shows a failure message. Otherwise each filter is
 * listed with its name and rule count, and the cancel button is relabelled as dismiss.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

import nextapp.atlas.R;
import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.ContentFilterFactory;
import nextapp.atlas.filter.content.OnFilterLoadProgressListener;
import nextapp.atlas.ui.widget.BulletList;
import nextapp.maui.text.StringUtil;
import nextapp.maui.ui.LayoutUtil;

public class FilterUpdateUI {

    /**
     * The content layout starts with just the progress text. setLoaded clears the layout and
     * rebuilds it, so progress text set afterwards is no longer on screen.
     */
    private static class UpdateDialog extends AlertDialog {
        private final LinearLayout contentLayout;
        private final TextView progressMessageView;
        private final Resources res;
        private final int sp10;

        private UpdateDialog(Context context) {
            super(context);
            this.res = context.getResources();
            this.sp10 = LayoutUtil.spToPx(context, 10);
            setTitle(R.string.filter_update_dialog_title);
            // setLoaded() later relabels this same button to "dismiss".
            setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UpdateDialog.this.cancel();
                }
            });
            this.contentLayout = new LinearLayout(context);
            this.contentLayout.setOrientation(LinearLayout.VERTICAL);
            this.contentLayout.setPadding(this.sp10, this.sp10, this.sp10, this.sp10);
            this.progressMessageView = new TextView(context);
            this.progressMessageView.setText(R.string.filter_update_dialog_message_progress_initial);
            this.contentLayout.addView(this.progressMessageView);
            setView(this.contentLayout);
            // Only the button or the back key closes the dialog while it is loading. Touches
            // outside it are ignored.
            setCanceledOnTouchOutside(false);
        }

        private void setProgressData(String uri, long bytesLoaded) {
            this.progressMessageView.setText(this.res.getString(R.string.filter_update_dialog_message_progress_data, uri, StringUtil.formatBytes(bytesLoaded, false)));
        }

        private void setProgressRules(String uri, int rulesLoaded) {
            this.progressMessageView.setText(this.res.getString(R.string.filter_update_dialog_message_progress_rules, rulesLoaded));
        }

        private void setLoaded(Collection<ContentFilter> filters) {
            Context context = getContext();
            this.contentLayout.removeAllViews();
            if (filters == null) {
                TextView messageView = new TextView(context);
                messageView.setText(R.string.filter_update_dialog_message_fail);
                this.contentLayout.addView(messageView);
            } else {
                TextView messageView = new TextView(context);
                messageView.setText(R.string.filter_update_dialog_message_complete);
                this.contentLayout.addView(messageView);
                BulletList bulletList = new BulletList(context);
                for (ContentFilter filter : filters) {
                    bulletList.addBullet(this.res.getString(R.string.filter_update_dialog_filter_bullet_format, filter.getName(), filter.getRuleCount()));
                }
                this.contentLayout.addView(bulletList);
            }
            // getButton returns the button only after the dialog has been shown, and update()
            // shows it before any result can be posted.
            getButton(BUTTON_NEGATIVE).setText(R.string.action_dismiss);
        }
    }

    public static void update(final Context context, final boolean forceUpdate) {
        // The Handler binds to the calling thread, so update() must be called on a thread with a
        // Looper, normally the UI thread.
        final Handler uiHandler = new Handler();
        final UpdateDialog dialog = new UpdateDialog(context);
        dialog.show();
        Thread t = new Thread(new Runnable() {
            // Only the worker thread's progress callbacks read and write this value. It starts at
            // 0, so the first callback always passes the throttle.
            long lastUpdateTime;

            public void run() {
                OnFilterLoadProgressListener onFilterProgressListener = new OnFilterLoadProgressListener() {
                    public void onFilterLoadProgress(final String uri, final long bytesLoaded, final int rulesLoaded) {
                        long time = System.currentTimeMillis();
                        // Throttle UI updates to one every 200ms.
                        if (time - lastUpdateTime > 200) {
                            lastUpdateTime = time;
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    // Any positive byte count selects the data message. A count of
                                    // 0 or less selects the rule-count message.
                                    if (bytesLoaded > 0) {
                                        dialog.setProgressData(uri, bytesLoaded);
                                    } else {
                                        dialog.setProgressRules(uri, rulesLoaded);
                                    }
                                }
                            });
                        }
                    }
                };
                // Blocks this worker thread until loading ends. forceUpdate is passed straight
                // through to the factory.
                final Collection<ContentFilter> filters = ContentFilterFactory.loadFilters(context, forceUpdate, onFilterProgressListener);
                // Posted from the same thread through the same Handler as every progress update,
                // so it runs after all of them, and no late progress text overwrites the result.
                uiHandler.post(new Runnable() {
                    public void run() {
                        dialog.setLoaded(filters);
                    }
                });
            }
        });
        t.start();
    }
}
