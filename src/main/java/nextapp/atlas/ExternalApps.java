/*
 * Fixed read-only set of package names; isPriorityExternalApp is an exact, case-sensitive
 * membership test.
 */
package nextapp.atlas;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ExternalApps {
    private static final Collection<String> appNames;
    
    static {
        Collection<String> names = new HashSet<String>();

        names.add("com.google.android.apps.maps");
        names.add("com.google.android.youtube");
        names.add("com.android.vending");

        appNames = Collections.unmodifiableCollection(names);
    }
    
    public static boolean isPriorityExternalApp(final String appName) {
        return appNames.contains(appName);
    }
}
