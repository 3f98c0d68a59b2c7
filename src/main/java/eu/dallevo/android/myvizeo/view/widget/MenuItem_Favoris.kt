package eu.dallevo.android.myvizeo.view.widget

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import eu.dallevo.android.g2018lib2.R

/**
 * The favorites item widget
 * @property textView TextView?
 * @property iconView ImageView?
 */
class MenuItem_Favoris : LinearLayout {

    private var textView: TextView? = null
    private var iconView: ImageView? = null

    constructor(context: Context?) : super(context) {
        initView(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(attrs)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initView(attrs)
    }

    /**
     * Init the view according to the attributes
     * @param attrs AttributeSet?
     */
    fun initView(attrs: AttributeSet?) {
        with(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater) {
            // attachToRoot is true, so the layout's views become children of this widget and the
            // findViewById calls below can find them. Inflation must come first.
            inflate(R.layout.layout_menu_favoris, this@MenuItem_Favoris, true)
        }
        textView = findViewById(R.id.label_textview)
        iconView = findViewById(R.id.icon)

        if (attrs != null) {
            // Reads by position in the styleable array: index 1 gives the label text and index 0
            // the icon drawable. A missing text attribute leaves an empty label.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuItem_Favoris)
            try {
                val nbMaxLabelLines = typedArray.getString(1)
                textView?.text = nbMaxLabelLines ?: ""
                (typedArray.getDrawable(0)).let { drawable ->
                    iconView?.setImageDrawable(drawable)
                }
            } catch (e: Exception) {
            } finally {
                // Recycled in finally so the TypedArray is released even when reading an attribute
                // throws.
                typedArray.recycle()
            }
        }
    }

    /**
     * Sets the style of the view
     */
    fun setBackgroundSelectable() {
        with(context) {
            val attrs = intArrayOf(android.R.attr.selectableItemBackground)
            val ta = obtainStyledAttributes(attrs)
            val drawableFromTheme = ta.getDrawable(0)
            // The drawable is read before recycle, because the TypedArray must not be used after
            // it is recycled.
            ta.recycle()
            background = drawableFromTheme
        }
    }

    /**
     * Sets the content of the view
     * @param text String
     * @param icon Int
     */
    fun setValue(text: String, icon: Int) {
        textView?.text = text
        iconView?.setImageResource(icon)
    }

    /**
     * Sets the content of the view
     * @param value Int
     * @param icon Int
     */
    fun setValue(value: Int, icon: Int) {
        // Here value is a string resource id, not literal text.
        textView?.setText(value)
        iconView?.setImageResource(icon)
    }

    /**
     * Sets the text of the view
     * @param text String
     */
    fun setText(text: String) {
        textView?.text = text
    }
}
