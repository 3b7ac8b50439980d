/*
 * Turns off a ListView's overscroll footer where the platform offers it. When the class loads,
 * setOverscrollFooter is looked up by reflection only if AndroidEnvironment.SDK is at least 9.
 * disableOverscrollFooter calls it with a null drawable, and does nothing if the lookup failed.
 * Failures of the reflective call are logged as warnings.
 */
package nextapp.maui.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nextapp.maui.AndroidEnvironment;

public class ListViewUtil {

    private static final Method setOverscrollFooterMethod;

    static {
        Method method = null;
        if (AndroidEnvironment.SDK >= 9) {
            try {
                method = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
            } catch (SecurityException e) { 
            } catch (NoSuchMethodException e) { }
        }
        // Stays null below SDK 9 or when the lookup threw, which makes disableOverscrollFooter do
        // nothing.
        setOverscrollFooterMethod = method;
    }
    
    public static void disableOverscrollFooter(ListView listView) {
        if (setOverscrollFooterMethod != null) {
            try {
                // The null is wrapped in an Object array so it reaches setOverscrollFooter as its
                // one Drawable argument and is not read as a null argument array.
                setOverscrollFooterMethod.invoke(listView, new Object[] { null });
            } catch (IllegalArgumentException e) { 
                Log.w("nextapp.atlas", "Forward API support reflection exception.", e);
            } catch (IllegalAccessException e) { 
                Log.w("nextapp.atlas", "Forward API support reflection exception.", e);
            } catch (InvocationTargetException e) { 
                Log.w("nextapp.atlas", "Forward API support reflection exception.", e);
            }
        }
    }
}
