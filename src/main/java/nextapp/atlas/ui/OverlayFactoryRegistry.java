/*
 * Maps base URLs to overlay factories, filled with four factories when the class first loads. get
 * drops any query string before the lookup, e.g. "x?a=1" finds the factory for "x", and returns
 * null when nothing matches. Registering a base URL again replaces the earlier factory.
 */
package nextapp.atlas.ui;

import java.util.HashMap;
import java.util.Map;

public class OverlayFactoryRegistry {
    private static final Map<String, WindowView.OverlayFactory> overlayFactoryMap = new HashMap<String, WindowView.OverlayFactory>();

    public static void register(WindowView.OverlayFactory factory) {
        overlayFactoryMap.put(factory.getBaseUrl(), factory);
    }

    public static WindowView.OverlayFactory get(String url) {
        // Only the first '?' splits, so everything after it is ignored for the lookup.
        int questionMarkIndex = url.indexOf('?');
        String baseUrl = questionMarkIndex == -1 ? url : url.substring(0, questionMarkIndex);
        return overlayFactoryMap.get(baseUrl);
    }

    static {
        register(new BookmarkOverlayFactory());
        register(new PropertiesOverlayFactory());
        register(new CrashRecoveryOverlayFactory());
        register(new PlusOverlayFactory());
    }
}
