/*
 * Browser activity that reports itself as a private browser.
 */
package nextapp.atlas.ui;

public class PrivateBrowserActivity extends BrowserActivity {
    
    @Override
    boolean isPrivateBrowser() {
        return true;
    }
}
