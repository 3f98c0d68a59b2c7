/*
 * Developer settings screen in which each switch or spinner mirrors one key in the default
 * SharedPreferences. onViewCreated reads each stored value, shows it, then attaches a listener
 * that writes changes back with apply(). Some changes have side effects: a notification service is
 * started or stopped, the activity is recreated, and, through this fragment's own preference
 * listener, PREF_DEV_DEBUG toggles fullscreen on the global channels and cached screen view. That
 * listener is registered at the end of onViewCreated and removed in onDestroyView. The host
 * activity is told about visibility through ViewStateListener when the fragment is created and
 * when its view is destroyed.
 */
package unnamed

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

import eu.dallevo.android.myvizeo.services.ServicePushNotification2018

class DevModeFragment : BaseToolbarFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only an activity implementing ViewStateListener is notified; any other host is ignored by
     * the safe cast.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? ViewStateListener)?.onVisibilityChanged(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dev_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Each switch below follows the same order: read with a default, setChecked, then attach
        // the listener, so setting the initial state writes nothing back.
        val debug : Boolean = prefs.getBoolean("PREF_DEV_DEBUG", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_debug)
            .setChecked(debug)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_debug)
            .setOnCheckedChangeListener { _, b ->
                prefs.edit().apply {
                    putBoolean("PREF_DEV_DEBUG", b)
                    apply()
                }
            }

        val placementAuto : Boolean = prefs.getBoolean("PREF_DEV_RELECTURE_PLACEMENT_AUTO", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_relecture_placement_auto)
                .setChecked(placementAuto)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_relecture_placement_auto)
                .setOnCheckedChangeListener { _, b ->
                prefs.edit().apply {
                    putBoolean("PREF_DEV_RELECTURE_PLACEMENT_AUTO", b)
                    apply()
                }
            }

        val periphAvance : Boolean = prefs.getBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_periph_avance)
                .setChecked(periphAvance)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_periph_avance)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", b)
                        apply()
                    }
                }

        // TEMPO (shown in seconds, stored in milliseconds)
        spinner_tempo = view.findViewById(R.id.fragment_dev_mode_spinner_tempo)
        // Values are seconds and are Long so the multiplication by 1000 stays in Long; the adapter
        // shows them as their toString, such as "5".
        val tempos = arrayOf(1L, 2L, 3L, 4L, 5L, 10L, 15L, 20L, 30L)
        val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, tempos)
        spinner_tempo.adapter = adapter
        // Stored milliseconds are divided back to seconds with integer division: the default 3000
        // gives 3, which is index 2, and a stored 2500 gives 2, which is index 1.
        var indexSelectionne = tempos.indexOf(prefs.getLong("PREF_DEV_TEMPO_SUPER_FULLSCREEN", 3000L) / 1000)
        spinner_tempo.setSelection(indexSelectionne)
        spinner_tempo.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                prefs.edit().apply {
                    // Position maps back to seconds and is saved as milliseconds, so choosing "10"
                    // stores 10000.
                    putLong("PREF_DEV_TEMPO_SUPER_FULLSCREEN", tempos[position] * 1000)
                    apply()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // RELECTURE AVANCE RAPIDE
        spinner_avance_recule = view.findViewById(R.id.fragment_dev_mode_spinner_relecture_avance_recule_rapide)
        val avances = arrayOf(10,20,30,45,60, 120)
        val adapter2 = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, avances)
        spinner_avance_recule.adapter = adapter2
        // Unlike the tempo, these values are stored as plain Int with no unit conversion; the
        // default 30 selects index 2.
        indexSelectionne = avances.indexOf(prefs.getInt("PREF_DEV_RELECTURE_AVANCE_RAPIDE", 30))
        spinner_avance_recule.setSelection(indexSelectionne)
        spinner_avance_recule.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                prefs.edit().apply {
                    putInt("PREF_DEV_RELECTURE_AVANCE_RAPIDE", avances[position])
                    apply()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val modeImmersion : Boolean = prefs.getBoolean("PREF_DEV_MODE_IMMERSION", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_immersion)
                .setChecked(modeImmersion)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_immersion)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_MODE_IMMERSION", b)
                        apply()
                    }
                }

        val modePiP : Boolean = prefs.getBoolean("PREF_DEV_MODE_PIP", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_pip)
                .setChecked(modePiP)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_pip)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_MODE_PIP", b)
                        apply()
                    }
                }

        // This is the only switch here whose default is true, so it shows checked until the user
        // turns it off.
        val syncAuto : Boolean = prefs.getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_sync_auto)
                .setChecked(syncAuto)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_sync_auto)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", b)
                        apply()
                    }
                }

        val diaporama : Boolean = prefs.getBoolean("PREF_DEV_DIAPORAMA", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_diaporama)
                .setChecked(diaporama)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_diaporama)
                .setOnCheckedChangeListener { _, b ->
            prefs.edit().apply {
                putBoolean("PREF_DEV_DIAPORAMA", b)
                apply()
            }
        }

        val fantome : Boolean = prefs.getBoolean("PREF_DEV_MODE_FANTOME", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_fantome)
                .setChecked(fantome)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_mode_fantome)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_MODE_FANTOME", b)
                        apply()
                    }
                }

        val alerte42 : Boolean = prefs.getBoolean("PREF_DEV_ALERTES_42", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_alerte_g2018_42)
                .setChecked(alerte42)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_alerte_g2018_42)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_ALERTES_42", b)
                        apply()
                    }

                    // Turning on starts the service as a foreground service only on API 26 and
                    // above; below that nothing is started, while turning off always asks the
                    // activity to stop it.
                    if (b) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val intent = Intent(context, ServicePushNotification2018::class.java)
                            ContextCompat.startForegroundService(context!!, intent)
                        }
                    } else {
                        activity?.stopService(Intent(context, ServicePushNotification2018::class.java))
                    }
                }

        val bottomNavigation : Boolean = prefs.getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_bottom_navigation)
                .setChecked(bottomNavigation)
        view.findViewById<SwitchCompat>(R.id.fragment_dev_mode_switch_bottom_navigation)
                .setOnCheckedChangeListener { _, b ->
                    prefs.edit().apply {
                        putBoolean("PREF_DEV_BOTTOMNAVIGATION", b)
                        apply()
                    }

                    // Handler() binds to the current thread's looper, the UI thread here, so
                    // recreate runs after this checked-change callback has returned rather than
                    // while the switch is still dispatching it.
                    Handler().post(object : Runnable {
                        override fun run() {
                            (activity as? AppCompatActivity)?.recreate()
                        }
                    })
                }

        view.findViewById<Button>(R.id.fragment_dev_mode_noter_app)
                .setOnClickListener {
                    AppStarter.openStorePage(context)
                }

        view.findViewById<Button>(R.id.fragment_dev_mode_crash_app).setOnClickListener {
            // The crash only happens after confirmation: "Oui" logs a message to Crashlytics and
            // then forces a crash through it, while "Non" just closes the dialog.
            AlertDialog.Builder(context!!)
                    .setTitle("Confirmation")
                    .setMessage("Voulez vous vraiment crasher l'appli ?")
                    .setPositiveButton("Oui") { _, _ ->
                        Crashlytics.log("Test de Crashlitics")
                        Crashlytics.getInstance().crash()
                    }
                    .setNegativeButton("Non") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
        }

        view.findViewById<Button>(R.id.fragment_dev_reset_tuto).setOnClickListener {
            // Clears the showcase library's stored record of tutorials already seen, so they can
            // be shown again.
            MaterialShowcaseView.resetAll(context)
            Toast.makeText(context, "Réinitialisé", Toast.LENGTH_SHORT).show()
        }

        // Registered last, after all the switches have their initial state; only PREF_DEV_DEBUG is
        // acted on in onSharedPreferenceChanged, and the registration is undone in onDestroyView.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Reacts to the stored value rather than to the switch, so any write to PREF_DEV_DEBUG
        // while this view exists updates each channel and the cached screen view.
        when (key) {
            "PREF_DEV_DEBUG" -> {
                val debugChecked = sharedPreferences.getBoolean("PREF_DEV_DEBUG", false)
                PtzGlobalState.channels!!.forEach {
                    it?.setFullscreen(debugChecked)
                }
                ScreenViewCache.screenView?.setFullscreen(debugChecked)
            }
        }
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        (activity as? ViewStateListener)?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)

        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    /**
     * Assigned in onViewCreated; reading either spinner before then throws, because both are
     * lateinit.
     */
    private lateinit var spinner_tempo : Spinner
    private lateinit var spinner_avance_recule : Spinner

    companion object {

        private var TAG = "DevModeFragment"

        /**
         * Attaches an empty Bundle as arguments so the fragment always has a non-null arguments
         * object.
         */
        fun create(): DevModeFragment {
            return DevModeFragment().apply {
                arguments = Bundle()
            }
        }

        fun getTag(): String {
            return TAG
        }
    }
}
