package nextapp.atlas;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Fixed set of app package names given priority handling.
 */
public class ExternalApps {
    private static final Collection<String> appNames;
    
    static {
        Collection<String> appNames1 = new HashSet<String>();

        appNames1.add("com.google.android.apps.maps");
        appNames1.add("com.google.android.youtube");
        appNames1.add("com.android.vending");

        appNames = Collections.unmodifiableCollection(appNames1);
    }
    
    /**
     * Exact, case-sensitive package-name match; null gives false.
     */
    public static boolean isPriorityExternalApp(final String appName) {
        return appNames.contains(appName);
    }
}
