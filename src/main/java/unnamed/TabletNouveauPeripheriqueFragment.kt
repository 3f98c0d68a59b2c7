/*
 * Drives a form that creates a new peripheral. The form takes either host, second host, port,
 * login and password fields, or, for the GENERIQUE generation, a growing list of URL pair rows.
 * onCreate registers a local broadcast receiver and reads two preferences, and onViewCreated wires
 * the buttons and fills the form from the arguments or from saved state. updateUiState then
 * derives every enabled and visibility flag from testInProgress and selectedType. A connection
 * test sends the current field values through PeripheralController.testConnection and waits for an
 * ACTION_FIN_TEST_CONNEXION broadcast, which handleTestResult accepts only if the values it echoes
 * still match the fields. Saving calls PeripheralController.addPeripheral, then optionally syncs
 * and connects, closes the fragment and broadcasts the new id so it gets selected.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.core.util.containsKey
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import eu.dallevo.android.myvizeo.view.widget.Couple_URLs

import java.util.ArrayList

/**
 * All state below is read and written on the main thread by lifecycle methods, click listeners,
 * the broadcast receiver and posted runnables. updateUiState is the single place that turns that
 * state back into enabled and visible flags, so any method that changes it calls updateUiState
 * afterwards.
 */
class TabletNouveauPeripheriqueFragment : BaseToolbarFragment() {

    /**
     * Set to true by triggerTest and back to false only by handleTestResult. While true, most
     * controls are disabled, the width animation keeps shrinking the test button, and a second tap
     * on Test is ignored. It is saved and restored with the instance state.
     */
    private var testInProgress: Boolean = false
    /**
     * Holds only the result for the first address (isOK), written in handleTestResult and saved or
     * restored under "isTestReussie".
     */
    private var testSuccessful: Boolean = false
    /**
     * Written only through applyReferenceType. Its generation decides between the URL-row layout
     * and the address layout. It is saved as toString() and read back with DevicePreset.valueOf,
     * so the saved text has to be a name that valueOf accepts.
     */
    private var selectedType: DevicePreset? = null
    /**
     * Full width of the test button, captured on the first test before it shrinks to 44 dp, and
     * used to give the button its width back. A restored instance starts with null here, so
     * handleTestResult then leaves the width as the layout gives it.
     */
    private var buttonWidth: Int? = null

    /**
     * URL rows in the same order as they appear on screen, because addUrlRow always inserts a new
     * row just above the add button and appends it here. joinUrl1 and joinUrl2 walk this list.
     */
    private lateinit var urlCouples: ArrayList<Couple_URLs>

    /**
     * Read from preferences in onCreate and used only in sync logging, default false.
     */
    private var isGestionAvanceActive: Boolean = false
    /**
     * Read from preferences in onCreate, default true. When true and PtzGlobalState.currentDevice
     * is set, a successful save triggers a server sync before the connect step.
     */
    private var isSynchroAutoActive: Boolean = true

