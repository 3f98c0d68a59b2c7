/*
 * Stand-in for biz.kasual's MaterialNumberPicker library, which no registry serves: the platform
 * NumberPicker (min, max, value and its change listener) under the library's name, with the range and
 * start value a layout gives through the library's attributes (npMinValue, npMaxValue, npDefaultValue,
 * declared in res/values/ui_live.xml). Called members only.
 */
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import eu.dallevo.android.myvizeo.R;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        readRange(context, attrs);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readRange(context, attrs);
    }

    private void readRange(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        setMinValue(a.getInt(R.styleable.MaterialNumberPicker_npMinValue, 0));
        setMaxValue(a.getInt(R.styleable.MaterialNumberPicker_npMaxValue, 0));
        setValue(a.getInt(R.styleable.MaterialNumberPicker_npDefaultValue, getMinValue()));
        a.recycle();
    }
}
