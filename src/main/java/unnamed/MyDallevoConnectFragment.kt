/*
 * Shows either a login form or an account summary, depending on whether PtzGlobalState holds a
 * current account, and drives PeripheralController's account calls from the form. Each network
 * action shows a modal wait dialog, dismisses it in every callback, and touches views only while
 * the fragment is still added. A local broadcast receiver lives as long as the view. It fills the
 * fields and logs in for the connect action, and redraws the page on account or device list
 * changes. Account creation leads into login, and login into a device sync, so a full success ends
 * with refresh.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.textfield.TextInputLayout

/**
 * The account page, opened from the drawer, the device list's menu and the connect action. Logged
 * out, it logs in (with the identifiant and mdp of the connect action when it brings them), creates
 * an account, or opens the e-mail reset. Logged in, it shows the account and the devices
 * synchronised with it, and opens the account edit and the QR code, or logs out.
 */
class MyDallevoConnectFragment : BaseToolbarFragment() {

    /**
     * Bound in onViewCreated; the receiver and the callbacks use them only while isAdded is true.
     */
    private lateinit var layoutDeconnecte: View
    private lateinit var layoutConnecte: View
    private lateinit var layoutInscription: View
    private lateinit var editTextIdentifiant: EditText
    private lateinit var editTextMdp: EditText
    private lateinit var editTextNom: EditText
    private lateinit var editTextPrenom: EditText
    private lateinit var editTextEmail: EditText
    private lateinit var inputLayoutIdentifiant: TextInputLayout
    private lateinit var inputLayoutMdp: TextInputLayout
    private lateinit var inputLayoutNom: TextInputLayout
    private lateinit var inputLayoutPrenom: TextInputLayout
    private lateinit var inputLayoutEmail: TextInputLayout
    private lateinit var textCompte: TextView
    private lateinit var textPeripheriques: TextView

    /**
     * The connect action logs in with its extras; an account change or a device list change shows
     * the account again.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ignored once the fragment is detached, when its views are no longer usable.
            if (!isAdded) {
                return
            }
            if (intent?.action == "ACTION_SE_CONNECTER_A_MVC") {
                // The extras fill the fields before login(), so the same validation runs and login
                // reads them as if they were typed.
                editTextIdentifiant.setText(intent.getStringExtra("identifiant"))
                editTextMdp.setText(intent.getStringExtra("mdp"))
                login()
            } else {
                refresh()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mvc, container, false)
    }

    override fun setupToolbar(showBack: Boolean) {
        // Only phones get the base toolbar setup; on other devices onViewCreated also hides the
        // toolbar's container.
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            super.setupToolbar(showBack)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutDeconnecte = view.findViewById(R.id.mvc_layout_deconnecte)
        layoutConnecte = view.findViewById(R.id.mvc_layout_connecte)
        layoutInscription = view.findViewById(R.id.mvc_layout_inscription)
        editTextIdentifiant = view.findViewById(R.id.mvc_edittext_identifiant)
        editTextMdp = view.findViewById(R.id.mvc_edittext_mdp)
        editTextNom = view.findViewById(R.id.mvc_edittext_nom)
        editTextPrenom = view.findViewById(R.id.mvc_edittext_prenom)
        editTextEmail = view.findViewById(R.id.mvc_edittext_email)
        inputLayoutIdentifiant = view.findViewById(R.id.mvc_inputlayout_identifiant)
        inputLayoutMdp = view.findViewById(R.id.mvc_inputlayout_mdp)
        inputLayoutNom = view.findViewById(R.id.mvc_inputlayout_nom)
        inputLayoutPrenom = view.findViewById(R.id.mvc_inputlayout_prenom)
        inputLayoutEmail = view.findViewById(R.id.mvc_inputlayout_email)
        textCompte = view.findViewById(R.id.mvc_text_compte)
        textPeripheriques = view.findViewById(R.id.mvc_text_peripheriques)

        view.findViewById<View>(R.id.mvc_button_connexion).setOnClickListener { login() }
        view.findViewById<View>(R.id.mvc_button_creer_compte).setOnClickListener { createAccount() }
        view.findViewById<View>(R.id.mvc_button_mdp_oublie).setOnClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_MDP_OUBLIE)
            openPage(EmailResetFragment.createInstance(), EmailResetFragment.getTag())
        }
        view.findViewById<View>(R.id.mvc_button_compte).setOnClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_ACTION_COMPTE)
            openPage(AccountEditFragment.newInstance(), AccountEditFragment.getTag())
        }
        view.findViewById<View>(R.id.mvc_button_qrcode).setOnClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_ACTION_GENERER_QRCODE)
            openPage(QrCodeFragment.newInstance(), QrCodeFragment.tag)
        }
        view.findViewById<View>(R.id.mvc_button_deconnexion).setOnClickListener { showLogoutDialog() }

        // On larger devices the page has no toolbar of its own
        if (PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            (view.findViewById<Toolbar>(R.id.toolbar)?.parent as? View)?.visibility = View.GONE
        }

        // One filter covers the connect action and the two actions that only redraw the page.
        val filter = IntentFilter("ACTION_SE_CONNECTER_A_MVC")
        filter.addAction("ACTION_MODIF_UTILISATUER_MVC")
        filter.addAction("ACTION_RAFRAICHIR_LIST_PERIPH")
        // Paired with unregisterReceiver in onDestroyView, so each view has exactly one
        // registration.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter)
        // Shows the layout that matches the current state from the start.
        refresh()
    }

    override fun onDestroyView() {
        // Unregistered before the view is torn down, so no broadcast reaches views being
        // destroyed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onDestroyView()
        AppUtils.hideKeyboard(activity)
    }

    /**
     * Does nothing when the activity doesn't implement FragmentEventListener.
     */
    private fun openPage(fragment: BaseToolbarFragment, tag: String) {
        (activity as? FragmentEventListener)?.onFragmentEvent(fragment, tag, true)
    }

