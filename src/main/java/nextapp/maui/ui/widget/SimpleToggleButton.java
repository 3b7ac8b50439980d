/*
 * Toggle button whose label can be set to the same text for the plain, on and off states. A
 * resource id of 0 sets null.
 */
package nextapp.maui.ui.widget;

import android.content.Context;
import android.widget.ToggleButton;

public class SimpleToggleButton extends ToggleButton {

    public SimpleToggleButton(Context context) {
        super(context);
    }

    public void setTextAllStates(CharSequence text) {
        setText(text);
        setTextOn(text);
        setTextOff(text);
    }
    
    public void setTextAllStates(int textId) {
        setTextAllStates(textId == 0 ? null : getContext().getString(textId));
    }
}
