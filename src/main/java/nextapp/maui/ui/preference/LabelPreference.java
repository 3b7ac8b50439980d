package nextapp.maui.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A label preference, acting as a plain Android Preference.
 */
public class LabelPreference extends Preference {

    /**
     * Creates a new Label preference with no attributes.
     * 
     * @param context
     *            The Context.
     */
    public LabelPreference(Context context) {
        // Passes null attributes, so the plain Preference defaults apply.
        this(context, null);
    }

    /**
     * @see android.preference.Preference#Preference(android.content.Context,
     *      android.util.AttributeSet)
     */
    public LabelPreference(Context context, AttributeSet attrs) {
        // Adds no behavior of its own beyond the Preference constructor.
        super(context, attrs);
    }
}
