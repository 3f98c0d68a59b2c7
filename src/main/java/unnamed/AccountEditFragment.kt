/*
 * Shows the current account's last name, first name, login and email in editable fields, and lets
 * the user save changes, change the password or delete the account. The fields are filled from
 * PtzGlobalState.currentDevice once after the view is built, and again each time a local broadcast
 * with action "ACTION_MODIF_UTILISATUER_MVC" arrives. That receiver is registered in onCreateView
 * and unregistered in onDestroyView. Saving goes through validateFields and then
 * PeripheralController.updateAccount, and deleting goes through a three-button confirmation and
 * then deleteMvcAccount. Both requests run behind a progress dialog that cannot be cancelled.
 * Toolbar setup and activity visibility callbacks only happen when deviceConfig is SMARTPHONE.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

class AccountEditFragment : BaseToolbarFragment() {

  private lateinit var editTextNom: EditText
  private lateinit var editTextPrenom: EditText
  private lateinit var editTextEmail: EditText
  private lateinit var editTextIdentifiant: EditText
  private lateinit var inputLayoutNom: TextInputLayout
  private lateinit var inputLayoutPrenom: TextInputLayout
  private lateinit var inputLayoutEmail: TextInputLayout
  private lateinit var inputLayoutIdentifiant: TextInputLayout
  private lateinit var buttonModifierPassword: Button

  /**
   * Refills the four fields from currentDevice. A null device clears them all, so old values are
   * not left on screen. Updates are skipped once the fragment is no longer added.
   */
  private val broadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == "ACTION_MODIF_UTILISATUER_MVC") {
        AppUtils.logInfoTagged("UI", "br_ACTION_MODIF_UTILISATUER_MVC")
        if (isAdded) {
          if (PtzGlobalState.currentDevice != null) {
            editTextNom.setText(PtzGlobalState.currentDevice!!.lastName, TextView.BufferType.EDITABLE)
            editTextPrenom.setText(PtzGlobalState.currentDevice!!.firstName, TextView.BufferType.EDITABLE)
            editTextIdentifiant.setText(PtzGlobalState.currentDevice!!.login, TextView.BufferType.EDITABLE)
            editTextEmail.setText(PtzGlobalState.currentDevice!!.email, TextView.BufferType.EDITABLE)
          } else {
            editTextNom.setText("", TextView.BufferType.EDITABLE)
            editTextPrenom.setText("", TextView.BufferType.EDITABLE)
            editTextIdentifiant.setText("", TextView.BufferType.EDITABLE)
            editTextEmail.setText("", TextView.BufferType.EDITABLE)
          }
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    // context!! throws if the fragment is not attached. This registration must stay paired with
    // the unregister call in onDestroyView.
    LocalBroadcastManager.getInstance(context!!)
        .registerReceiver(broadcastReceiver, IntentFilter("ACTION_MODIF_UTILISATUER_MVC"))
    return inflater.inflate(R.layout.fragment_account_edit, container, false)
  }

  /**
   * Only the smartphone configuration runs the base toolbar setup. In other configurations the
   * toolbar's container is hidden later, in onViewCreated.
   */
  override fun setupToolbar(setupNavigation: Boolean) {
    if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
      super.setupToolbar(setupNavigation)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Each !! makes a missing view id fail here at once, rather than later as an uninitialised
    // lateinit field.
    editTextNom = view.findViewById<EditText>(R.id.editTextNom)!!
    editTextPrenom = view.findViewById<EditText>(R.id.editTextPrenom)!!
    editTextIdentifiant = view.findViewById<EditText>(R.id.editTextIdentifiant)!!
    editTextEmail = view.findViewById<EditText>(R.id.editTextEmail)!!

    inputLayoutNom = view.findViewById<TextInputLayout>(R.id.inputLayoutNom)!!
    inputLayoutPrenom = view.findViewById<TextInputLayout>(R.id.inputLayoutPrenom)!!
    inputLayoutEmail = view.findViewById<TextInputLayout>(R.id.inputLayoutEmail)!!
    inputLayoutIdentifiant = view.findViewById<TextInputLayout>(R.id.inputLayoutIdentifiant)!!

    buttonModifierPassword = view.findViewById<Button>(R.id.buttonModifierPassword)!!
    buttonModifierPassword.setOnClickListener({onModifyPasswordClicked()})
    view.findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener { submitChanges() }
    // The fill is posted to the current thread's looper, so it runs after onViewCreated returns.
    // It uses the same null handling as the broadcast receiver.
    Handler().post {
      if (PtzGlobalState.currentDevice != null) {
        editTextNom.setText(PtzGlobalState.currentDevice!!.lastName, TextView.BufferType.EDITABLE)
        editTextPrenom.setText(PtzGlobalState.currentDevice!!.firstName, TextView.BufferType.EDITABLE)
        editTextIdentifiant.setText(PtzGlobalState.currentDevice!!.login, TextView.BufferType.EDITABLE)
        editTextEmail.setText(PtzGlobalState.currentDevice!!.email, TextView.BufferType.EDITABLE)
      } else {
        editTextNom.setText("", TextView.BufferType.EDITABLE)
        editTextPrenom.setText("", TextView.BufferType.EDITABLE)
        editTextIdentifiant.setText("", TextView.BufferType.EDITABLE)
        editTextEmail.setText("", TextView.BufferType.EDITABLE)
      }
    }
    // On larger devices the toolbar's container is hidden
    if (PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
      val accountToolbar = view.findViewById<Toolbar>(R.id.toolbar)
      val mainToolbar = accountToolbar?.parent as? View
      mainToolbar?.visibility = View.GONE
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Only the smartphone configuration tells the activity the fragment is visible. The
    // adjust-resize mode makes the window shrink when the keyboard opens, so the fields stay
    // reachable.
    if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
      (activity as? ViewStateListener)?.onVisibilityChanged(true)
    }
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
  }

  override fun onNavigationClick() {
    activity?.onBackPressed()
  }

  /**
   * Navigation happens only if the activity implements FragmentEventListener. The analytics event
   * is logged either way.
   */
  private fun onModifyPasswordClicked() {
    (activity as? FragmentEventListener)?.onFragmentEvent(PasswordChangeFragment.createInstance(),
        PasswordChangeFragment.getTag(), true)
    AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_COMPTE_ACTION_CHANGER_MDP)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // Clears items already in the menu before inflating, so only this fragment's menu shows.
    menu?.clear()
    inflater?.inflate(R.menu.account_edit_toolbar_menu, menu)
  }

  /**
   * Only the delete item triggers an action. Every item, including unknown ones, returns true and
   * so is reported as handled.
   */
  override fun onOptionsItemSelected(item: MenuItem) =
      when (item?.itemId) {
        R.id.itemToolbarDelete -> {
          showConfirmDialog()
          true
        }
        else -> {
          true
        }
      }

  override fun onDestroyView() {
    LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
    // In smartphone configuration the activity is told true only when the orientation is PAYSAGE.
    // For example, leaving in portrait passes false.
    if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
      (activity as? ViewStateListener)?.onVisibilityChanged(
          PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE &&
              NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)
    }
    super.onDestroyView()
    // The keyboard is hidden after the view is torn down, so it does not stay open over the
    // previous screen.
    AppUtils.hideKeyboard(activity)
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  /**
   * Checks all four fields without stopping at the first failure, so every empty field shows its
   * error at once. isBlank also rejects whitespace-only text such as "  ". errorField keeps the
   * first empty field, in the order nom, prenom, email, identifiant. For example, if prenom and
   * email are empty, both show errors, the keyboard opens on editTextPrenom and the result is
   * false.
   */
  private fun validateFields(): Boolean {
    var isAllFieldsValid = true
    var errorField: EditText? = null

    if (editTextNom.text.isBlank() || editTextNom.text.isEmpty()) {
      // showFieldError always returns false, so this marks the form invalid. A later valid field
      // never sets the flag back, because the else branch leaves it alone.
      isAllFieldsValid = showFieldError(inputLayoutNom)
      errorField = editTextNom
    } else {
      clearFieldError(inputLayoutNom)
    }
    if (editTextPrenom.text.isBlank() || editTextPrenom.text.isEmpty()) {
      isAllFieldsValid = showFieldError(inputLayoutPrenom)
      if (errorField == null) {
        errorField = editTextPrenom
      }
    } else {
      clearFieldError(inputLayoutPrenom)
    }
    if (editTextEmail.text.isBlank() || editTextEmail.text.isEmpty()) {
      isAllFieldsValid = showFieldError(inputLayoutEmail)
      if (errorField == null) {
        errorField = editTextEmail
      }
    } else {
      clearFieldError(inputLayoutEmail)
    }
    if (editTextIdentifiant.text.isBlank() || editTextIdentifiant.text.isEmpty()) {
      isAllFieldsValid = showFieldError(inputLayoutIdentifiant)
      if (errorField == null) {
        errorField = editTextIdentifiant
      }
    } else {
      clearFieldError(inputLayoutIdentifiant)
    }

    if (!isAllFieldsValid) {
      if (errorField != null) {
        AppUtils.showKeyboard(context, errorField)
      }
      activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    return isAllFieldsValid
  }

  private fun submitChanges() {
    if (validateFields()) {
      AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_COMPTE_ACTION_MODIFIER)
      // The dialog cannot be cancelled, so the user cannot edit or resubmit until a callback
      // dismisses it.
      val dialog = AlertDialog.Builder(context!!)
          .setMessage(R.string.sending_data)
          .setCancelable(false)
          .create()
      dialog.show()
      PeripheralController.updateAccount(context,
          editTextNom.text.toString(),
          editTextPrenom.text.toString(),
          editTextEmail.text.toString().toLowerCase(),
          editTextIdentifiant.text.toString(), object : BaseCallback<UserAccount>() {
            override fun onData(account: UserAccount?) {
              // On success the dialog closes and this fragment is popped off the back stack,
              // returning to the previous screen.
              if (isAdded) {
                dialog.dismiss()
                fragmentManager?.popBackStack()
              }
            }

            override fun onError(message: String?) {
              // The message from the callback is shown in a dialog whose OK button only dismisses
              // it. The fragment stays open, so the user can correct the fields and retry.
              if (isAdded && context != null) {
                dialog.dismiss()
                AlertDialog.Builder(context!!)
                    .setTitle(R.string.error_label)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, SubmitErrorDismissListener)
                    .create().show()
              }
            }

          })
    }
  }

  private fun clearFieldError(layout: TextInputLayout) {
    layout.error = null
  }

  private fun showFieldError(layout: TextInputLayout): Boolean {
    // Sets the required-field message. It returns false so callers can assign the result straight
    // to their validity flag.
    val validationError = getString(R.string.champ_obligatoire)
    layout.error = validationError
    return false
  }

  /**
   * Both delete the account: positive (conserver) keeps its devices on the phone and negative
   * (supprimer) deletes them too. Neutral only closes the dialog, with no request. Since the
   * dialog is not cancelable, one of the three buttons must be pressed.
   */
  private fun showConfirmDialog() {
    AlertDialog.Builder(context!!)
        .setTitle(R.string.delete_confirm_title)
        .setMessage(R.string.subscribe_button_confirm_desc)
        .setPositiveButton(R.string.conserver,
            DialogInterface.OnClickListener { dialog, _ ->
              dialog.dismiss()
              setAccountState(true)
            })
        .setNegativeButton(R.string.supprimer,
            DialogInterface.OnClickListener { dialog, _ ->
              dialog.dismiss()
              setAccountState(false)
            })
        .setNeutralButton(R.string.no_thanks, ConfirmCancelListener)
        .setCancelable(false)
        .create()
        .show()
  }

  /**
   * keepAccount is inverted before it reaches deleteMvcAccount. The conserver button gives true,
   * which passes false; the supprimer button gives false, which passes true.
   */
  private fun setAccountState(keepAccount: Boolean) {
    // The same analytics event is sent whether the devices are kept or deleted.
    AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_MVC_COMPTE_SUPPRIMER)
    val terminate = AlertDialog.Builder(context!!)
        .setMessage(R.string.sending_data)
        .setCancelable(false)
        .create()
    terminate.show()
    // Success pops the back stack, as saving does. An error shows the message, and its OK button
    // only dismisses it.
    PeripheralController.deleteMvcAccount(context, !keepAccount, object : BaseCallback<Void>() {
      override fun onData(result: Void?) {
        if (isAdded) {
          terminate.dismiss()
          fragmentManager?.popBackStack()
        }
      }

      override fun onError(message: String?) {
        if (isAdded && context != null) {
          terminate.dismiss()
          AlertDialog.Builder(context!!)
              .setTitle(R.string.error_label)
              .setMessage(message)
              .setPositiveButton(R.string.ok, RegisterErrorDismissListener)
              .create().show()
        }
      }

    })
  }

  companion object {
    private var tag: String = "MVCCompteFragment"

    /**
     * The arguments Bundle is empty, and nothing in this fragment reads from it.
     */
    fun newInstance(): AccountEditFragment {
      val accountEditFragment = AccountEditFragment()
      accountEditFragment.arguments = Bundle()
      return accountEditFragment
    }

    fun getTag(): String {
      return tag
    }
  }
}
