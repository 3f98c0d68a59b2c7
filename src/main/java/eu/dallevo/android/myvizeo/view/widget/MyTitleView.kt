/*
 * A Leanback title area that inflates widget_title_view into itself and hands fragments a
 * TitleViewAdapter, whose titles are written into the inflated title TextView. Each constructor
 * inflates before the findViewById lookups, since those views exist only afterwards.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.TitleViewAdapter

import eu.dallevo.android.g2018lib2.R

class MyTitleView : ConstraintLayout, TitleViewAdapter.Provider {
    val adapter: TitleAdapter

    constructor(context: Context) : super(context) {
        // Attaching to this layout puts the inflated children directly under it, so findViewById
        // below can locate them.
        LayoutInflater.from(context).inflate(R.layout.widget_title_view, this, true)
        adapter = TitleAdapter()
        titleView = findViewById(R.id.title)
        subTitleView = findViewById(R.id.sub_title)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.widget_title_view, this, true)
        adapter = TitleAdapter()
        titleView = findViewById(R.id.title)
        subTitleView = findViewById(R.id.sub_title)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_title_view, this, true)
        adapter = TitleAdapter()
        titleView = findViewById(R.id.title)
        subTitleView = findViewById(R.id.sub_title)
    }

    override fun getTitleViewAdapter(): TitleViewAdapter = adapter

    val titleView: TextView
    val subTitleView: TextView

    /**
     * Inner, so setTitle can reach the enclosing view's titleView.
     */
    inner class TitleAdapter : TitleViewAdapter() {
        override fun setTitle(titleText: CharSequence?) {
            super.setTitle(titleText)
            titleView.text = titleText
        }

        /**
         * Returns a new, detached plain View on every call, not a view from the inflated layout.
         */
        override fun getSearchAffordanceView(): View = View(context)
    }
}
