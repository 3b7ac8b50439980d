/*
 * Builds the overlay for the atlas:plus address. If the Plus module is reported available, it
 * shows an installed layout. Otherwise it shows an offer layout whose purchase button sends an
 * upgrade broadcast within the app.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import nextapp.atlas.AppSettings;
import nextapp.atlas.R;

public class PlusOverlayFactory implements WindowView.OverlayFactory {
    @Override
    public String getBaseUrl() {
        return "atlas:plus";
    }
    
    @Override
    public String getTitle(Context context, String url) {
        return context.getString(R.string.title_plus);
    }
    
    @Override
    public View newInstance(final Context context, WindowView windowView) {
        View view;
        // The module state is checked each time an overlay is built, so it reflects the current
        // settings.
        if (AppSettings.getModuleStatePlus(context).available) {
            view = LayoutInflater.from(context).inflate(R.layout.overlay_plus_installed, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.overlay_plus, null);
            Button purchaseButton = (Button) view.findViewById(R.id.purchase);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent only through the app-local broadcast manager, so only receivers
                    // registered there see it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("nextapp.atlas.ACTION.INITIATE_UPGRADE"));
                }
            });
        }
        return view;
    }
}
