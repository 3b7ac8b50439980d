/*
 * A PropertiesTable that starts with one row showing whether the window's site data is in desktop
 * mode.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;

import nextapp.atlas.model.WindowModel;

/**
 * The lint check is silenced because this view needs a WindowModel and so lacks the standard view
 * constructors.
 */
@SuppressLint("ViewConstructor")
public class PropertiesOverlay extends PropertiesTable {
    
    public PropertiesOverlay(Context context, final WindowModel windowModel) {
        super(context);

        addProperty("Desktop Mode", windowModel.getSiteData().isDesktopMode());
    }

}
