/*
 * Creates drawables in a way that fits the running platform. A static block looks up, by
 * reflection and only once, the BitmapDrawable constructor that takes Resources and a Bitmap.
 * newBitmapDrawable uses that constructor when it was found. It falls back to the bitmap-only
 * constructor when the lookup failed or the reflective call throws. newDrawableState builds a
 * fresh drawable from a drawable's constant state.
 */
package nextapp.maui.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DrawableUtil {

    /**
     * Set only by the static block below; callers can read it to learn whether the Resources-aware
     * constructor exists.
     */
    public static boolean SDK_4_BITMAP_DRAWABLE_SUPPORT;
    private static Constructor SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR;
    
    static {
        Constructor constructor = null;
        boolean success = false;
        try {
            // Any of the caught lookup failures leaves success false, and the flag and constructor
            // then stay false and null.
            constructor = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);
            success = true;
        } catch (IllegalArgumentException e) { 
        } catch (SecurityException e) { 
        } catch (NoSuchMethodException e) { }
        if (success) {
            SDK_4_BITMAP_DRAWABLE_SUPPORT = true;
            SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR = constructor;
        } else {
            SDK_4_BITMAP_DRAWABLE_SUPPORT = false;
            SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR = null;
        }
    }

    public static Drawable newDrawableState(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState constantState = drawable.getConstantState();
        // A drawable with no constant state is returned itself, so the caller may get back the
        // same instance it passed in.
        return constantState == null ? drawable : constantState.newDrawable();
    }

    public static BitmapDrawable newBitmapDrawable(Resources resources, Bitmap bitmap) {
        if (SDK_4_BITMAP_DRAWABLE_SUPPORT) {
            try {
                // The result is cast because Constructor is used raw here, so newInstance returns
                // Object.
                return (BitmapDrawable) SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR.newInstance(resources, bitmap);
            } catch (IllegalArgumentException e) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", e);
            } catch (IllegalAccessException e) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", e);
            } catch (InstantiationException e) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", e);
            } catch (InvocationTargetException e) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", e);
            }
        }
        // Reached when the constructor is absent or the reflective call threw; the drawable is
        // then built without the Resources argument.
        return new BitmapDrawable(bitmap);
    }
}