    /**
     * Logged in: the account and the names of the devices that belong to it. Logged out: the login
     * form.
     */
    private fun refresh() {
        // A null current account is what marks the logged-out state.
        val compte = PtzGlobalState.currentDevice
        layoutDeconnecte.visibility = if (compte == null) View.VISIBLE else View.GONE
        layoutConnecte.visibility = if (compte != null) View.VISIBLE else View.GONE
        if (compte == null) {
            return
        }
        textCompte.text = getString(R.string.mvc_compte, compte.firstName, compte.lastName, compte.login, compte.email)
        val noms = ArrayList<String>()
        val peripherals = PtzGlobalState.peripherals
        // peripherals is walked by index with valueAt. A device is listed when its config's
        // channel equals the account's userId; with no match, the page shows the no-device text.
        for (i in 0 until peripherals.size()) {
            val config = peripherals.valueAt(i).config
            if (config.channel == compte.userId) {
                noms.add(config.name)
            }
        }
        textPeripheriques.text = if (noms.isEmpty()) getString(R.string.mvc_aucun_peripherique) else noms.joinToString("\n")
    }

    /**
     * Every empty field shows its error, and the keyboard opens on the first one.
     */
    private fun validateFields(vararg layouts: TextInputLayout): Boolean {
        var errorField: EditText? = null
        for (layout in layouts) {
            // Each layout must wrap an EditText, or !! throws.
            val field = layout.editText!!
            // Fields of spaces count as empty. A filled field has any earlier error cleared, so
            // errors from an earlier attempt don't linger.
            if (field.text.isBlank()) {
                layout.error = getString(R.string.champ_obligatoire)
                if (errorField == null) {
                    errorField = field
                }
            } else {
                layout.error = null
            }
        }
        if (errorField != null) {
            AppUtils.showKeyboard(context, errorField)
        }
        return errorField == null
    }

