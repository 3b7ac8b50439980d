/*
 * Shows recent log output in a line-numbered, fixed-font text view and lets the user copy it to
 * the clipboard through the floating button. onCreate sets up the handler, toolbar and button,
 * then calls loadLog, which reads lines on a background thread and posts showLog back through the
 * handler. logLines is state shared by the worker thread, showLog and copyLogToClipboard, and it
 * stays null until the read finishes.
 */
package nextapp.atlas.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.log.LogReader;
import nextapp.atlas.ui.widget.TextDocumentView;

public class LogActivity extends AppCompatActivity {
    private Handler handler;
    private List<String> logLines;

    /**
     * Appends a newline after each line, so lines "a" and "b" become "a\nb\n". Returns false
     * without touching the clipboard while the log is still loading, which keeps the snackbar
     * hidden.
     */
    private boolean copyLogToClipboard() {
        if (logLines == null) {
            return false;
        }
        StringBuilder out = new StringBuilder();
        for (String line : logLines) {
            out.append(line);
            out.append('\n');
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Atlas System Log", out));
        return true;
    }

    private void showLog() {
        TextDocumentView lineNumberTextView = new TextDocumentView(this);
        lineNumberTextView.setLineNumbersEnabled(true);
        lineNumberTextView.setFixedFont(true);
        lineNumberTextView.setLines(logLines);

        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.content);
        // Clears earlier content so that a repeated call replaces the view rather than stacking a
        // second one.
        layout.removeAllViews();
        layout.addView(lineNumberTextView);
    }

    private void loadLog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads up to 1000 log lines for the given tags off the UI thread.
                logLines = LogReader.read(LogActivity.this, new String[]{
                        "nextapp.atlas", "AndroidRuntime", "dalvikvm"}, 1000);

                // The handler was created on the UI thread in onCreate, so showLog's view work
                // runs there rather than on this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLog();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before loadLog starts, since the worker posts through it.
        handler = new Handler();

        setContentView(R.layout.activity_log);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (copyLogToClipboard()) {
                    Snackbar.make(view, R.string.toast_log_copied, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Runs last, after setContentView, because showLog looks up R.id.content in this layout.
        loadLog();
    }
}
