/*
 * Lets the user change the account password using three fields: the current password, the new one
 * and a confirmation. The submit button goes through the companion's handleSubmit into submit.
 * submit runs validateForm, logs an analytics event, shows a wait dialog that cannot be cancelled,
 * then calls PeripheralController.changeAccountPassword with the new password. A visibility toggle
 * in the options menu flips isPasswordVisible. updatePasswordVisibility applies that flag to all
 * three fields, and onSaveInstanceState and onViewCreated keep it across recreation under the key
 * isVisibleMDP. On success the back stack is popped; on error the server message is shown in a
 * dialog.
 */
package unnamed

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

class PasswordChangeFragment : BaseToolbarFragment() {

    /**
     * All six views are lateinit and bound in onViewCreated, which has to run before
     * updatePasswordVisibility or validateForm touches them.
     */
    private lateinit var editTextOldPassword: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var editTextPasswordConfirm: EditText

    private lateinit var inputLayoutOldPassword: TextInputLayout
    private lateinit var inputLayoutPassword: TextInputLayout
    private lateinit var inputLayoutPasswordConfirm: TextInputLayout

    /**
     * The menu icon, the field input types and the saved state all read this flag. It starts as
     * false, so fields are masked on first creation.
     */
    private var isPasswordVisible = false

    object PasswordErrorDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pwd_change, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editTextOldPassword = view.findViewById<View>(R.id.edittext_oldpassword) as EditText
        editTextPassword = view.findViewById<View>(R.id.edittext_password) as EditText
        editTextPasswordConfirm = view.findViewById<View>(R.id.edittext_password_confirm) as EditText


        inputLayoutOldPassword = view.findViewById<View>(R.id.textinputlayout_oldpassword) as TextInputLayout
        inputLayoutPassword = view.findViewById<View>(R.id.textinputlayout_password) as TextInputLayout
        inputLayoutPasswordConfirm = view.findViewById<View>(R.id.textinputlayout_password_confirm) as TextInputLayout

        (view.findViewById<View>(R.id.btn_submit) as FloatingActionButton).setOnClickListener(View.OnClickListener { handleSubmit(this) })

        // The saved flag is restored before updatePasswordVisibility runs, so a recreated screen
        // keeps the same masking and the menu shows the matching icon.
        if (savedInstanceState != null) {
            isPasswordVisible = savedInstanceState.getBoolean("isVisibleMDP")
        }

