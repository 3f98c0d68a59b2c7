/*
 * Resolves theme color attributes to a color or to a color state list, and derives a disabled
 * color from them. resolveDisabledColor prefers the not-enabled state of a stateful list.
 * Otherwise it scales the resolved color's alpha by the theme's disabledAlpha. Lookups pass the
 * attribute through one shared one-element array and recycle the typed array in a finally block.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.ColorUtils;

class ColorStateUtils {
    /**
     * Holds one TypedValue per thread, created on first use by obtainTypedValue and reused
     * afterwards.
     */
    private static final ThreadLocal<TypedValue> tlsTypedValue = new ThreadLocal<>();

    /**
     * A negative attribute matches when that state is absent, so this selects the disabled state.
     */
    static final int[] STATE_NOT_ENABLED = new int[]{-android.R.attr.state_enabled};
    static final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};
    static final int[] STATE_ACTIVATED = new int[]{android.R.attr.state_activated};
    static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    static final int[] STATE_CHECKED = new int[]{android.R.attr.state_checked};
    static final int[] STATE_SELECTED = new int[]{android.R.attr.state_selected};
    static final int[] STATE_UNFOCUSED_UNPRESSED = new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused};
    static final int[] STATE_NONE = new int[0];
    /**
     * Holds the single attribute of the current lookup, so index 0 of the typed array is that
     * attribute.
     */
    private static final int[] scratchArray = new int[1];

    public static int resolveColor(Context context, int attrColor) {
        ColorStateUtils.scratchArray[0] = attrColor;
        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, null, ColorStateUtils.scratchArray);
        try {
            // Returns 0 when the attribute does not resolve to a color.
            return typedArray.getColor(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public static ColorStateList getColorStateList(Context context, int attrColor) {
        ColorStateUtils.scratchArray[0] = attrColor;
        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, null, ColorStateUtils.scratchArray);
        try {
            return typedArray.getColorStateList(0);
        } finally {
            typedArray.recycle();
        }
    }

    public static int resolveDisabledColor(Context context, int attrColor) {
        ColorStateList colorStateList = ColorStateUtils.getColorStateList(context, attrColor);
        // A stateful list answers for the disabled state directly and falls back to its default
        // color when no entry matches.
        if (colorStateList != null && colorStateList.isStateful()) {
            return colorStateList.getColorForState(ColorStateUtils.STATE_NOT_ENABLED, colorStateList.getDefaultColor());
        } else {
            TypedValue tv = ColorStateUtils.obtainTypedValue();
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
            // Example: an opaque color with alpha 255 and a disabledAlpha of 0.3 gives round(76.5)
            // = 77 as the new alpha, with RGB unchanged.
            return ColorStateUtils.applyAlpha(context, attrColor, tv.getFloat());
        }
    }

    private static TypedValue obtainTypedValue() {
        TypedValue tv = tlsTypedValue.get();
        if (tv == null) {
            tv = new TypedValue();
            ColorStateUtils.tlsTypedValue.set(tv);
        }
        return tv;
    }

    static int applyAlpha(Context context, int attrColor, float alpha) {
        int color = ColorStateUtils.resolveColor(context, attrColor);
        int originalAlpha = Color.alpha(color);
        return ColorUtils.setAlphaComponent(color, Math.round(originalAlpha * alpha));
    }

}
