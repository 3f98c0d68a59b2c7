/*
 * A compound view that lets the user pick a number from 1 to 255 with three digit wheels, worth
 * 100, 10 and 1. `initView` inflates the layout, finds the three pickers and routes every wheel
 * change to `refreshValue`. `refreshValue` narrows the digit ranges so the number stays legal,
 * then rebuilds `currentValue`. Setting `value` clamps the number, splits it into digits and
 * pushes them back onto the wheels. In the layout editor the listeners are never attached and no
 * initial value is set.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.constraintlayout.widget.ConstraintLayout
import biz.kasual.materialnumberpicker.MaterialNumberPicker
import eu.dallevo.android.myvizeo.R

class PresetPicker : ConstraintLayout, NumberPicker.OnValueChangeListener {

    lateinit var picker_unite : MaterialNumberPicker // values 0-9
    lateinit var picker_dizaine: MaterialNumberPicker // values 0-9
    lateinit var picker_centaine: MaterialNumberPicker // values 0-2


    constructor(context: Context) : super(context) { initView(null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initView(attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initView(attrs) }

    fun initView(attrs: AttributeSet?){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_preset_picker, this, true)

        // Initialize variables
        picker_unite = this.findViewById<MaterialNumberPicker>(R.id.layout_preset_picker_unite)!!
        picker_dizaine = this.findViewById<MaterialNumberPicker>(R.id.layout_preset_picker_dizaine)!!
        picker_centaine = this.findViewById<MaterialNumberPicker>(R.id.layout_preset_picker_centaine)!!
        if (isInEditMode)
            return // Bail out if rendering in Android Studio layout editor

        // Initialize components
        picker_centaine.setOnValueChangedListener(this)
        picker_dizaine.setOnValueChangedListener(this)
        picker_unite.setOnValueChangedListener(this)
        // Goes through the `value` setter, so the wheels show 0, 0, 1 and the units wheel gets a
        // minimum of 1.
        value = 1

    }

    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) { refreshValue() }

    // set Values according to centaine dizaine unite
    fun refreshValue (){
        // NumberPicker clamps its current value when its max shrinks, so the number can never go
        // past 255. Example: moving the hundreds wheel to 2 while tens shows 7 forces tens to 5,
        // then units to at most 5.
        if ((picker_centaine.value == 2)) {picker_dizaine.maxValue = 5}
        else { picker_dizaine.maxValue = 9}

        if ((picker_centaine.value == 2) && (picker_dizaine.value == 5))  { picker_unite.maxValue = 5; picker_unite.minValue = 0 }
        else if ((picker_centaine.value == 0) && (picker_dizaine.value == 0))  { picker_unite.maxValue = 9; picker_unite.minValue = 1 }
        else { picker_unite.maxValue = 9; picker_unite.minValue = 0 }

        currentValue = picker_centaine.value*100 + picker_dizaine.value*10 + picker_unite.value
    }

    var value: Int
        get() = currentValue
        set(newValue) {
            // Coerce value between 1 and 255
            currentValue = if (newValue <= 0) 1 else if (newValue > 255) { 255 } else newValue

            // Update UI
            updatePickers()
        }

    private fun updatePickers() {
        // Example: 137 gives u = 137 - 13*10 = 7, d = (137 - 100) / 10 = 3, c = 1.
        val u = currentValue - ((currentValue / 10f).toInt()) * 10
        val d = ((currentValue - ((currentValue / 100f).toInt()) * 100)) / 10
        val c = (currentValue) / 100

        // Widens the ranges first, because a narrower range left from before, such as tens capped
        // at 5 or units starting at 1, would clamp the new digit. Example: 100 needs units 0.
        picker_dizaine.maxValue = 9
        picker_unite.maxValue = 9; picker_unite.minValue = 0
        picker_unite.value = u
        picker_dizaine.value = d
        picker_centaine.value = c
        refreshValue()
    }
    private var currentValue = 1
}
