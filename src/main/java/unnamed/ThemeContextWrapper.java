/*
 * Wraps a Context so that its resources come from TintingResources, or from VectorTintingResources
 * with a theme copied from the base context when VectorTintingResources.isSupported() is true.
 * wrap() returns the context unchanged when it is already a wrapper or its resources are already
 * one of those classes. Otherwise it reuses a live wrapper for the same base context from a static
 * list of weak references, creating one only when none matches. The list is guarded by one lock,
 * and dead references are pruned on every call that finds the list already created.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ThemeContextWrapper extends ContextWrapper {

    private static final Object lock = new Object();
    /**
     * Weak references keep this list from holding wrappers alive; it is created lazily and read or
     * changed only while holding lock.
     */
    private static ArrayList<WeakReference<ThemeContextWrapper>> wrappers;

    public static Context wrap(Context context) {
        if (!shouldWrap(context)) {
            return context;
        }
        synchronized (lock) {
            if (wrappers == null) {
                wrappers = new ArrayList<>();
            } else {
                for (int index = wrappers.size() - 1; index >= 0; index--) {
                    WeakReference<ThemeContextWrapper> ref = wrappers.get(index);
                    if (ref == null || ref.get() == null) {
                        wrappers.remove(index);
                    }
                }
                for (int index = wrappers.size() - 1; index >= 0; index--) {
                    WeakReference<ThemeContextWrapper> ref = wrappers.get(index);
                    ThemeContextWrapper wrapper = ref != null ? ref.get() : null;
                    // Matching uses identity (==) on the base context, so a wrapper is reused only
                    // for the very same Context object.
                    if (wrapper != null && wrapper.getBaseContext() == context) {
                        return wrapper;
                    }
                }
            }
            ThemeContextWrapper wrapper = new ThemeContextWrapper(context);
            wrappers.add(new WeakReference<>(wrapper));
            return wrapper;
        }
    }

    /**
     * Below Lollipop, wrapping needs only that the context is not already wrapped; from Lollipop
     * on it also needs VectorTintingResources.isSupported(). A null context throws
     * NullPointerException at getResources().
     */
    private static boolean shouldWrap(Context context) {
        return !(context instanceof ThemeContextWrapper) &&
                !(context.getResources() instanceof TintingResources) &&
                !(context.getResources() instanceof VectorTintingResources) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || VectorTintingResources.isSupported());
    }

    private final Resources.Theme wrappedTheme;
    private final Resources wrappedResources;

    private ThemeContextWrapper(Context context) {
        super(context);
        // Only this branch gets its own theme: a new theme from the wrapped resources, seeded with
        // setTo from the base theme. The other branch leaves wrappedTheme null, so getTheme and
        // setTheme defer to the base context.
        if (VectorTintingResources.isSupported()) {
            wrappedResources = new VectorTintingResources(this, context.getResources());
            wrappedTheme = wrappedResources.newTheme();
            wrappedTheme.setTo(context.getTheme());
        } else {
            wrappedResources = new TintingResources(this, context.getResources());
            wrappedTheme = null;
        }
    }

    @Override
    public Resources.Theme getTheme() {
        return wrappedTheme == null ? super.getTheme() : wrappedTheme;
    }

    @Override
    public void setTheme(int resId) {
        if (wrappedTheme == null) {
            super.setTheme(resId);
        } else {
            // force=true makes the style's attributes overwrite values already present in the
            // wrapped theme.
            wrappedTheme.applyStyle(resId, true);
        }
    }

    @Override
    public Resources getResources() {
        return wrappedResources;
    }

    @Override
    public AssetManager getAssets() {
        return wrappedResources.getAssets();
    }

}
