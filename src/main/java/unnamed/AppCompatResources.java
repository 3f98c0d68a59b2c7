/*
 * Resolves color state lists and drawables from resource ids. On API 23 and above, color lookups
 * go straight to the Context. Below that, the code first checks a per-Context cache, then inflates
 * the XML itself and caches the result, and finally falls back to ContextCompat when inflation
 * yields nothing. A cache entry is valid only while the Resources configuration equals the one
 * stored with it. The cache is guarded by one lock. Drawable lookups are delegated to
 * ResourceManagerInternal.
 */
package unnamed;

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

public final class AppCompatResources {
    /**
     * Each thread reuses its own TypedValue, so concurrent lookups never share one.
     */
    private static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();
    /**
     * Weak keys let a Context's cache be dropped once that Context is no longer referenced
     * elsewhere.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> sColorStateCaches = new WeakHashMap<>(0);
    /**
     * Single lock for all reads and writes of the cache map and its SparseArrays.
     */
    private static final Object sColorStateCacheLock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        } else {
            // A cache hit returns at once. A miss also covers an entry that has just been dropped
            // because the configuration changed.
            ColorStateList list = getCachedColorStateList(context, resId);
            if (list != null) {
                return list;
            } else {
                list = inflateColorStateList(context, resId);
                if (list != null) {
                    addColorStateListToCache(context, resId, list);
                    return list;
                } else {
                    // Reached when the id is an inline color or inflation failed; the framework
                    // path then produces the list.
                    return ContextCompat.getColorStateList(context, resId);
                }
            }
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Inline colors are not XML, so null is returned and the caller uses ContextCompat
        // instead.
        if (isColorResource(context, resId)) {
            return null;
        } else {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(resId);

            try {
                // The current theme is passed so that theme attributes referenced in the XML
                // resolve.
                return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
            } catch (Exception e) {
                // An inflation error is logged and turned into null, which sends the caller to the
                // fallback instead of throwing.
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                return null;
            } finally {
                // The parser is closed on success and on failure alike.
                parser.close();
            }
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = sColorStateCaches.get(context);
            if (entries != null && entries.size() > 0) {
                AppCompatResources.ColorStateListCacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // A rotation or locale change alters the configuration, so an entry cached
                    // under the old one no longer matches.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }

                    // The stale entry is removed so that a fresh inflation replaces it.
                    entries.remove(resId);
                }

                return null;
            } else {
                return null;
            }
        }
    }

    private static void addColorStateListToCache(Context context, int resId, ColorStateList list) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = sColorStateCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                sColorStateCaches.put(context, entries);
            }

            // The current configuration is stored with the list so a later read can detect a
            // change. SparseArray.append behaves like put when the id is not larger than all
            // existing keys.
            entries.append(resId, new AppCompatResources.ColorStateListCacheEntry(list, context.getResources().getConfiguration()));
        }
    }

    // Value types 28..31 are inline color values rather than XML resources
    private static boolean isColorResource(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue value = getTypedValue();
        // Passing true follows references to the final value, so an alias to a color is judged by
        // the color it points to.
        resources.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    /**
     * The returned value is overwritten by the next call on the same thread, so callers must not
     * keep it.
     */
    private static TypedValue getTypedValue() {
        TypedValue value = TL_TYPED_VALUE.get();
        if (value == null) {
            value = new TypedValue();
            TL_TYPED_VALUE.set(value);
        }

        return value;
    }

    /**
     * Pairs a cached list with the configuration it was inflated under.
     */
    static class ColorStateListCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
