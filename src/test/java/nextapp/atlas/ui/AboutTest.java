/*
 * Opens the about screen with an intent naming Atlas.ACTIVITY_ABOUT and walks its three tabs. The
 * first must show the free-mode value, the second a library name, and the third a LicenseView
 * whose first line is the licence heading, followed by more lines.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import java.util.List;
import nextapp.atlas.Atlas;
import nextapp.atlas.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void tabsShowInfoLibrariesAndLicenceText() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Atlas.ACTIVITY_ABOUT);
        AboutActivity about = (AboutActivity) Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // Runs posted work so the pager has laid out its first page before its texts are read.
        idle();
        TabLayout tabs = about.findViewById(R.id.tabs);
        View pages = about.findViewById(R.id.container);

        // The first tab's label is compared in upper case, as the tab shows it.
        assertEquals(3, tabs.getTabCount());
        assertEquals("INFO", tabs.getTabAt(0).getText().toString());
        assertTrue(texts(pages).contains(about.getString(R.string.about_value_mode_free)));

        // Selecting a tab swaps the page under the container; idle lets the change settle before
        // texts() walks it.
        tabs.getTabAt(1).select();
        idle();
        assertTrue(texts(pages).contains("JSoup"));

        tabs.getTabAt(2).select();
        idle();
        // The licence text is read only from inside the LicenseView, so its heading is the first
        // TextView.
        LicenseView licence = find(pages, LicenseView.class).get(0);
        List<String> licenceLines = texts(licence);
        assertEquals("End-User License", licenceLines.get(0));
        assertTrue(licenceLines.size() > 1);
    }
}
