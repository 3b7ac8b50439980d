/*
 * Single-line, white, horizontally centred header text in a thin typeface at a fixed 25 sp.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class HeaderView extends TextView {
    public HeaderView(final Context context) {
        super(context);

        setTextColor(Color.WHITE);
        setSingleLine();
        setTextSize(25);

        setTypeface(Typefaces.THIN);

        setGravity(Gravity.CENTER_HORIZONTAL);

        TextPaint p = new TextPaint();
        p.setTypeface(Typefaces.THIN);
        p.setTextSize(40);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Bottom padding is 5 dp less the leading and descent of the thin face at size 40, which
        // pulls following content up toward the text's baseline.
        setPadding(0, LayoutUtil.dpToPx(context, 5), 0, (int) (-fm.leading - fm.descent) + LayoutUtil.dpToPx(context, 5));
    }
}
