/*
 * A full-width panel is built in code, with a coloured title, a message, and a row of two
 * equal-weight buttons. "Wait" detaches the panel and then calls onWait. "Restart" ignores a short
 * tap apart from a hint toast. Only a long press detaches the panel and then calls onCloseApp. The
 * listener is dereferenced in both handlers, so it must be non-null.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * Overlay shown when a window fails to respond, offering to wait or to restart the app.
 */
@SuppressLint("ViewConstructor")
public class WebViewFailOverlay extends LinearLayout {
    private final Resources res;
    /**
     * Padding in pixels for 10sp, used around the title, the message and the button row.
     */
    private final int sp10;

    public WebViewFailOverlay(Context context, int tryCount, final OnResponseListener onResponseListener) {
        super(context);

        res = context.getResources();
        sp10 = LayoutUtil.spToPx(context, 10);

        setOrientation(VERTICAL);

        setBackgroundColor(0xffffffcf);

        TextView tv = new TextView(context);
        tv.setText(R.string.window_timeout_dialog_title);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(res.getColor(R.color.error_bg));
        tv.setTypeface(Typefaces.LIGHT);
        tv.setTextSize(20);
        tv.setPadding(sp10, sp10, sp10, sp10);
        // Each part is added as a full-width child in order: title, message, then button row.
        tv.setLayoutParams(LayoutUtil.linear(true, false, 1));
        addView(tv);

        tv = new TextView(context);
        tv.setText(R.string.window_timeout_dialog_message);
        tv.setPadding(sp10, sp10, sp10, sp10);
        tv.setLayoutParams(LayoutUtil.linear(true, false, 1));
        addView(tv);

        LinearLayout ll = new LinearLayout(context);
        ll.setPadding(sp10, sp10, sp10, sp10);
        ll.setLayoutParams(LayoutUtil.linear(true, false, 1));
        addView(ll);

        Button b = new Button(context);
        b.setText(R.string.window_timeout_dialog_option_wait);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeSelf();
                onResponseListener.onWait();
            }
        });
        b.setLayoutParams(LayoutUtil.linear(true, true, 1));
        ll.addView(b);
        b = new Button(context);
        b.setText(R.string.window_timeout_dialog_option_restart);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short press only shows a toast pointing to the long press, so a stray tap
                // cannot close the app.
                Toast.makeText(context, R.string.window_timeout_dialog_option_restart_long_click_toast, Toast.LENGTH_SHORT).show();
            }
        });
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                removeSelf();
                onResponseListener.onCloseApp();
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        b.setLayoutParams(LayoutUtil.linear(true, true, 1));
        ll.addView(b);
    }

    /**
     * The panel is removed only if it is still a child of a ViewGroup parent. A second tap after
     * it has been detached does no harm, though the listener is still called each time.
     */
    private void removeSelf() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            if (parentView.indexOfChild(this) != -1) {
                parentView.removeView(this);
            }
        }
    }

    public interface OnResponseListener {
        void onWait();

        void onCloseApp();
    }
}
