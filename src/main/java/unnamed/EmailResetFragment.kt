/*
 * Shows one email field for a password reset request, checks it, and sends the address through
 * PeripheralController.requestServerAction. The keyboard's editor action and the submit button
 * both go through the companion's handleSubmit into submit. submit runs validateEmail first and
 * only then shows a wait dialog that cannot be cancelled. The callback closes that dialog and
 * either shows a confirmation and pops the fragment off the back stack, or shows the server's
 * error message. An activity that implements ViewStateListener is told when this screen appears
 * and when it goes away.
 */
package unnamed

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

class EmailResetFragment : BaseToolbarFragment() {

    /**
     * Both views are bound in onViewCreated, and because they are lateinit, reading them before
     * then throws.
     */
    private lateinit var editTextEmail: EditText
    private lateinit var inputLayoutEmail: TextInputLayout

    /**
     * These listeners are stateless singletons, so the dialogs keep no reference to the fragment.
     */
    object ErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    object SuccessDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pwd_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editTextEmail = view.findViewById<View>(R.id.edittext_email) as EditText
        // Submits when the editor action id is 4 and returns true to consume the event. Any other
        // action returns false and gets default handling.
        editTextEmail.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == 4) {
                handleSubmit(this)
                true
            } else {
                false
            }
        })

        inputLayoutEmail = view.findViewById<View>(R.id.textinputlayout_email) as TextInputLayout
        (view.findViewById<View>(R.id.btn_submit) as FloatingActionButton).setOnClickListener(View.OnClickListener { handleSubmit(this) })

        // Posting moves the keyboard request to a later turn of the current thread's loop instead
        // of running it during view setup.
        Handler().post { AppUtils.showKeyboard(context, editTextEmail) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only an activity that implements ViewStateListener is told that the screen is visible;
        // any other activity is skipped.
        if (activity as? ViewStateListener != null) {
            (activity as? ViewStateListener)?.onVisibilityChanged(true)
        }
        activity?.window?.setSoftInputMode(16)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // On leaving, the flag passed is true only for a SMARTPHONE device in PAYSAGE orientation,
        // and false in every other case.
        if (activity as? ViewStateListener != null) {
            (activity as? ViewStateListener)?.onVisibilityChanged(
                PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(getContext()) == Orientation.PAYSAGE
            )
        }

        AppUtils.hideKeyboard(activity)
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    /**
     * Always returns false, so a caller can assign the result straight to its validity flag.
     */
    private fun setFieldError(view: TextInputLayout): Boolean {
        view.error = getString(R.string.snack_error_field)
        return false
    }

    private fun clearError(view: TextInputLayout) {
        view.error = null
    }

    /**
     * Checks in two stages: first that the field is not empty, then the format through
     * AppUtils.isValidEmail. An empty field returns after the first stage, so its required-field
     * error is never replaced by the format error. Text such as abc passes the first stage and, if
     * isValidEmail rejects it, gets error_invalid_email.
     */
    private fun validateEmail(): Boolean {
        var focusView: EditText? = null
        var isValid = true
        val email = editTextEmail.text

        if (TextUtils.isEmpty(email) || email.length == 0) {
            focusView = editTextEmail
            isValid = setFieldError(inputLayoutEmail)
        } else {
            clearError(inputLayoutEmail)
        }
        // Every branch that sets isValid to false also sets focusView, so the non-null assertion
        // holds here.
        if (!isValid) {
            AppUtils.showKeyboard(context, focusView!!)
            activity?.window?.setSoftInputMode(16)
            return isValid
        }
        if (!AppUtils.isValidEmail(editTextEmail.text.toString())) {
            isValid = false
            inputLayoutEmail.error = getString(R.string.error_invalid_email)
            focusView = editTextEmail
        } else {
            clearError(inputLayoutEmail)
        }
        if (!isValid) {
            AppUtils.showKeyboard(context, focusView!!)
            activity?.window?.setSoftInputMode(16)
        }
        return isValid
    }

    private fun submit() {
        if (!validateEmail()) {
            return
        }

        // This is reached only after validation passes. Only the callbacks below can close the
        // wait dialog.
        val context = getContext()!!
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.snack_wait)
        builder.setCancelable(false)
        val progressDialog = builder.create()
        progressDialog.show()
        val email = editTextEmail.text.toString()
        PeripheralController.requestServerAction(getContext(), email, object : BaseCallback<Void>() {
            override fun onData(data: Void?) {
                // The callback can arrive after the fragment has been removed. Both branches skip
                // all UI work unless the fragment is still added and has a context, and in that
                // case the wait dialog is not dismissed here.
                if (isAdded() && getContext() != null) {
                    progressDialog.dismiss()
                    val builder = AlertDialog.Builder(getContext()!!)
                    builder.setMessage(R.string.dialog_msg_password_reset)
                    builder.setPositiveButton(R.string.snack_ok, SuccessDismissListener)
                    builder.create().show()

                    // The back stack is popped right after the confirmation dialog is shown.
                    fragmentManager?.popBackStackImmediate()

                    AnalyticsEvents.logEvent(getContext(), AnalyticsEvents.MVC_MDP_OUBLIE_ACTION_ENVOYER);
                }
            }

            override fun onError(message: String?) {
                if (isAdded() && getContext() != null) {
                    progressDialog.dismiss()
                    val builder = AlertDialog.Builder(getContext()!!)
                    builder.setTitle(R.string.alert_dialog_title_error).setMessage(message)
                    builder.setPositiveButton(R.string.snack_ok, ErrorDismissListener)
                    builder.create().show()
                }
            }
        })
    }

    companion object {

        private var TAG = "MVCMDPOublieFragment"


        /**
         * Returns a new fragment with an empty but non-null arguments bundle.
         */
        fun createInstance(): EmailResetFragment {
            val fragment = EmailResetFragment()
            fragment.arguments =  Bundle()
            return fragment
        }

        fun getTag(): String {
            return TAG
        }

        /**
         * The editor action and the submit button both use this entry point, and it reaches the
         * private submit from within the class.
         */
        fun handleSubmit(fragment: EmailResetFragment) {
            fragment.submit()
        }

        fun getEditTextEmail(fragment: EmailResetFragment): EditText {
            return fragment.editTextEmail
        }
    }
}