    /**
     * Not cancelable, so the page stays blocked until a callback dismisses it.
     */
    private fun showProgress(): AlertDialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(R.string.snack_wait)
            .setCancelable(false)
            .create()
        dialog.show()
        return dialog
    }

    private fun showError(message: String?) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.alert_dialog_title_error)
            .setMessage(message)
            .setPositiveButton(R.string.snack_ok, DismissListener)
            .create().show()
    }

    /**
     * Logs in with the identifiant and mdp fields, the local devices joining the account, then
     * synchronises the devices with the server.
     */
    private fun login() {
        // An incomplete form stops here, before any analytics event or network call.
        if (!validateFields(inputLayoutIdentifiant, inputLayoutMdp)) {
            return
        }
        AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_ACTION_CONNEXION)
        // The application context outlives the fragment, so the calls still have a valid context
        // if the page closes meanwhile.
        val appContext = requireContext().applicationContext
        val dialog = showProgress()
        PeripheralController.loginMvc(appContext, editTextIdentifiant.text.toString(), editTextMdp.text.toString(), false,
            object : BaseCallback<UserAccount>() {
                override fun onData(result: UserAccount?) {
                    // The sync starts only after a successful login. The same wait dialog stays up
                    // through both calls and closes in whichever callback ends the chain.
                    PeripheralController.syncPeripheralsWithServer(appContext, object : BaseCallback<Void>() {
                        override fun onData(result: Void?) {
                            dialog.dismiss()
                            // The answer may arrive after the fragment is gone; the dialog is
                            // still dismissed, but the views are left alone.
                            if (isAdded) {
                                refresh()
                            }
                        }

                        override fun onError(error: String?) {
                            dialog.dismiss()
                            if (isAdded) {
                                showError(error)
                            }
                        }
                    })
                }

                override fun onError(error: String?) {
                    dialog.dismiss()
                    if (isAdded) {
                        showError(error)
                    }
                }
            })
    }

    /**
     * The first tap shows the names and e-mail fields; the next one creates the account with all
     * five fields and logs in with it.
     */
    private fun createAccount() {
        // The first tap only reveals the extra fields and returns without creating anything.
        if (layoutInscription.visibility != View.VISIBLE) {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_ACTION_CREERCOMPTE)
            layoutInscription.visibility = View.VISIBLE
            return
        }
        if (!validateFields(inputLayoutIdentifiant, inputLayoutMdp, inputLayoutNom, inputLayoutPrenom, inputLayoutEmail)) {
            return
        }
        // The format check runs after the blank checks, so an empty e-mail shows the
        // required-field error instead.
        if (!AppUtils.isValidEmail(editTextEmail.text.toString())) {
            inputLayoutEmail.error = getString(R.string.error_invalid_email)
            AppUtils.showKeyboard(context, editTextEmail)
            return
        }
        AnalyticsEvents.logEvent(context, AnalyticsEvents.MVC_CREER_COMPTE_ACTION_VALIDER)
        val dialog = showProgress()
        // The arguments go as first name, last name, identifiant, password, then the e-mail
        // lowered to lower case.
        PeripheralController.register(requireContext().applicationContext,
            editTextPrenom.text.toString(),
            editTextNom.text.toString(),
            editTextIdentifiant.text.toString(),
            editTextMdp.text.toString(),
            editTextEmail.text.toString().toLowerCase(),
            object : BaseCallback<User>() {
                override fun onData(result: User?) {
                    dialog.dismiss()
                    if (isAdded) {
                        // Hides the extra fields and logs in with the identifiant and mdp still in
                        // the form.
                        layoutInscription.visibility = View.GONE
                        login()
                    }
                }

                override fun onError(error: String?) {
                    dialog.dismiss()
                    if (isAdded) {
                        showError(error)
                    }
                }
            })
    }

    /**
     * Logging out keeps the account's devices on the phone (conserver) or deletes them (supprimer).
     */
    private fun showLogoutDialog() {
        AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_MVC_DECONNEXION)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mvc_deconnexion)
            .setMessage(R.string.mvc_deconnexion_message)
            .setPositiveButton(R.string.conserver) { _, _ -> logout(false) }
            .setNegativeButton(R.string.supprimer) { _, _ -> logout(true) }
            .setNeutralButton(R.string.annuler) { dialog, _ ->
                AnalyticsEvents.logEvent(context, AnalyticsEvents.DECONNEXION_ANNULER)
                dialog.dismiss()
            }
            .create().show()
    }

    /**
     * deleteAll is true for the supprimer button. The password field is cleared, and refresh shows
     * whichever state logoutMvc leaves.
     */
    private fun logout(deleteAll: Boolean) {
        AnalyticsEvents.logEvent(context,
            if (deleteAll) AnalyticsEvents.DECONNEXION_SUPPRESSION else AnalyticsEvents.DECONNEXION_SANS_SUPPRESSION)
        PeripheralController.logoutMvc(requireContext().applicationContext, deleteAll)
        editTextMdp.setText("")
        refresh()
    }

    companion object {
        private const val TAG = "MVCFragment"

        /**
         * Arguments are an empty Bundle; the page takes no parameters.
         */
        fun newInstance(): MyDallevoConnectFragment {
            val fragment = MyDallevoConnectFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        fun getTag(): String {
            return TAG
        }
    }
}