    /**
     * Receives the connection test outcome. Every string extra is unwrapped with !!, so the sender
     * has to include nom, ip, ip2, identifiant and mdp. A missing port reads as -1, which can
     * never equal the `port ?: 0` value handleTestResult compares it with.
     */
    private val testResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {

            // The IntentFilter already limits delivery to this action, so this check passes for
            // every intent the receiver gets.
            if (intent?.action.equals("ACTION_FIN_TEST_CONNEXION")) {

                // isOK is the outcome for the first address and isOK2 for the second.
                // handleTestResult uses both for the dialog title and for each address line.
                val isOK = intent?.getBooleanExtra("isOK", false)!!
                val isOK2 = intent?.getBooleanExtra("isOK2", false)!!

                var mNom: String = intent.getStringExtra("nom")!!
                var mIp: String = intent.getStringExtra("ip")!!
                var mIp2: String = intent.getStringExtra("ip2")!!
                val mPort = intent.getIntExtra("port", -1)
                var mIdentifiant: String = intent.getStringExtra("identifiant")!!
                var mMdp: String = intent.getStringExtra("mdp")!!

                // The echoed field values let handleTestResult ignore a result whose values differ
                // from what the form holds now.
                handleTestResult(mNom, mIp, mIp2, mPort, mIdentifiant, mMdp, isOK, isOK2)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroyView. A test started before a configuration
        // change can therefore still be answered to the new instance.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(testResultReceiver, IntentFilter("ACTION_FIN_TEST_CONNEXION"))

        // Must exist before onViewCreated, which can add a row straight away in generic mode or
        // when state is restored.
        urlCouples = ArrayList()

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Read once per fragment creation, so changes made elsewhere to these preferences apply
        // only to the next form.
        isGestionAvanceActive = sharedPrefs.getBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", false)
        isSynchroAutoActive = sharedPrefs.getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflates the layout. All view lookups and wiring happen in onViewCreated.
        return inflater.inflate(R.layout.fragment_tablet_nouveau_periphe, container, false)
    }


    /**
     * Shows the port-change notice on every start while its preference flag is true. Both buttons
     * clear the flag, so the dialog keeps coming back until one of them is pressed.
     */
    override fun onStart() {
        super.onStart()


        // prévenir que les adresses IP ont changées
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context?.applicationContext)
        // setCancelable(false) below means the user cannot dismiss the dialog without choosing one
        // of the two buttons.
        if (sharedPrefs.getBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false)) {
            AlertDialog.Builder(context!!)
                    .setTitle(R.string.str_changement_ip)
                    .setMessage(R.string.str_explication_changement_port)
                    .setIcon(R.drawable.ic_outline_dns_24px)
                    .setCancelable(false)
                    .setPositiveButton(R.string.str_reconnecter_auto) { dialog, _ ->
                        sharedPrefs.edit { putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false) }
                        dialog.dismiss()
                        // The automatic choice closes this form before starting the automatic
                        // reconnection, since no manual entry is needed on that path.
                        fragmentManager?.popBackStack() // fermer le fragment

                        // Gets the application context, so the call does not rely on this
                        // fragment's context.
                        PeripheralController.autoConnect2018(context?.applicationContext)

                        AnalyticsEvents.logEvent(context, AnalyticsEvents.CHANGER_PORT_AUTO_OUI)
                    }
                    .setNegativeButton(R.string.str_reconnecter_manuellement) { dialog, _ ->
                        sharedPrefs.edit { putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false) }
                        // The manual choice only clears the flag and keeps the form open so the
                        // user can fill it in.
                        dialog.dismiss()
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.CHANGER_PORT_AUTO_NON)
                    }
                    .create()
                    .show()
        }

    }


    /**
     * Wires every button first, then fills the form, either from the arguments on a fresh start or
     * from savedInstanceState after recreation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls).setOnClickListener {
            // The new row is empty and goes just above the add button.
            addUrlRow(null, null)

            // déclencher le scroll vers le bas
            val view = requireView().findViewById<View>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls).parent.parent
            if (view is NestedScrollView) {
                view.post {
                    view.fullScroll(View.FOCUS_DOWN)
                }
            }

        }

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_adresseIP).setOnClickListener {
            // All three help buttons open the same dialog class with a different title and text
            // pair, and log a separate analytics event.
            AideDialogFragment.newInstance(R.string.str_aide_adresse_ip, R.string.str_aide_adresse_ip_desc).show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(context, AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_IP)
        }

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_port).setOnClickListener {
            AideDialogFragment.newInstance(R.string.str_aide_port, R.string.str_aide_port_desc).show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(context, AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_PORT)
        }

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_mdp).setOnClickListener {
            AideDialogFragment.newInstance(R.string.str_aide_mp, R.string.str_aide_mp_desc).show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(context, AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_MDP)
        }


        // The Test button is hidden in generic mode by updateUiState, so tests only ever carry the
        // address fields.
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).setOnClickListener {
            triggerTest()
        }


        // Tapping the reference panel opens the type picker. updateUiState disables the panel
        // while a test runs.
        requireView().findViewById<ConstraintLayout>(R.id.fragment_tablet_nouveau_periph_panel_reference).setOnClickListener {
            triggerPickType()
        }

        // Saving is not gated on testSuccessful. The FAB is only disabled while a test is in
        // progress.
        requireView().findViewById<FloatingActionButton>(R.id.myFab).setOnClickListener {
            triggerSave()
        }




        // A null bundle means a fresh form. Otherwise the type, test flags and URL rows come back
        // from onSaveInstanceState.
        if (savedInstanceState == null) {

            // The "type" argument comes from newInstance. A null type falls back to
            // DeviceDefaults.DEFAULT_MODEL.
            val argumentType = arguments?.getSerializable("type") as DevicePreset?
            applyReferenceType(argumentType ?: DeviceDefaults.DEFAULT_MODEL)


            // Name argument from newInstance, which stores "" when no name was given.
            requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_nom).setText(arguments?.getString("nom", ""), TextView.BufferType.EDITABLE)


            // définir les valeurs par défaut
            if (argumentType?.generation != Generation.GENERIQUE)
            {
                // The branch test reads argumentType, not selectedType. With a null argument,
                // `null != GENERIQUE` is true, so the defaults of DEFAULT_MODEL fill the fields.
                // The preset host goes into the second address field and the first one stays
                // empty.
                requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip2).setText(selectedType!!.host, TextView.BufferType.EDITABLE)
                requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).setText(selectedType!!.port.toString(), TextView.BufferType.EDITABLE)
                requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_identifiant).setText(selectedType!!.username, TextView.BufferType.EDITABLE)
                requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_mdp).setText(selectedType!!.password, TextView.BufferType.EDITABLE)
            }
            else {
                // Generic types do not use the port, so it is set to "0", and one empty URL row is
                // offered to start with.
                requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).setText("0", TextView.BufferType.EDITABLE)
                addUrlRow(null, null)
            }


            updateUiState()
        }
        else
        {
            // retablir via la memoire
            applyReferenceType(DevicePreset.valueOf(savedInstanceState.getString("type_reference")!!))
            // Only the flags come back. buttonWidth stays null in this new instance.
            testInProgress = savedInstanceState.getBoolean("isTestConnexionEnCour")
            testSuccessful = savedInstanceState.getBoolean("isTestReussie")
            // A test that was running before recreation shows the spinner in place of the button.
            // A matching result broadcast later clears it through handleTestResult.
            if (testInProgress) {  // afficher le progress de test de connexion
                requireView().findViewById<ProgressBar>(R.id.fragment_tablet_nouveau_periph_test_loading).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).visibility = View.GONE
            }


            // retablir les urls
            Handler().post {
                // Posted with a Handler bound to the main looper, so it runs after onViewCreated
                // has returned. updateUiState afterwards gives the new rows their visibility,
                // enabled state and numbers.
                restoreUrlPairs(savedInstanceState.getString("url1"),savedInstanceState.getString("url2"))
                updateUiState()
            }

        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Tells a ViewStateListener activity that the form is visible. onDestroyView sends the
        // matching false.
        super.onActivityCreated(savedInstanceState)
        (activity as? ViewStateListener)?.onVisibilityChanged(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Paired with the valueOf call in onViewCreated, so this text has to round-trip to the
        // same DevicePreset.
        outState.putString("type_reference",selectedType.toString())
        outState.putBoolean("isTestConnexionEnCour",testInProgress)
        outState.putBoolean("isTestReussie",testSuccessful)
        // Rows with both URLs empty are dropped by the join functions, so only filled rows survive
        // recreation.
        outState.putString("url1",joinUrl1())
        outState.putString("url2",joinUrl2())
    }

    override fun onDestroyView() {
        // Unregistering here stops results from reaching handleTestResult once the view is gone,
        // since that method looks up views.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(testResultReceiver)
        (activity as? ViewStateListener)?.onVisibilityChanged(false)

        super.onDestroyView()

        // Runs after super.onDestroyView so the keyboard does not stay open over whatever screen
        // follows.
        AppUtils.hideKeyboard(activity)
    }



    ///////////////////////////////////////////////////////////////////////////
    // region INTERFACE
    ///////////////////////////////////////////////////////////////////////////

    fun updateUiState() {

        // Callbacks and posted runnables can reach this method after the fragment is detached,
        // when requireView would throw. In that case it returns without doing anything.
        if (!isAdded) {
            return
        }


        // Every input, help button, URL row, the FAB, the Test button and the reference panel
        // share this one flag, so nothing can be edited while a test runs.
        val unlocked = !testInProgress

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_adresseIP).isEnabled = unlocked
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_port).isEnabled = unlocked
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_mdp).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_nom).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip1).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip2).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_identifiant).isEnabled = unlocked
        requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_mdp).isEnabled = unlocked


        for (urlCouple in urlCouples) {
            urlCouple.setEnabled(unlocked)
        }


        requireView().findViewById<FloatingActionButton>(R.id.myFab).isEnabled = unlocked
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).isEnabled = unlocked
        requireView().findViewById<ConstraintLayout>(R.id.fragment_tablet_nouveau_periph_panel_reference).isEnabled = unlocked



        // Generic types switch to URL rows and hide the address, second address and port inputs
        // with their labels. The port help button uses INVISIBLE rather than GONE, so it keeps its
        // space in the layout. The login and password inputs stay visible in both modes.
        if (selectedType?.generation == Generation.GENERIQUE) {
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls).visibility = View.VISIBLE
            for (urlCouple in urlCouples) {
                urlCouple.setVisibility(View.VISIBLE)
            }
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_ip1).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_ip2).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_port).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_ip1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_ip2).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_port).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_adresseIP).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_port).visibility = View.INVISIBLE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_mdp).visibility = View.VISIBLE
        }
        else {
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls).visibility = View.GONE
            for (urlCouple in urlCouples) {
                urlCouple.setVisibility(View.GONE)
            }
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_ip1).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_ip2).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.fragment_tablet_nouveau_periph_inputLayout_port).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_ip1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_ip2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_label_port).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_adresseIP).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_port).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_aide_mdp).visibility = View.VISIBLE
        }


        // renommer les entetes des adresses url
        var i = 1
        // Rows are renumbered from 1 on every refresh, so after adding or restoring three rows
        // their titles read "1", "2", "3" in screen order.
        for (urlCouple in urlCouples) {
            urlCouple.setTitre(i.toString())
            i++
        }

    }
    /**
     * Opens the type picker. Choosing a type updates only selectedType, the label, the icon and
     * the layout mode; the address, port, login and password fields keep their current text.
     * Closing the picker without choosing changes nothing.
     */
    private fun triggerPickType() {

        val dialog = TypeReferenceDialogFragment.newInstance().apply {
            listener = object : TypeReferenceListFragment.OnTypeSelectedListener {
                override fun onTypeSelected(type: DevicePreset, nom: String?) {
                    applyReferenceType(type)
                    updateUiState()
                }
                override fun onDismissed() {
                }
            }
        }

        // Shown with a null tag.
        dialog.show(requireFragmentManager(), null)
    }
    /**
     * Requires a non-null preset because of the !! below, even though the parameter is nullable.
     * It sets selectedType before anything else, so updateUiState calls made after it see the new
     * type.
     */
    private fun applyReferenceType(typeReference: DevicePreset?) {
        selectedType = typeReference
        requireView().findViewById<TextView>(R.id.fragment_tablet_nouveau_periph_text_nom_reference).setText(selectedType?.label, TextView.BufferType.EDITABLE)


        val imageView = requireView().findViewById<AppCompatImageView>(R.id.fragment_tablet_nouveau_periph_image_reference)

        // The device type is checked before the generation. An NVR or DVR preset gets the recorder
        // icon even if its generation is ONVIF or GENERIQUE. Otherwise ONVIF and GENERIQUE get the
        // shared-folder icon and every other generation gets the camera icon.
        if (typeReference!!.deviceType == DeviceType2.NVR || typeReference.deviceType == DeviceType2.DVR) {
            imageView.setImageResource(R.drawable.ic_outline_radio_24px)
        } else {
            val image = when(typeReference.generation) {
                Generation.ONVIF, Generation.GENERIQUE -> R.drawable.ic_outline_folder_shared_24px
                else -> R.drawable.ic_outline_videocam_24px
            }
            imageView.setImageResource(image)
        }


    }




    ///////////////////////////////////////////////////////////////////////////
    // region ACTIONS
    ///////////////////////////////////////////////////////////////////////////

    private fun triggerTest() {
        // Taps during a running test are ignored. updateUiState also disables the button, so this
        // mainly guards against a repeated call.
        if(testInProgress) {
            return
        }

        AnalyticsEvents.logEvent(context, AnalyticsEvents.EDIT_PERIPH_ACTION_TESTER)

        // These exact strings are sent with the request and echoed back in the result broadcast.
        // handleTestResult reads the same fields again and compares them.
        var nom = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_nom).text.toString()
        var ip = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip1).text.toString()
        var ip2 = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip2).text.toString()
        // A blank or non-numeric port gives null and is sent as 0. handleTestResult applies the
        // same `?: 0`, so "abc" compares as 0 on both sides.
        var port = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).text.toString().toIntOrNull()
        var identifiant = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_identifiant).text.toString()
        var mdp = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_mdp).text.toString()

        // The URL arguments are passed as null, so a test never includes the URL rows.
        var urls: String? = null
        var urls2: String? = null
        var ptzUrl: String? = null
        var userid = PtzGlobalState.currentDevice?.userId

        // Set before updateUiState so the controls lock before the animation and the request
        // start.
        testInProgress = true
        updateUiState()


        // Measured only once, while the button still has its full width. Later tests reuse it
        // because mid-test the button is 44 dp wide.
        if (buttonWidth == null) {
            buttonWidth = requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).width
        }

        // Shrinks the button from its full width to 44 dp. Each frame first checks testInProgress,
        // so a result that arrives within the 300 ms stops the shrinking.
        val widthAnimator = ValueAnimator.ofInt(buttonWidth!!, AppUtils.dpToPx(context, 44)).apply {
            addUpdateListener { valueAnimator ->
                if (testInProgress) {
                    val animatedValue = valueAnimator.animatedValue as Int
                    val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams
                    layoutParams.width = animatedValue
                    requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams = layoutParams
                }
            }
        }

        val animatorSet = AnimatorSet().apply {
            duration = 300
            playTogether(widthAnimator)
            addListener(object : AnimatorListenerAdapter() {
                // After the animation, a test still running swaps the button for the progress
                // spinner. A test that has already finished gets its full width and label back
                // instead.
                override fun onAnimationEnd(animation: Animator) {

                    AppUtils.logInfo("onAnimationEnd   isTestConnexionEnCour=${testInProgress}")
                    if (testInProgress) {
                        // démarrer l'animation infinie du cerlce de progression
                        requireView().findViewById<ProgressBar>(R.id.fragment_tablet_nouveau_periph_test_loading).visibility = View.VISIBLE
                        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).visibility = View.GONE
                    }
                    else if (!testInProgress) {
                        val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams
                        layoutParams.width = buttonWidth!!

                        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams = layoutParams
                        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).setText(R.string.str_tester_connexion)
                    }
                }
            })
        }

        // The label is cleared before shrinking so the text does not squeeze into the 44 dp
        // button. Both the animation end and handleTestResult put it back.
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).text = ""
        animatorSet.start()


        // Asynchronous. The outcome comes only through the ACTION_FIN_TEST_CONNEXION broadcast,
        // not through a return value.
        PeripheralController.testConnection(
                context,
                nom,
                ip,
                ip2,
                port ?: 0,
                identifiant,
                mdp,
                selectedType,
                urls,
                urls2,
                ptzUrl)

    }

    /**
     * Reads the form, creates the peripheral through PeripheralController.addPeripheral, then on
     * success connects or syncs it, closes the form and asks the tablet screen to select the new
     * id.
     */
    private fun triggerSave() {

        // Created on the main thread and passed to every selection broadcast sent from the
        // callbacks below.
        val local = Handler()

        // Exceptions thrown while reading the form or starting addPeripheral are only logged, and
        // the form stays open.
        try {
            val nom = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_nom).text.toString()
            val ip1 = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip1).text.toString()
            val ip2 = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip2).text.toString()
            val port = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).text.toString().toIntOrNull()
            val id = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_identifiant).text.toString()
            val mdp = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_mdp).text.toString()
            // The URL strings are sent whatever the type is, with the same "_-_" joining used for
            // saved state.
            var urls = joinUrl1()
            var urls2 = joinUrl2()
            var ptzUrl: String? = null
            var userid = PtzGlobalState.currentDevice?.userId


            var nom_final: String = nom
            // A blank name is replaced by the default camera name string, or by "" when the
            // fragment has no context.
            if (nom_final.isEmpty()) {
                nom_final = context?.getString(R.string.str_nom_camera_defaut) ?: ""
            }

            PeripheralController.addPeripheral(
                    context,
                    nom_final,
                    ip1,
                    ip2,
                    port ?: 0,
                    id,
                    mdp,
                    selectedType,
                    urls,
                    urls2,
                    ptzUrl,
                    -1,
                    -1,
                    userid,
                    null,
                    object : BaseCallback<MediaSource>() {

                        // A null result ends the flow here: the form stays open and no message is
                        // shown.
                        override fun onData(c: MediaSource?) {

                            if (c != null) {
                                // The database id of the new peripheral, used to find it after a
                                // sync and as the id in the selection broadcast.
                                val idCreated: Int = c.config.dbId


                                // A sync happens only when the preference is on and
                                // PtzGlobalState.currentDevice is set. Otherwise the new
                                // peripheral is connected directly.
                                if (isSynchroAutoActive && PtzGlobalState.currentDevice != null) {

                                    Toast.makeText(context, R.string.str_synchronisation_en_cour, Toast.LENGTH_SHORT).show()

                                    PeripheralController.syncPeripheralsWithServer(context, object : BaseCallback<Void>() {

                                        override fun onData(data: Void?) {
                                            // The sync can finish after the form is gone. Then
                                            // nothing is selected or popped.
                                            if (!isAdded) {
                                                return
                                            }

                                            AppUtils.logInfoTagged("sync", "synchronisation ok ")
                                            AppUtils.logInfoTagged("sync","je recherche ${idCreated}")

                                            // The sync can drop the new peripheral from
                                            // PtzGlobalState.peripherals. In that case the form just
                                            // closes, with no connection or selection.
                                            val trouve: Boolean = PtzGlobalState.peripherals.containsKey(idCreated)

                                            AppUtils.logInfoTagged("sync","trouve = ${trouve}" + "  et containkey donne ${PtzGlobalState.peripherals.indexOfKey(idCreated) >= 0}")
                                            // A missing id means the sync dropped the new
                                            // peripheral. The form closes without any selection
                                            // broadcast.
                                            if(!trouve) {
                                                AppUtils.logInfoTagged("sync","le periph n'est plus dans la liste ")
                                                fragmentManager?.popBackStack()
                                            }
                                            else
                                            {
                                                AppUtils.logInfoTagged("sync","le periph est la liste isGestionAvanceActive=${isGestionAvanceActive}")

                                                // The instance is read from the synced map rather
                                                // than reusing c, so its connection state reflects
                                                // the sync.
                                                val periph: MediaSource = PtzGlobalState.peripherals.get(idCreated)



                                                // mettre ce périph en avant (connectez si déconnecté)
                                                if (periph.connectionState == MediaSource.ConnectionState.DECONNECTE) {
                                                    // A connect starts only when the peripheral is
                                                    // disconnected. connectPeripheral's own callbacks
                                                    // also broadcast the selection and pop the fragment
                                                    // if it is still added.
                                                    connectPeripheral(PtzGlobalState.peripherals.get(idCreated))
                                                }

                                                // Pops right away, without waiting for any connect
                                                // started above.
                                                fragmentManager?.popBackStack()



                                                val b = Bundle()
                                                b.putInt("id_periph", idCreated)
                                                // The selection broadcast carries the database id
                                                // under "id_periph", the same key connectPeripheral
                                                // uses.
                                                AppUtils.sendBroadcast(context!!, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", local, b)
                                                AppUtils.logInfo("${javaClass.simpleName}  action_broadcast  ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")
                                            }


                                        }

                                        // A failed sync falls back to the no-sync path: connect
                                        // the original result, close the form if it is still
                                        // added, and select the new id.
                                        override fun onError(error: String) {
                                            AppUtils.logInfoTagged("sync", "echec synchronisation ")


                                            // c is connected here whatever its connection state
                                            // is, unlike the sync success path, which checks for
                                            // DECONNECTE first.
                                            connectPeripheral(c)

                                            if (isAdded) {
                                                fragmentManager?.popBackStack()
                                            }


                                            val b = Bundle()
                                            b.putInt("id_periph", idCreated)
                                            // context?.let skips the broadcast when the fragment
                                            // is detached.
                                            context?.let { AppUtils.sendBroadcast(it, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", local, b) }
                                            AppUtils.logInfo("${javaClass.simpleName}  action_broadcast  ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")
                                        }
                                    })

                                }
                                else
                                {
                                    // The no-sync path always connects the new peripheral, then
                                    // closes the form and selects the id.
                                    AppUtils.logInfoTagged("sync", "pas de synchronisation auto ")


                                    connectPeripheral(c)

                                    if (isAdded) {
                                        fragmentManager?.popBackStack()
                                    }


                                    val b = Bundle()
                                    b.putInt("id_periph", idCreated)
                                    // context!! requires the fragment to still be attached when
                                    // addPeripheral calls back.
                                    AppUtils.sendBroadcast(context!!, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", local, b)
                                    AppUtils.logInfo("${javaClass.simpleName}  action_broadcast  ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")
                                }

                            }



                        }

                        // Errors are shown only while the fragment is added. Posting through the
                        // view runs the toast on the view's UI thread, and a null view shows
                        // nothing.
                        override fun onError(error: String) {
                            if (!isAdded) {
                                return
                            }

                            view?.post {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                            }

                        }
                    }
            )


            // Logged as soon as the request starts, before the callback reports success or
            // failure.
            AnalyticsEvents.logEvent(context, AnalyticsEvents.EDIT_PERIPH_ACTION_CREER)

        }
        catch(ex : Exception)
        {
            AppUtils.logException("Erreur creation",ex)
        }

    }

    /**
     * Builds one URL pair row and inserts it in the layout just above the add button. For example,
     * with children [row A, row B, button], the button is at index 2, so the new row takes index 2
     * and the button moves to 3.
     */
    private fun addUrlRow(value1: String? = null, value2: String? = null) {

        val newFila = Couple_URLs(context!!).apply {
            setUrl1(value1)
            setUrl2(value2)
        }

        // The add button's parent has to be a LinearLayout, or the !! below throws.
        val layout = requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls).parent as? LinearLayout
        val index = layout?.indexOfChild(requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_ajouter_urls))!!

        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A 10 dp top margin separates stacked rows.
        layoutParams.setMargins(0, AppUtils.dpToPx(context, 10), 0, 0)


        layout.addView(newFila, index, layoutParams)

        // Appending after the layout insert keeps urlCouples in the same order as the rows on
        // screen, which the numbering and both join functions rely on.
        urlCouples.add(newFila)

        // Gives the new row its enabled state, visibility and number.
        updateUiState()
    }

    /**
     * Rebuilds rows from the two strings that joinUrl1 and joinUrl2 produced. Index i of each
     * split becomes one row, so "a_-_b" and "c_-_d" give rows (a,c) and (b,d). If the segment
     * counts differ, nothing is restored.
     */
    private fun restoreUrlPairs(value1: String?, value2: String?) {

        // When no row was saved both strings are "", and splitting gives one empty segment each,
        // so one empty row is added.
        if (value1 != null && value2 != null) {
            val segments1 = value1.split("_-_")
            val segments2 = value2.split("_-_")
            if (segments1.size != segments2.size) {
                return
            }


            for (i in 0 until segments1.size) {
                addUrlRow(segments1[i], segments2[i])
            }
        }
    }

    private fun handleTestResult(mNom: String, mIp: String, mIp2: String, mPort: Int, mIdentifiant: String, mMdp: String,
                                 isOK: Boolean, isOK2: Boolean) {
        // The receiver can fire after the view is detached. Every later step needs requireView.
        if (!isAdded) {
            return
        }

        // Results with no test running are dropped, for example a second broadcast for an already
        // handled test.
        if (!testInProgress) {
            return
        }


        // Re-reads the fields the same way triggerTest did, so its values can be compared with
        // those the broadcast echoes back.
        var nom = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_nom).text.toString()
        var ip = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip1).text.toString()
        var ip2 = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_ip2).text.toString()
        var port = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_port).text.toString().toIntOrNull()
        var identifiant = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_identifiant).text.toString()
        var mdp = requireView().findViewById<TextInputEditText>(R.id.fragment_tablet_nouveau_periph_text_mdp).text.toString()


        // vérifier si l'utilisateur a changer les informations depuis le lancement du test

        if (mNom != nom || mIp != ip || mIp2 != ip2 || mPort != (port ?: 0) || mIdentifiant != identifiant || mMdp != mdp) {
            // On any mismatch the result is dropped and testInProgress stays true, so the spinner
            // remains until a broadcast with matching values arrives.
            return
        }


        testInProgress = false
        // Stores only the first address's result. The dialog below uses both.
        testSuccessful = isOK

        AppUtils.logInfo("fin_de_test   isTestConnexionEnCour=${testInProgress}")

        // The spinner is swapped back for the button, which covers both a restored instance and an
        // animation that already finished.
        requireView().findViewById<ProgressBar>(R.id.fragment_tablet_nouveau_periph_test_loading).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).visibility = View.VISIBLE

        // buttonWidth is null in an instance restored mid-test, and then the width is left
        // unchanged.
        if (buttonWidth != null) {
            val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams
            layoutParams.width = buttonWidth!!
            requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).layoutParams = layoutParams
        }

        requireView().findViewById<MaterialButton>(R.id.fragment_tablet_nouveau_periph_but_test).setText(R.string.str_tester_connexion)
        updateUiState()


        var titre: Int
        var icone: Int

        // The test counts as failed only when both addresses fail. With isOK false and isOK2 true,
        // the success title and icon are used.
        if (!isOK && !isOK2) {
            titre = R.string.str_tester_connexion_echec
            icone = R.drawable.ic_baseline_error_24px
        } else {
            titre = R.string.str_tester_connexion_reussi
            icone = R.drawable.ic_baseline_check_circle_24px
        }

        // One line per non-empty address, as "\"host\"  =>  OK" or with the failure string. A
        // newline follows the first line whenever that line exists, even if the second address is
        // empty.
        var messageExplicatif = ""

        /** ip  */
        if (ip != null && !ip.isEmpty()) {
            messageExplicatif += "\"$ip\"  =>  " + (if (isOK) "OK" else getString(R.string.echec))
        }

        if (!messageExplicatif.isEmpty()) {
            messageExplicatif += "\n"
        }

        /** ip2  */
        if (ip2 != null && !ip2.isEmpty()) {
            messageExplicatif += "\"$ip2\"  =>  " + (if (isOK2) "OK" else getString(R.string.echec))
        }




        // The dialog is shown only with an attached context.
        if (context != null) {
            AlertDialog.Builder(context!!)
                    .setTitle(titre)
                    .setIcon(icone)
                    .setMessage(messageExplicatif)
                    .setPositiveButton(R.string.str_ok) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
        }
    }


    /**
     * Connects an existing peripheral. Success and error are handled the same way: refresh the
     * peripheral list, select this peripheral's id, and pop the fragment. Both steps are skipped
     * once the fragment is no longer added.
     */
    private fun connectPeripheral(done: MediaSource?) {

        // A null peripheral is a no-op.
        if (done == null) {
            return
        }

        AppUtils.logInfo("${javaClass.simpleName}  connexion  ${done.config.name}")

        // Captured on the calling thread and used for the selection broadcasts in the callback.
        var local = Handler()

        PeripheralController.connectPeripheral(context,  done,object:ResultCallback4<Any?>() {

            override fun onResult(tObject: Any?, waitForSave: Int) {
                if (!isAdded) {
                    return
                }


                // mettre a jour la liste
                AppUtils.sendBroadcast(context!!, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)

                // mettre en avant la nouveau périphérique
                val b10 = Bundle()
                b10.putInt("id_periph", done.config.dbId)
                AppUtils.sendBroadcast(context!!, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", local, b10)
                AppUtils.logInfo("${javaClass.simpleName}  action_broadcast  ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")


                fragmentManager?.popBackStack()

            }

            // A failed connection still refreshes, selects and closes, so the saved peripheral
            // appears in the list either way.
            override fun onError(s: String?) {
                if (!isAdded) {
                    return
                }


                // mettre a jour la liste
                AppUtils.sendBroadcast(context!!, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)

                // mettre en avant la nouveau périphérique
                val b1 = Bundle()
                b1.putInt("id_periph", done.config.dbId)
                AppUtils.sendBroadcast(context!!, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", local, b1)
                AppUtils.logInfo("${javaClass.simpleName}  action_broadcast  ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")


                fragmentManager?.popBackStack()
            }
        })
    }

    override fun onNavigationClick() {
        // The toolbar navigation action behaves like the system back button.
        activity?.onBackPressed()
    }


    // endregion





    ///////////////////////////////////////////////////////////////////////////
    // region URLS
    ///////////////////////////////////////////////////////////////////////////

    private fun joinUrl1(): String {

        // Collects the first URL of each non-empty row, each followed by "_-_", then strips the
        // last separator.
        var urlQueryString = ""

        for (urlCouple in urlCouples) {
            // A row counts if either of its URLs is non-empty, so half-empty rows still add a
            // segment. joinUrl2 uses the same test, which keeps the two segment counts equal, as
            // restoreUrlPairs requires. For rows (a,""), ("",""), (c,d), this gives "a_-_c" here
            // and "_-_d" in joinUrl2.
            if(!urlCouple.getURL1().isEmpty() || !urlCouple.getURL2().isEmpty()) {
                urlQueryString += urlCouple.getURL1() + "_-_"
            }
        }

        // supprimer le dernier séparateur
        if (urlQueryString.endsWith("_-_")) {
            // Only the final separator is removed. Separators between segments stay, including
            // those next to empty values.
            urlQueryString = urlQueryString.substring(0, urlQueryString.lastIndexOf("_-_"))
        }

        return urlQueryString
    }
    /**
     * Mirrors joinUrl1 for the second URL of each row, with the same row filter so both strings
     * split into the same number of segments.
     */
    private fun joinUrl2(): String {

        var urlQueryString = ""

        for (urlCouple in urlCouples) {
            if (!urlCouple.getURL1().isEmpty() || !urlCouple.getURL2().isEmpty()) {
                urlQueryString += urlCouple.getURL2() + "_-_"
            }
        }

        // supprimer le dernier séparateur
        if (urlQueryString.endsWith("_-_")) {
            urlQueryString = urlQueryString.substring(0, urlQueryString.lastIndexOf("_-_"))
        }

        return urlQueryString
    }


    // endregion


    companion object Factory {

        /**
         * A fixed tag, exposed through getFragmentTag.
         */
        private val fragmentTag: String = "TabletNouveauPeripheriqueFragment"
        fun getFragmentTag(): String {
            return fragmentTag
        }

        /**
         * Packs the arguments onViewCreated reads on a fresh start: "type" for the preset (null
         * falls back to the default model) and "nom" for the name, stored as "" when null.
         */
        fun newInstance(type: DevicePreset?, nom: String?): TabletNouveauPeripheriqueFragment {
            return TabletNouveauPeripheriqueFragment().apply {
                arguments = Bundle().apply {
                    putInt("id_periph_selected", -1)
                    putString("nom", nom ?: "")
                    putSerializable("type", type)
                }
            }
        }

    }

}
