/*
 * Probes the platform once, at class load and by reflection, for the translucent status and
 * navigation window flags and for the View methods that set fitsSystemWindows and system UI
 * visibility, and keeps the results in static final fields. The public methods then set or clear
 * those flags on an activity's window, call fitsSystemWindows reflectively, and read bar heights
 * from platform dimension resources. A second, lazily loaded check looks for a particular system
 * shared library and reads a vendor View flag, caching the result after the first call. Methods
 * that depend on a probed capability return without effect when it is missing.
 */
package nextapp.maui.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nextapp.maui.AndroidEnvironment;

public class SystemTranslucency {
    /**
     * True only when SDK is at least 19 and both flag constants below were read; otherwise both
     * flag fields stay 0.
     */
    private static final boolean TRANSLUCENCY_SUPPORT;
    private static final int FLAG_TRANSLUCENT_NAVIGATION;
    private static final int FLAG_TRANSLUCENT_STATUS;

    /**
     * Each method handle is null when the SDK is below its threshold or the lookup failed, so
     * callers test for null before invoking.
     */
    private static final Method METHOD_VIEW_FITS_SYSTEM_WINDOWS;
    private static final Method METHOD_VIEW_GET_SYSTEM_UI_VISIBILITY;
    private static final Method METHOD_VIEW_SET_SYSTEM_UI_VISIBILITY;

    static {
        // Starts true and is cleared by any failed probe, so support requires both flags to be
        // found.
        boolean translucencySupport = true;
        int flagTranslucentStatus = 0;
        int flagTranslucentNavigation = 0;

        // Below SDK 19 the fields are never queried, leaving both flags at 0.
        if (AndroidEnvironment.SDK < 19) {
            translucencySupport = false;
        } else {
            // The constant is looked up by name, so a platform without it yields null instead of a
            // linkage failure.
            Integer translucentStatusCandidate = getIntFieldValue(WindowManager.LayoutParams.class,
                    "FLAG_TRANSLUCENT_STATUS");
            if (translucentStatusCandidate == null) {
                translucencySupport = false;
            } else {
                flagTranslucentStatus = translucentStatusCandidate.intValue();
            }

            Integer translucentNavigationCandidate = getIntFieldValue(WindowManager.LayoutParams.class,
                    "FLAG_TRANSLUCENT_NAVIGATION");
            if (translucentNavigationCandidate == null) {
                translucencySupport = false;
            } else {
                flagTranslucentNavigation = translucentNavigationCandidate.intValue();
            }
        }

        // Static finals are assigned exactly once, from the locals, after every probe has
        // finished.
        TRANSLUCENCY_SUPPORT = translucencySupport;
        FLAG_TRANSLUCENT_NAVIGATION = flagTranslucentNavigation;
        FLAG_TRANSLUCENT_STATUS = flagTranslucentStatus;
    }

    static {
        Method viewFitsSystemWindows = null;
        Method viewGetSystemUIVisibility = null;
        Method viewSetSystemUIVisibility = null;

        // The fitsSystemWindows setter is resolved only from SDK 19, the same threshold as
        // translucency support.
        if (AndroidEnvironment.SDK >= 19) {
            try {
                viewFitsSystemWindows = View.class.getMethod("setFitsSystemWindows", boolean.class);
            } catch (SecurityException e) {
                // Ignore.
            } catch (NoSuchMethodException e) {
                // Ignore.
            }
        }

        // If either lookup throws, both handles are reset to null, so the getter and setter are
        // always both set or both null.
        if (AndroidEnvironment.SDK >= 14) {
            try {
                viewSetSystemUIVisibility = View.class.getMethod("setSystemUiVisibility", int.class);
                viewGetSystemUIVisibility = View.class.getMethod("getSystemUiVisibility");
            } catch (SecurityException e) {
                viewSetSystemUIVisibility = null;
                viewGetSystemUIVisibility = null;
            } catch (NoSuchMethodException e) {
                viewSetSystemUIVisibility = null;
                viewGetSystemUIVisibility = null;
            }
        }

        METHOD_VIEW_FITS_SYSTEM_WINDOWS = viewFitsSystemWindows;
        METHOD_VIEW_GET_SYSTEM_UI_VISIBILITY = viewGetSystemUIVisibility;
        METHOD_VIEW_SET_SYSTEM_UI_VISIBILITY = viewSetSystemUIVisibility;
    }

    /**
     * Returns the value of a public static int field, boxed, or null when the field is missing or
     * cannot be read as an int; passing null as the instance works because the field is static.
     */
    private static Integer getIntFieldValue(Class c, String name) {
        Integer value = null;
        try {
            Field f = c.getField(name);
            value = Integer.valueOf(f.getInt(null));
        } catch (NoSuchFieldException e) {
            // Ignore
        } catch (IllegalArgumentException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        }
        return value;
    }

    /**
     * Determines whether the device provides a proprietary transparency flag.
     *
     * @param activity The Activity.
     * @return True if a proprietary transparency flag is available.
     */
    public static boolean isProprietarySupport(Activity activity) {
        // The first call does the lookup; later calls reuse the cached flag, and 0 means no
        // support.
        loadProprietaryTransparencyFlag(activity);
        return proprietaryTransparencyFlag != 0;
    }

