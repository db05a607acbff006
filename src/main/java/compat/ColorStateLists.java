/*
 * Loads ColorStateList resources. On API 23 and newer it delegates to Context.getColorStateList.
 * Below that, it first checks a per-Context cache, then inflates the XML with the context's theme,
 * and finally falls back to ContextCompat. A cached entry carries the Configuration it was made
 * under, and a lookup under a different configuration drops the entry so the list is inflated
 * again. Drawables are loaded separately through ResourceManagerInternal.
 */
package compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorStateLists {

    /**
     * Gives each thread one reusable TypedValue, so isColorResource does not allocate on every
     * call.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * The weak keys let a context's cached lists be dropped once that Context is garbage
     * collected; each value maps a resource id to its entry.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateEntry>> colorStateCache = new WeakHashMap<>(0);
    /**
     * Guards colorStateCache and the SparseArrays inside it, which are not synchronized
     * themselves.
     */
    private static final Object cacheLock = new Object();

    private static void addToCache(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<ColorStateEntry> cache = colorStateCache.get(context);
            if (cache == null) {
                cache = new SparseArray<>();
                colorStateCache.put(context, cache);
            }
            // SparseArray.append stores the entry under resId, replacing any earlier one, and is
            // fastest when ids arrive in ascending order.
            cache.append(resId, new ColorStateEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getFromCache(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorStateEntry> cache = colorStateCache.get(context);
            if (cache != null && cache.size() > 0) {
                ColorStateEntry colorStateEntry = cache.get(resId);
                if (colorStateEntry != null) {
                    // Example: an entry inflated in portrait is not returned after a rotation
                    // changes the Configuration; it is removed and null is returned, so the caller
                    // inflates it again.
                    if (colorStateEntry.configuration.equals(context.getResources().getConfiguration())) {
                        return colorStateEntry.colorStateList;
                    }
                    cache.remove(resId);
                }
            }
            return null;
        }
    }

    public static ColorStateList loadColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        ColorStateList colorStateList = getFromCache(context, resId);
        if (colorStateList != null) {
            return colorStateList;
        }
        ColorStateList inflateColorStateList = inflateColorStateList(context, resId);
        if (inflateColorStateList != null) {
            addToCache(context, resId, inflateColorStateList);
            return inflateColorStateList;
        }
        // Reached when the resource is a plain color value or XML inflation failed.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable loadDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }

    private static TypedValue getTypedValue() {
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        return typedValue;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A resource that resolves to a plain color, such as a hex color value, is not an XML
        // file; returning null sends the caller to ContextCompat instead.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            // Closes the parser on success and on failure alike.
            xml.close();
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        // Passing true resolves references, so the type checked below belongs to the final value.
        resources.getValue(resId, typedValue, true);
        // Any type from TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT, inclusive, counts as a color
        // literal.
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with the Configuration in effect when it was inflated, which
     * getFromCache compares against the current one.
     */
    private static class ColorStateEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
