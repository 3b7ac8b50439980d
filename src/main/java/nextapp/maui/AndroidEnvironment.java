package nextapp.maui;

import android.os.Build;

/**
 * Facts about the platform the application runs on.
 */
public class AndroidEnvironment {

    /**
     * API level of the running platform.
     */
    public static final int SDK = Build.VERSION.SDK_INT;
}