    /**
     * Marked loaded in a finally block, so a negative or failed lookup is cached too and never
     * retried.
     */
    private static boolean proprietaryTransparencyFlagLoaded;
    private static int proprietaryTransparencyFlag;
    /**
     * The test before the lock lets calls after the first load return without synchronizing.
     */
    private static void loadProprietaryTransparencyFlag(Activity activity) {
        // Check for the "touchwiz" shared library, which indicates proprietary translucency support.
        if (proprietaryTransparencyFlagLoaded) {
            return;
        }

        synchronized (SystemTranslucency.class) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                // A null library list is treated as no support; the finally block still marks the
                // result as loaded.
                String[] sharedLibraries = packageManager.getSystemSharedLibraryNames();
                if (sharedLibraries == null) {
                    return;
                }

                String field = null;
                // The whole list is scanned, and a field name is chosen only for an exact name
                // match.
                for (String lib : sharedLibraries) {
                    if ("touchwiz".equals(lib)) {
                        field = "SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND";
                    }
                }
                if (field == null) {
                    return;
                }

                try {
                    Field f = View.class.getField(field);
                    // Only an int-typed field is accepted; any other type leaves the flag at 0.
                    if (f.getType() == int.class) {
                        proprietaryTransparencyFlag = f.getInt(null);
                    }
                } catch (SecurityException e) {
                    // Ignore
                } catch (NoSuchFieldException e) {
                    // Ignore
                } catch (IllegalArgumentException e) {
                    // Ignore
                } catch (IllegalAccessException e) {
                    // Ignore
                }
            } finally {
                // Runs on the early returns as well, so every path through the load marks it done.
                proprietaryTransparencyFlagLoaded = true;
            }
        }
    }

    /**
     * getIdentifier returns 0 when the platform defines no such dimension, and the height is then
     * reported as 0 pixels; landscape uses a separate resource name.
     */
    public static int getNavigationBarHeight(Resources resources, boolean isLandscape) {
        int heightResId = resources.getIdentifier(isLandscape ? "navigation_bar_height_landscape"
                : "navigation_bar_height", "dimen", "android");
        return heightResId == 0 ? 0 : resources.getDimensionPixelSize(heightResId);
    }

    public static int getStatusBarHeight(Resources resources) {
        int heightResId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return heightResId == 0 ? 0 : resources.getDimensionPixelSize(heightResId);
    }

    /**
     * Does nothing when the flags were not found.
     */
    public static void setEnabled(Activity activity, boolean enabled) {
        if (TRANSLUCENCY_SUPPORT) {
            setEnabledNative(activity, enabled);
        }
    }

    @TargetApi(19)
    private static void setEnabledNative(Activity activity, boolean enabled) {
        Window w = activity.getWindow();
        if (enabled) {
            // Passing the same bits as value and mask turns both flags on and leaves every other
            // window flag unchanged.
            w.setFlags(FLAG_TRANSLUCENT_NAVIGATION | FLAG_TRANSLUCENT_STATUS,
                    FLAG_TRANSLUCENT_NAVIGATION | FLAG_TRANSLUCENT_STATUS);
        } else {
            w.clearFlags(FLAG_TRANSLUCENT_NAVIGATION | FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Read-modify-write of the decor view's system UI visibility. For example, with visibility
     * 0b0011 and a flag of 0b0100, enabling gives 0b0111 and disabling gives 0b0011, so other bits
     * are kept.
     */
    @TargetApi(14)
    private static void setEnabledProprietary(Activity activity, boolean enabled) {
        loadProprietaryTransparencyFlag(activity);

        // Checking only the setter is enough, because the static initializer keeps the getter
        // non-null whenever the setter is.
        if (!proprietaryTransparencyFlagLoaded || proprietaryTransparencyFlag == 0
                || METHOD_VIEW_SET_SYSTEM_UI_VISIBILITY == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        try {
            // invoke returns a boxed Integer, which the cast unboxes.
            int uiVisibility = (Integer) METHOD_VIEW_GET_SYSTEM_UI_VISIBILITY.invoke(decorView);
            if (enabled) {
                uiVisibility |= proprietaryTransparencyFlag;
            } else {
                uiVisibility &= ~proprietaryTransparencyFlag;
            }

            METHOD_VIEW_SET_SYSTEM_UI_VISIBILITY.invoke(decorView, uiVisibility);
        } catch (IllegalArgumentException e) {
            // Reflection failures are logged and swallowed, leaving visibility as it was.
            Log.w("nextapp.atlas", "Unexpected reflection error.", e);
        } catch (IllegalAccessException e) {
            Log.w("nextapp.atlas", "Unexpected reflection error.", e);
        } catch (InvocationTargetException e) {
            Log.w("nextapp.atlas", "Unexpected reflection error.", e);
        }
    }

    /**
     * Silently skipped when the setter handle is null, that is below SDK 19 or after a failed
     * lookup.
     */
    @TargetApi(19)
    public static void setViewFitsSystemWindows(View v, boolean fitsSystemWindows) {
        if (METHOD_VIEW_FITS_SYSTEM_WINDOWS != null) {
            try {
                // The boolean is autoboxed into the argument array that invoke expects.
                METHOD_VIEW_FITS_SYSTEM_WINDOWS.invoke(v, new Object[]{fitsSystemWindows});
            } catch (IllegalArgumentException e) {
                Log.w("nextapp.atlas", "Unexpected reflection error.", e);
            } catch (IllegalAccessException e) {
                Log.w("nextapp.atlas", "Unexpected reflection error.", e);
            } catch (InvocationTargetException e) {
                Log.w("nextapp.atlas", "Unexpected reflection error.", e);
            }
        }
    }
}