        updatePasswordVisibility()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity as? ViewStateListener != null) {
            (activity as? ViewStateListener)?.onVisibilityChanged(true)
        }
        activity?.window?.setSoftInputMode(16)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isVisibleMDP", isPasswordVisible)
    }

    override fun onDestroyView() {
        super.onDestroyView()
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
     * Clears the menu before inflating the toggle. The icon follows isPasswordVisible:
     * ic_visibility when the text is shown and ic_visibility_off when it is masked.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        inflater?.inflate(R.menu.password_visibilityoptions, menu)
        val pwdmenuitem = menu?.findItem(R.id.password_visibility)
        if (pwdmenuitem != null) {
            if (isPasswordVisible) {
                pwdmenuitem.icon = ContextCompat.getDrawable(getContext()!!, R.drawable.ic_visibility)
            } else {
                pwdmenuitem.icon = ContextCompat.getDrawable(getContext()!!, R.drawable.ic_visibility_off)
            }
        }
    }

    /**
     * Returns true for every item, including those other than the toggle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.password_visibility) {
            isPasswordVisible = !isPasswordVisible
            updatePasswordVisibility()

            // Invalidating the menu rebuilds it through onCreateOptionsMenu, so the icon switches
            // to match the new flag.
            activity?.invalidateOptionsMenu()
        }
        return true
    }

    /**
     * Keeps TYPE_CLASS_TEXT and swaps only the variation, between visible and masked password, on
     * all three fields together.
     */
    private fun updatePasswordVisibility() {
        if (isPasswordVisible) {
            editTextOldPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            editTextPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            editTextPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            editTextOldPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            editTextPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            editTextPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    private fun setFieldError(view: TextInputLayout): Boolean {
        view.error = getString(R.string.snack_error_field)
        return false
    }

    private fun clearError(view: TextInputLayout) {
        view.error = null
    }

    /**
     * Runs in two phases. First, each field is checked for emptiness: all three get their error
     * set or cleared, and focus goes to the first empty field in the order old, new, confirm. If
     * any field is empty, it returns false at that point. Otherwise it compares the old field with
     * the password of PtzGlobalState.currentDevice, skipping that check when there is no current
     * device, and compares the new field with the confirmation. Both mismatches can be flagged at
     * once. Example: old correct, new abc, confirm abd sets only the confirm error and returns
     * false.
     */
    private fun validateForm(): Boolean {

        var focusView: EditText? = null

        var password: Editable = editTextOldPassword.text
        var isValid = true
        if (TextUtils.isEmpty(password) || password.length == 0) {
            isValid = setFieldError(inputLayoutOldPassword)
            focusView = editTextOldPassword
        } else {
            clearError(inputLayoutOldPassword)
        }
        password = editTextPassword.text
        if (TextUtils.isEmpty(password) || password.length == 0) {
            isValid = setFieldError(inputLayoutPassword)
            if (focusView == null) {
                focusView = editTextPassword
            }
        } else {
            clearError(inputLayoutPassword)
        }

        password = editTextPasswordConfirm.text
        if (TextUtils.isEmpty(password) || password.length == 0) {
            isValid = setFieldError(inputLayoutPasswordConfirm)
            if (focusView == null) {
                focusView = editTextPasswordConfirm
            }
        } else {
            clearError(inputLayoutPasswordConfirm)
        }

        // Every branch above that sets isValid to false also sets focusView when it is still null,
        // so the assertion holds here.
        if (!isValid) {
            AppUtils.showKeyboard(context, focusView!!)
            activity?.window?.setSoftInputMode(16)
            return isValid
        }

        // check old password
        if (PtzGlobalState.currentDevice != null && PtzGlobalState.currentDevice!!.password != editTextOldPassword.getText().toString()) {
            // setFieldError is called for its false result. The generic message it sets is
            // replaced on the next line with the incorrect-password text.
            isValid = setFieldError(inputLayoutOldPassword)
            inputLayoutOldPassword.error = getString(R.string.password_changement_incorrectpassword)
            AppUtils.showKeyboard(context, editTextOldPassword)
        } else {
            clearError(inputLayoutOldPassword)
        }


        // Check confirm password value
        if (editTextPassword.getText().toString() != editTextPasswordConfirm.getText().toString()) {
            isValid = setFieldError(inputLayoutPasswordConfirm)
            inputLayoutPasswordConfirm.error = getString(R.string.password_changement_incorrectpassword)
            // When both checks fail, the keyboard is requested for the old field first and for the
            // confirm field last.
            AppUtils.showKeyboard(context, editTextPasswordConfirm)
        } else {
            clearError(inputLayoutPasswordConfirm)
        }
        if (!isValid) {
            activity?.window?.setSoftInputMode(16)
        }
        return isValid
    }


    private fun submit() {
        if (!validateForm()) {
            return
        }

        // The event is logged after validation and before the request, so it fires whether or not
        // the server accepts the change.
        AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_COMPTE_ACTION_VALIDER_CHANGEMENT_MDP)

        val context = getContext()!!
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Veuillez patienter")
        builder.setCancelable(false)
        val progressDialog = builder.create()
        progressDialog.show()

        val password = editTextPassword.getText().toString()
        PeripheralController.changeAccountPassword(getContext(), password, object : BaseCallback<UserAccount>() {
            override fun onData(account: UserAccount?) {
                // If the fragment has left, the result is ignored and the wait dialog is not
                // dismissed here.
                if (isAdded() && getContext() != null) {
                    progressDialog.dismiss()
                    if (fragmentManager != null) {
                        //true if was fragment in backstack
                        if (fragmentManager!!.popBackStackImmediate()) {
                            fragmentManager?.popBackStackImmediate()
                        }
                    }
                }
            }

            override fun onError(message: String?) {
                if (isAdded() && getContext() != null) {
                    progressDialog.dismiss()

                    val builder = AlertDialog.Builder(getContext()!!)
                    builder.setTitle(R.string.alert_dialog_title_error).setMessage(message)
                    builder.setPositiveButton(R.string.snack_ok, PasswordErrorDismissListener)
                    builder.create().show()
                }
            }
        })
    }

    companion object {

        private var TAG = "MVCModifierPasswordFragment"


        /**
         * Returns a new fragment with an empty but non-null arguments bundle.
         */
        fun createInstance(): PasswordChangeFragment {
            val fragment = PasswordChangeFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        fun getTag(): String {
            return TAG
        }

        /**
         * The submit button uses this entry point, and it reaches the private submit from within
         * the class.
         */
        fun handleSubmit(fragment: PasswordChangeFragment) {
            fragment.submit()
        }
    }
}
