/*
 * Compound view that shows a title and two editable URL fields, a button that copies one URL into
 * the other, and a test button per field. The init block inflates the layout into this view and
 * attaches text watchers. After each edit they set the copy button's visibility and its rotation,
 * which points the way a click will copy, and show each test button only when its field has text.
 * A test click opens a TestRtspDialogFragment through the activity's fragment manager. Both URLs
 * are saved in a Bundle and written back after state restoration.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewParent
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import eu.dallevo.android.myvizeo.R
import unnamed.AppUtils
import androidx.fragment.app.FragmentManager
import unnamed.TestRtspDialogFragment

class Couple_URLs : androidx.constraintlayout.widget.ConstraintLayout {
    val titre: android.widget.TextView
    val button_copier_vers: android.widget.ImageView
    val editText_url_2: android.widget.EditText
    val editText_url_1: android.widget.EditText
    val panelTitre: android.view.View

    val button_tester_url1: android.widget.ImageView
    val button_tester_url2: android.widget.ImageView
    var identifiant: String? = null
    var mdp: String? = null


    public constructor(context: android.content.Context) : super(context)

    public constructor(context: android.content.Context, attributeSet: android.util.AttributeSet?) : super(context, attributeSet)

    public constructor(context: android.content.Context, attributeSet: android.util.AttributeSet?, i: Int) : super(context, attributeSet, i)

    /**
     * There is no primary constructor, so this block runs after the super call of whichever
     * constructor is used. Inflating with attachToRoot true makes the layout's views children of
     * this view, which is why the findViewById calls below can find them.
     */
    init {
        (context.getSystemService("layout_inflater") as android.view.LayoutInflater).inflate(
                R.layout.layout_couple_url, this, true)
        this.panelTitre = findViewById(R.id.layout_couple_url_panel_titre)
        this.editText_url_1 = findViewById<android.widget.EditText>(R.id.layout_couple_url_text_url_1)
        this.editText_url_2 = findViewById<android.widget.EditText>(R.id.layout_couple_url_text_url_2)
        this.button_copier_vers = findViewById(R.id.layout_couple_url_but_copier_url)
        this.titre = findViewById(R.id.layout_couple_url_titre)
        this.button_tester_url1 = findViewById(R.id.layout_couple_url_but_tester_url1)
        this.button_tester_url2 = findViewById(R.id.layout_couple_url_but_tester_url2)

        // Runs after every change to the first field, including programmatic setText from setUrl1,
        // the copy click and state restoration. There are three cases: second blank and first
        // non-empty, first blank, or both non-blank.
        this.editText_url_1.addTextChangedListener(object : android.text.TextWatcher {
            public override fun afterTextChanged(editable: android.text.Editable) {
                if ((this@Couple_URLs.editText_url_2.getText().isBlank() || this@Couple_URLs.editText_url_2.getText().length == 0)
                        && (editable.length > 0 || !editable.isBlank())) {
                    this@Couple_URLs.button_copier_vers.setVisibility(android.view.View.VISIBLE)
                    this@Couple_URLs.button_copier_vers.setRotation(270.0f)
                    // INVISIBLE rather than GONE keeps the test button's space in the layout.
                    this@Couple_URLs.button_tester_url1.setVisibility(if (editable.isEmpty()) android.view.View.INVISIBLE else android.view.View.VISIBLE)
                } else if (editable.isBlank() || editable
                                .isEmpty()) {
                    // The first field is blank here. If the second has any text, the arrow turns
                    // to 90 degrees so a click copies second into first. Otherwise there is
                    // nothing to copy and the button is hidden.
                    if (this@Couple_URLs.editText_url_2.getText().length > 0) {
                        this@Couple_URLs.button_copier_vers.setVisibility(android.view.View.VISIBLE)
                        this@Couple_URLs.button_copier_vers.setRotation(90.0f)
                    } else if (this@Couple_URLs.editText_url_2.text.isBlank()) {
                        this@Couple_URLs.button_copier_vers.setVisibility(android.view.View.GONE)
                    } else {
                        this@Couple_URLs.button_copier_vers.setVisibility(android.view.View.VISIBLE)
                        this@Couple_URLs.button_copier_vers.setRotation(90.0f)
                    }
                    this@Couple_URLs.button_tester_url1.setVisibility(if (editable.isEmpty()) android.view.View.INVISIBLE else android.view.View.VISIBLE)
                } else {
                    this@Couple_URLs.button_copier_vers.setVisibility(android.view.View.GONE)
                    this@Couple_URLs.button_tester_url1.setVisibility(if (editable.isEmpty()) android.view.View.INVISIBLE else android.view.View.VISIBLE)
                }
            }

            public override fun beforeTextChanged(
                    charSequence: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }

            public override fun onTextChanged(
                    charSequence: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }
        })
        // Mirror of the first watcher with the roles swapped. The button shows 90 degrees when
        // only the second field has text and 270 when the second is blank but the first has text.
        // It is hidden when both are non-blank, and the second test button tracks the second
        // field.
        this.editText_url_2.addTextChangedListener(object : android.text.TextWatcher {
            public override fun afterTextChanged(editable: android.text.Editable) {
                if ((this@Couple_URLs.editText_url_1.getText().isBlank() || this@Couple_URLs.editText_url_1.getText().length == 0)
                        && (editable.length > 0 || !editable.isBlank())) {
                    this@Couple_URLs.button_copier_vers.setVisibility(
                            View.VISIBLE)
                    this@Couple_URLs.button_copier_vers.setRotation(90.0f)
                    this@Couple_URLs.button_tester_url2.setVisibility(
                            if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE)
                } else if (editable.isBlank() || editable
                                .isEmpty()) {
                    if (this@Couple_URLs.editText_url_1.text.length > 0) {
                        this@Couple_URLs.button_copier_vers.setVisibility(
                                View.VISIBLE)
                        this@Couple_URLs.button_copier_vers
                                .setRotation(270.0f)
                    } else if (this@Couple_URLs.editText_url_1.text.isBlank()) {
                        this@Couple_URLs.button_copier_vers.setVisibility(
                                View.GONE)
                    } else {
                        this@Couple_URLs.button_copier_vers.setVisibility(
                                View.VISIBLE)
                        this@Couple_URLs.button_copier_vers
                                .setRotation(270.0f)
                    }
                    this@Couple_URLs.button_tester_url2.setVisibility(
                            if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE)
                } else {
                    this@Couple_URLs.button_copier_vers.setVisibility(
                            View.GONE)
                    this@Couple_URLs.button_tester_url2.setVisibility(
                            if (editable.isEmpty()) View.INVISIBLE else View.VISIBLE)
                }
            }

            public override fun beforeTextChanged(
                    charSequence: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }

            public override fun onTextChanged(
                    charSequence: CharSequence?, start: Int, before: Int, count: Int
            ) {
            }
        })
        this.button_copier_vers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (this@Couple_URLs.editText_url_1.text.length == 0) {
                    this@Couple_URLs.editText_url_1.setText(
                            this@Couple_URLs.editText_url_2.text.toString(),
                            TextView.BufferType.EDITABLE
                    )
                } else if (this@Couple_URLs.editText_url_2.text.length == 0) {
                    this@Couple_URLs.editText_url_2.setText(
                            this@Couple_URLs.editText_url_1.text.toString(),
                            TextView.BufferType.EDITABLE
                    )
                }
            }
        })
        this.button_tester_url1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@Couple_URLs.showTestDialog(
                        this@Couple_URLs.editText_url_1.text.toString())
            }
        })
        this.button_tester_url2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@Couple_URLs.showTestDialog(
                        this@Couple_URLs.editText_url_2.text.toString())
            }
        })
    }

    // Credentials are read from the fields of the parent view, if present
    private fun showTestDialog(url: String){
        var identifiant_dialogue: android.widget.EditText? = null
        var mdp_dialogue: android.widget.EditText? = null
        // The as? cast gives null when the context is not itself an AppCompatActivity, for example
        // a wrapped context. The method then returns at the controller check without showing
        // anything.
        var activity: AppCompatActivity? = (context as? AppCompatActivity?)
        val controller: FragmentManager? = activity?.supportFragmentManager
        val parent: ViewParent? = parent
        var parent2: android.view.View? = null
        if (parent is View) {
            parent2 = parent as View
        }
        // findViewById on the parent searches its whole subtree, so credential fields placed
        // beside this view are found. When they are absent, null is passed for both identifier and
        // password.
        if (parent2 != null) {
            identifiant_dialogue = parent2.findViewById<EditText>(R.id.test_dialog_edittxt_identifiant)
            mdp_dialogue = parent2.findViewById<EditText>(R.id.test_dialog_edittxt_password)
        }
        if (controller == null) return
        TestRtspDialogFragment.newInstance(url,
            identifiant_dialogue?.text?.toString(),
            mdp_dialogue?.text?.toString())
                      .show(controller, TestRtspDialogFragment.getTag())
    }

    /**
     * Setters return this so calls chain, e.g. setTitre(t).setUrl1(a).setUrl2(b).
     */
    public fun setTitre(str: String?): Couple_URLs {
        this.titre.text = str
        return this
    }

    public fun setUrl1(str: String?): Couple_URLs {
        // Going through setText triggers the watcher, so the copy and test buttons update to
        // match.
        this.editText_url_1.setText(str, android.widget.TextView.BufferType.EDITABLE)
        return this
    }

    public fun setUrl2(str: String?): Couple_URLs {
        this.editText_url_2.setText(str, android.widget.TextView.BufferType.EDITABLE)
        return this
    }

    /**
     * Returns the raw field text, possibly empty or whitespace only, with no trimming.
     */
    fun getURL1(): String {
        return this.editText_url_1.text.toString()
    }

    fun getURL2(): String {
        return this.editText_url_2.text.toString()
    }

    /**
     * Wraps the default view state in a Bundle together with both URLs. The key strings must match
     * those read in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putString("url1", this.editText_url_1.text.toString())
        bundle.putString("url2", this.editText_url_2.text.toString())
        return bundle
    }

    /**
     * Only the Bundle written by onSaveInstanceState yields URLs. Any other state gives empty
     * strings and is handed to super unchanged.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        val u: String
        val v: String
        var state = parcelable
        if (state is Bundle) {
            u = state.getString("url1") ?: ""
            v = state.getString("url2") ?: ""
            // Unwrapped before the super call, since the superclass expects its own saved state
            // rather than the Bundle.
            state = state.getParcelable("superState")
        } else {
            u = ""
            v = ""
        }
        super.onRestoreInstanceState(state)
        // Posting to the current thread's Looper delays these setText calls until the restore pass
        // has finished, after the child EditTexts have restored their own text, which would
        // otherwise overwrite the values set here. The watchers then refresh the buttons.
        android.os.Handler().post(object : Runnable {
            override fun run() {
                AppUtils.logInfoTagged("test", "onRestoreInstanceState " + u)
                AppUtils.logInfoTagged("test", "et onRestoreInstanceState " + v)
                this@Couple_URLs.editText_url_1.setText(u, TextView.BufferType.EDITABLE)
                this@Couple_URLs.editText_url_2.setText(v, TextView.BufferType.EDITABLE)
            }
        })
    }
}
