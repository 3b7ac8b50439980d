/*
 * Opens the normal, non-private browser. On creation it starts SetupActivity for a result if
 * initial setup is incomplete; otherwise it shows the upgrade welcome when AppSettings asks for
 * it.
 */
package nextapp.atlas.ui;

import android.content.Intent;
import android.os.Bundle;

import nextapp.atlas.AppSettings;
import nextapp.atlas.Atlas;
import nextapp.atlas.Settings;

public class MainBrowserActivity extends BrowserActivity {

    @Override
    boolean isPrivateBrowser() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings settings = getSettings();
        if (!settings.isInitialSetupComplete()) {
            Intent intent = new Intent(this, SetupActivity.class);
            // The welcome check is skipped on the run that starts setup.
            startActivityForResult(intent, Atlas.REQUEST_ID_STANDARD);
        } else {
            if (AppSettings.shouldDisplayPlusWelcome(this, settings)) {
                doUpgradeWelcome();
            }
        }
    }
}
