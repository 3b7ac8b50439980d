/*
 * Builds a Button with shared styling, left-aligned icon and click listener. A zero text or
 * drawable resource id, or a null listener, is simply skipped.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import nextapp.maui.ui.Typefaces;

public class UIUtil {

    public static Button newButton(Context context, int textRes, int drawableRes, View.OnClickListener onClickListener) {
        Button button = new Button(context);

        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextSize(17);
        button.setTypeface(Typefaces.LIGHT);

        if (textRes != 0) {
            button.setText(textRes);
        }

        if (drawableRes != 0) {
            // The drawable goes on the left at its intrinsic size.
            button.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(drawableRes), null, null, null);
        }

        if (onClickListener != null) {
            button.setOnClickListener(onClickListener);
        }

        return button;
    }
}
