/*
 * Vertical list where each added entry becomes a horizontal row holding a bullet character
 * followed by the given text.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;

public class BulletList extends LinearLayout {
    /**
     * Ten sp converted to pixels once; used as the bullet's left and right margin.
     */
    private final int sp10;

    public BulletList(Context context) {
        this(context, null);
    }

    public BulletList(Context context, AttributeSet attrs) {
        super(context, attrs);
        sp10 = LayoutUtil.spToPx(context, 10);
        setOrientation(VERTICAL);
    }

    public void addBullet(int resId) {
        addBullet(getResources().getString(resId));
    }

    /**
     * Appends a new row below earlier ones; the margins keep the bullet apart from both the edge
     * and the text.
     */
    public void addBullet(CharSequence text) {
        Context context = getContext();

        LinearLayout lineLayout = new LinearLayout(context);

        TextView bullet = new TextView(context);
        bullet.setLayoutParams(LayoutUtil.linearWithMargins(false, sp10, 0, sp10, 0));
        bullet.setText("\u2022");
        lineLayout.addView(bullet);

        TextView textView = new TextView(context);
        textView.setText(text);
        lineLayout.addView(textView);
        addView(lineLayout);
    }
}
