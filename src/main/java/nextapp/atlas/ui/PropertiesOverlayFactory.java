/*
 * Overlay factory for the atlas:properties address. Each call builds a new PropertiesTable holding
 * the desktop-mode flag read from the given window's model. The title comes from a string
 * resource.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.View;

import nextapp.atlas.R;
import nextapp.atlas.model.WindowModel;

public class PropertiesOverlayFactory implements WindowView.OverlayFactory {
    @Override
    public String getBaseUrl() {
        return "atlas:properties";
    }
    
    @Override
    public View newInstance(Context context, WindowView windowView) {
        WindowModel windowModel = windowView.getModel();
        
        PropertiesTable table = new PropertiesTable(context);
        table.addProperty("Desktop Mode", windowModel.getSiteData().isDesktopMode());
        return table;
    }
    
    @Override
    public String getTitle(Context context, String url) {
        return context.getString(R.string.properties_overlay_title);
    }
}
