/*
 * Drives the control overlay for one video screen view. It finds its buttons, joysticks and preset
 * picker inside the given layout and prebuilds one ConstraintSet per layout state. Its listeners
 * forward taps to the attached screen view and its peripherique. enterControlMode attaches a
 * screen view, restores the saved zoom or PTZ choice, and reopens the panel recorded in
 * PtzGlobalState.playbackMode; exitControlMode detaches the joysticks and resets the buttons.
 * currentConstraint remembers the zoom or PTZ layout that a closing panel returns to. In
 * landscape, a delayed runnable hides the overlay, and onVisibilityTouch brings it back.
 */
package unnamed

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import co.ceryle.segmentedbutton.SegmentedButtonGroup
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.activities.AbstractMainActivity
import eu.dallevo.android.myvizeo.view.fragments.lecture.PageLecture
import eu.dallevo.android.myvizeo.view.widget.JoystickPaysageDroite
import eu.dallevo.android.myvizeo.view.widget.JoystickPaysageGauche
import eu.dallevo.android.myvizeo.view.widget.JoystickPortrait
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView
import eu.dallevo.android.myvizeo.view.widget.PresetPicker
import java.util.Locale
import kotlin.jvm.internal.Ref
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * equals, hashCode and toString use only the four constructor values, so two panels built on the
 * same context, fragment, layout and page compare equal whatever screen view, mode or panel state
 * they currently hold.
 */
class ControlPanel(
    val context: Context,
    val lectureFragment: LectureFragment,
    val constraintLayout: ConstraintLayout,
    private val page: PageLecture,
    ) {

    /**
     * Stays null until enterControlMode sets it; listeners reach it through ?. so taps made before
     * a screen is attached skip all screen-view work but still log their analytics event.
     */
    private var screenView: MyDallevoScreenView? = null

    /**
     * Holds either defaultConstraint or ptzActiveConstraint; every panel toggle reapplies it on
     * close, so the zoom or PTZ layout survives opening and closing settings, alarms or presets.
     */
    private lateinit var currentConstraint: ConstraintSet

    //région views
    val controlLayout: ConstraintLayout = constraintLayout.findViewById<ConstraintLayout>(R.id.layout_controle_constraintlayout)
    private val titleText: TextView = constraintLayout.findViewById<TextView>(R.id.layout_controle_titre_texte)
    private val fullscreenButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_pleinecran)
    val hdButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_HD)
    private val micButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_micro)
    val listenButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_ecoute)
    val captureButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_capture)
    val alarmButton: ImageView = constraintLayout.findViewById<ImageView>(R.id.layout_controle_but_alarme)
    private val settingsButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_reglage)
    private val presetButton: ImageButton = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_preset)
    /**
     * Nullable lookups are for views the inflated layout may not contain; findViewById then
     * returns null and every use of them goes through ?. so the matching feature is silently
     * skipped.
     */
    private val ptzToggleButton: ImageButton? = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_ptz)
    private val helpButton: View = constraintLayout.findViewById<View>(R.id.layout_controle_but_aide)
    /**
     * Filled in init from ids layout_controle_but_alarme_1 to _4; each button's tag holds its
     * zero-based index as a string, which the click handler parses back into the alarm number sent
     * to setRecording.
     */
    val alarmButtons = arrayOfNulls<ImageButton>(4)
    private val irisMinusButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_iris_moins)
    private val irisPlusButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_iris_plus)
    private val focusMinusButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_nettete_moins)
    private val focusPlusButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_nettete_plus)
    /**
     * Its value is the preset number used by both preset buttons; when the picker is absent or its
     * value is null, neither button sends anything nor shows a snackbar.
     */
    val presetPicker: PresetPicker? = constraintLayout.findViewById<PresetPicker>(R.id.layout_controle_preset_picker)
    private val presetSetButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_mettre)
    private val presetGotoButton: View? = constraintLayout.findViewById<View>(R.id.layout_controle_but_aller)

    /**
     * Enabled only while the screen view is in PtzMode.PTZ; enterControlMode and the mode selector
     * keep that in step, and exitControlMode detaches its PTZ thread.
     */
    val joystickPortrait: JoystickPortrait? = constraintLayout.findViewById<JoystickPortrait>(R.id.layout_controle_joy_stick)
    //région fin

    //contraintes préconstruites
    private lateinit var defaultConstraint: ConstraintSet
    /**
     * Cloned from defaultConstraint so it shares every other constraint, then shows the preset
     * button and both landscape joystick panels; the settings button stays visible only if the
     * panel was built in portrait.
     */
    private lateinit var ptzActiveConstraint: ConstraintSet
    /**
     * The alarm, preset and settings layouts are loaded from their own layout resources, so
     * applying one replaces the whole mode layout; closing the panel reapplies currentConstraint
     * to get back.
     */
    private lateinit var alarmActiveConstraint: ConstraintSet
    private lateinit var settingsActiveConstraint: ConstraintSet
    private lateinit var presetActiveConstraint: ConstraintSet
    /**
     * Posted on controlLayout by scheduleAutoHide; the same instance must be used every time so
     * removeCallbacks in cancelAutoHide can find and drop it.
     */
    private val hideControlsRunnable: Runnable
    private val showControlsRunnable: Runnable
    /**
     * Milliseconds before the landscape overlay hides, read once from the default preferences key
     * PREF_DEV_TEMPO_SUPER_FULLSCREEN with 3000 when unset; a later preference change affects only
     * panels built afterwards.
     */
    private val fullscreenDelay: Long

    val zoomModeButton: ImageButton? = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_mode_zoom)
    val ptzModeButton: ImageButton? = constraintLayout.findViewById<ImageButton>(R.id.layout_controle_but_ptz)
    private val leftJoystick: JoystickPaysageGauche? = constraintLayout.findViewById<JoystickPaysageGauche>(R.id.ptz_joystick_panel_left)
    private val rightJoystick: JoystickPaysageDroite? = constraintLayout.findViewById<JoystickPaysageDroite>(R.id.ptz_joystick_panel_right)
    /**
     * Portrait mode selector, assigned in init before setupListeners so its click listener can be
     * attached.
     */
    val modeGroup: SegmentedButtonGroup?

    init {
        fullscreenDelay = PreferenceManager.getDefaultSharedPreferences(context).getLong("PREF_DEV_TEMPO_SUPER_FULLSCREEN", 3000)
        for (i in alarmButtons.indices) {
            // Ids are resolved by name at run time; for i = 0 the name is
            // layout_controle_but_alarme_1 and the tag is "0". Entries the layout lacks stay null,
            // and later loops skip them through ?.
            alarmButtons[i] = constraintLayout.findViewById<ImageButton>(context.resources.getIdentifier("layout_controle_but_alarme_" + (i + 1), "id", context.packageName))
            alarmButtons[i]?.tag = i.toString()
        }

        // Nombre de joysticks paysage actuellement touchés
        val touchCount = Ref.IntRef()
        // The count is shared by both landscape joysticks so that holding both keeps the overlay
        // up. Example: press left (1), press right (2), release left (1, nothing scheduled),
        // release right (0, hide scheduled).
        touchCount.element = 0

        leftJoystick?.myTouchListener = object : JoystickPaysageGauche.TouchListener {
            override fun onPress() {
                touchCount.element++
                cancelAutoHide()
            }
            override fun onRelease() {
                touchCount.element--
                if (touchCount.element <= 0) {
                    scheduleAutoHide()
                }
            }
        }
        rightJoystick?.myTouchListener = object : JoystickPaysageDroite.TouchListener {
            override fun onPress() {
                touchCount.element++
                cancelAutoHide()
            }
            override fun onRelease() {
                touchCount.element--
                if (touchCount.element <= 0) {
                    scheduleAutoHide()
                }
            }
        }

        modeGroup = constraintLayout.findViewById<SegmentedButtonGroup>(R.id.layout_controle_mode_group)
        // Must run before setupListeners and applyDefaultMode, which read the lateinit
        // ConstraintSets; cloning controlLayout here captures the layout as inflated, and that
        // becomes the default zoom layout.
        initConstraints()

        setupListeners()
        // Reopens an alarm or preset panel kept in PtzGlobalState from an earlier panel, before
        // any screen view is attached.
        applyDefaultMode()

        // Assigned after the listeners are installed, which works because nothing called during
        // construction runs scheduleAutoHide or cancelAutoHide; only later events read these
        // runnables.
        hideControlsRunnable = Runnable {
            // Application de la transition ici pour l'animation
            TransitionManager.beginDelayedTransition(controlLayout)
            // INVISIBLE keeps the overlay's space in the layout; onVisibilityTouch tests for
            // exactly INVISIBLE to decide whether a touch should show it again.
            controlLayout.visibility = View.INVISIBLE
        }

        showControlsRunnable = Runnable {
            // Application de la transition ici aussi pour l'animation
            TransitionManager.beginDelayedTransition(controlLayout)
            controlLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Builds all layout states once per panel; orientation is read here only, so the PTZ layout
     * reflects the orientation at construction.
     */
    private fun initConstraints() {
        AppUtils.logInfoTagged("controle", "init_contraintes")

        defaultConstraint = ConstraintSet()
        // clone copies the constraints of controlLayout as they stand now, so anything applied to
        // the layout before this call becomes part of the default.
        defaultConstraint.clone(controlLayout)
        currentConstraint = defaultConstraint

        ptzActiveConstraint = ConstraintSet()
        ptzActiveConstraint.clone(defaultConstraint)
        ptzActiveConstraint.setVisibility(R.id.layout_controle_but_reglage, if (
            NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) ConstraintSet.VISIBLE else ConstraintSet.GONE)
        ptzActiveConstraint.setVisibility(R.id.layout_controle_but_preset, ConstraintSet.VISIBLE)
        ptzActiveConstraint.setVisibility(R.id.ptz_joystick_panel_left, ConstraintSet.VISIBLE)
        ptzActiveConstraint.setVisibility(R.id.ptz_joystick_panel_right, ConstraintSet.VISIBLE)

        alarmActiveConstraint = ConstraintSet()
        alarmActiveConstraint.load(context, R.layout.layout_controle_constraint_alarme)

        presetActiveConstraint = ConstraintSet()
        presetActiveConstraint.load(context, R.layout.layout_controle_constraint_preset)

        settingsActiveConstraint = ConstraintSet()
        settingsActiveConstraint.load(context, R.layout.layout_controle_constraint_reglages)
    }

    /**
     * Installs every click and touch listener. Panel buttons and the mode controls share one 200
     * ms decelerating transition, started just before a ConstraintSet is applied so the change
     * animates.
     */
    private fun setupListeners() {
        // Transition partagée par l'ouverture des panneaux et le changement de mode
        val transition: Transition = AutoTransition().apply {
            setDuration(200)
            setInterpolator(DecelerateInterpolator())
        }

        // Asks the host, if it implements PeripheralListener, to switch to the opposite
        // orientation; for any other orientation or host nothing happens, but the event is still
        // logged.
        fullscreenButton.setOnClickListener {
            if (NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) {
                (context as? PeripheralListener)?.onPeripheralEvent(Orientation.PAYSAGE)
            } else if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE) {
                (context as? PeripheralListener)?.onPeripheralEvent(Orientation.PORTRAIT)
            }
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_PLEIN_ECRAN)
        }

        // Flips HD selection and switches the stream to PRINCIPAL when selected, SECONDAIRE
        // otherwise. It then calls deleteFavoritesOfScreen for slot 0 and calls saveFavorite with
        // the new stream only when peripherique, realIndex and canal are all non-null.
        hdButton.setOnClickListener {
            hdButton.isSelected = !hdButton.isSelected
            screenView?.let { sv ->
            sv.setFlux2 (if (hdButton.isSelected) StreamTier.PRINCIPAL else StreamTier.SECONDAIRE)
                AppStarter.deleteFavoritesOfScreen(context, 0, sv.realIndex)
                sv.peripherique?.let { peripherique ->
                    sv.realIndex?.let { realIndex ->
                        sv.canal?.let { canal ->
                            AppStarter.saveFavorite (context,
                                "",
                                0,
                                peripherique.config.dbId,
                                realIndex,
                                canal,
                                sv.flux,
                                null
                            )
                        }
                    }
                }
                // Reached only with a screen view attached, so a tap with no screen view does not
                // restart the hide timer.
                scheduleAutoHide()
            }
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_HD)
        }

        // The cast requires the context to be an Activity; permission handling in
        // requestRecordAudio decides whether the microphone is toggled now or a request is made.
        micButton.setOnClickListener {
            requestRecordAudio(context as Activity)
            scheduleAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_MICRO)
        }

        listenButton.setOnClickListener {
            screenView?.let { sv ->
                sv.applySon(!sv.isSonActif)
                // Selection is read back from isSonActif after applySon, so the button mirrors the
                // view's actual state rather than the requested one.
                listenButton.isSelected = sv.isSonActif
                listenButton.setImageResource(if (listenButton.isSelected) R.drawable.ic_menu_son_actif else R.drawable.ic_menu_son)
                scheduleAutoHide()
            }
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_SON)
        }

        settingsButton.setOnClickListener {
            // Appliquer la transition ici
            TransitionManager.beginDelayedTransition(controlLayout, transition)
            toggleSettings(false)
        }

        alarmButton.setOnClickListener {
            // Appliquer la transition ici
            TransitionManager.beginDelayedTransition(controlLayout, transition)
            toggleAlarm(false)
        }

        presetButton.setOnClickListener {
            // Appliquer la transition ici
            TransitionManager.beginDelayedTransition(controlLayout, transition)
            togglePreset(false)
        }

        // Cancels hiding while the capture flow runs; takeSnapshot and the permission dialog
        // buttons schedule it again.
        captureButton.setOnClickListener {
            checkStoragePermission()
            cancelAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_PHOTO)
        }

        // Only the PRESET and ALARMES modes have a help dialog; in any other mode nothing is
        // shown, and when the context is not an AppCompatActivity the dialog is skipped, but the
        // timer and event still run.
        helpButton.setOnClickListener {
            val mode = PtzGlobalState.playbackMode
            val helpDialog: DialogFragment? = when (mode) {
                ViewMode.PRESET -> {
                    AideDialogFragment.newInstance(R.string.layout_controle_preset, R.string.aide_preset)
                }

                ViewMode.ALARMES -> {
                    AideDialogFragment.newInstance(R.string.alertes, R.string.aide_alarmes)
                }

                else -> null
            }

            val fragmentManager: FragmentManager? = (context as? AppCompatActivity)?.supportFragmentManager
            if (fragmentManager != null && helpDialog != null) {
                helpDialog.show(fragmentManager, null)
            }
            scheduleAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_AIDE)
        }

        // Selection flips before the task starts, and doInBackground reads it as the requested
        // recording state for the alarm index from the tag. The button stays disabled with a
        // pending icon until onPostExecute sets the icon from the selection.
        for (bouton in alarmButtons) {
            bouton?.setOnClickListener {
                bouton.isSelected = !bouton.isSelected

                // Without a screen view the selection still flips and the state is logged, but
                // nothing is sent to the device and the icon is not refreshed.
                screenView?.let { sv ->
                    object : AsyncTask<PlayerController, Any?, Any?>() {

                        override fun onPreExecute() {
                            (bouton as ImageButton).isEnabled = false
                            (bouton as ImageButton).setImageResource(R.drawable.ic_menu_alarme3)
                        }

                        override fun doInBackground(vararg params: PlayerController?): Any? {
                            screenView?.peripherique?.let { peripherique ->
                                val alarmNumber = bouton.tag.toString().toInt()
                                peripherique.setRecording(context, alarmNumber, bouton.isSelected)
                            }
                            return null
                        }

                        override fun onPostExecute(o: Any?) {
                            (bouton as ImageButton).isEnabled = true
                            (bouton as ImageButton).setImageResource (if ((bouton as ImageButton).isSelected)  R.drawable.ic_menu_alarme1
                            else R.drawable.ic_menu_alarme)
                        }
                    }.execute(sv)
                    scheduleAutoHide()
                }
                // Logged value joins tag and selection, for example "2_true" when the third button
                // becomes selected.
                AnalyticsEvents.logState(context, AnalyticsEvents.DIRECT_ACTION_ALARMES, "${bouton.tag}_${bouton.isSelected}")
            }
        }

       // Position 0 is zoom and 1 is PTZ. The choice is stored under "<dbId>_<canal>", for example
       // config 7, channel 2 gives key "7_2" set to true for PTZ, and enterControlMode reads that
       // key back.
       modeGroup?.setOnClickedButtonListener(object : SegmentedButtonGroup.OnClickedButtonListener {
            override fun onClickedButton(position: Int) {
                var channelKey: String? = null
                val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val selectedChannel = PtzGlobalState.selectedChannel
                if (selectedChannel != null) {
                    // The key comes from the screen view cached for
                    // PtzGlobalState.selectedChannel, not from the attached screenView; with no
                    // selected channel, no config id or no canal, the key stays null.
                    val sv = ScreenViewCache.getOrCreateScreenView(context, selectedChannel) as MyDallevoScreenView
                    val peripherique = sv.peripherique
                    val configId = peripherique?.config?.dbId
                    val canal = sv.canal
                    if (configId != null && canal != null) {
                        channelKey = "${configId}_${canal}"
                    }
                }

                // Started before currentConstraint is applied below, so the layout switch
                // animates.
                TransitionManager.beginDelayedTransition(controlLayout, transition)

                // Any other position keeps the previous currentConstraint and mode, yet stores
                // false under the key.
                val isPtzModeChosen: Boolean = when (position) {
                    0 -> { // Mode Zoom
                        currentConstraint = defaultConstraint
                        screenView?.applyMode(PtzMode.ZOOM)
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_MODE_ZOOM)
                        false
                    }
                    1 -> { // Mode PTZ
                        currentConstraint = ptzActiveConstraint
                        screenView?.applyMode(PtzMode.PTZ)
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_MODE_PTZ)
                        true
                    }
                    else -> false
                }

                // Applied even when a panel is open, which replaces the panel layout with the mode
                // layout.
                currentConstraint.applyTo(controlLayout)

                // Mettre à jour joystickPortrait et sauvegarder la préférence
                joystickPortrait?.isEnabled = screenView?.mode == PtzMode.PTZ

                // Nothing is saved without a key, so that channel keeps its earlier stored mode.
                channelKey?.let {
                    preferences.edit { putBoolean(it, isPtzModeChosen) }
                }
                (context as? Activity)?.invalidateOptionsMenu()
            }
        })

        // Landscape counterpart of selector position 0: it selects the zoom button by hand, stores
        // false for the channel key, switches to the default layout and restarts the hide timer.
        zoomModeButton?.setOnClickListener {
            zoomModeButton?.isSelected = true
            ptzModeButton?.isSelected = false

            var channelKey: String? = null
            val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val selectedChannel = PtzGlobalState.selectedChannel
            if (selectedChannel != null) {
                val sv = ScreenViewCache.getOrCreateScreenView(context, selectedChannel) as MyDallevoScreenView
                val peripherique = sv.peripherique
                val configId = peripherique?.config?.dbId
                val canal = sv.canal
                if (configId != null && canal != null) {
                    channelKey = "${configId}_${canal}"
                }
            }
            channelKey?.let {
                preferences.edit { putBoolean(it, false) }
            }

            TransitionManager.beginDelayedTransition(controlLayout, transition)
            screenView?.applyMode(PtzMode.ZOOM)

            currentConstraint = defaultConstraint
            currentConstraint.applyTo(controlLayout)

            scheduleAutoHide()
            (context as? Activity)?.invalidateOptionsMenu()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_MODE_ZOOM)

        }

        // Landscape counterpart of selector position 1: it stores true for the channel key and
        // applies the prebuilt PTZ layout with both joystick panels shown.
        ptzModeButton?.setOnClickListener {
            zoomModeButton?.isSelected = false
            ptzModeButton?.isSelected = true

            var channelKey: String? = null
            val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val selectedChannel = PtzGlobalState.selectedChannel
            if (selectedChannel != null) {
                val sv = ScreenViewCache.getOrCreateScreenView(context, selectedChannel) as MyDallevoScreenView
                val peripherique = sv.peripherique
                val configId = peripherique?.config?.dbId
                val canal = sv.canal
                if (configId != null && canal != null) {
                    channelKey = "${configId}_${canal}"
                }
            }
            channelKey?.let {
                preferences.edit { putBoolean(it, true) }
            }

            TransitionManager.beginDelayedTransition(controlLayout, transition)
            screenView?.applyMode(PtzMode.PTZ)

            currentConstraint = ptzActiveConstraint // Utiliser la contrainte PTZ préconstruite
            currentConstraint.applyTo(controlLayout)

            scheduleAutoHide()
            (context as? Activity)?.invalidateOptionsMenu()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_MODE_PTZ)

        }

        // Press-and-hold control. ACTION_DOWN sets the direction on the screen view's threadPTZ
        // and clears isStopping. ACTION_UP or ACTION_CANCEL sets isStopping. Returning true
        // consumes the gesture so the release reaches this listener.
        irisMinusButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    screenView?.threadPTZ?.setDirection(CompassDirection.IRISmoins)
                    screenView?.threadPTZ?.isStopping?.set(false)
                    AnalyticsEvents.logAction(context, AnalyticsEvents.DIRECT_PARAM_ACTION_LUMINOSITE, "moins")

                }
                // CANCEL is handled as well, so a gesture taken over by a parent view still stops
                // the movement.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    screenView?.threadPTZ?.isStopping?.set(true)
                }
            }

            true
        }

        // Same hold pattern as the iris minus button, with direction IRISplus.
        irisPlusButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    screenView?.threadPTZ?.setDirection(CompassDirection.IRISplus)
                    screenView?.threadPTZ?.isStopping?.set(false)
                    AnalyticsEvents.logAction(context, AnalyticsEvents.DIRECT_PARAM_ACTION_LUMINOSITE, "plus")

                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    screenView?.threadPTZ?.isStopping?.set(true)

                }
            }

            true
        }

        // Same hold pattern, with direction FOCUSmoins and the NETTETE analytics parameter.
        focusMinusButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    screenView?.threadPTZ?.setDirection(CompassDirection.FOCUSmoins)
                    screenView?.threadPTZ?.isStopping?.set(false)
                    AnalyticsEvents.logAction(context, AnalyticsEvents.DIRECT_PARAM_ACTION_NETTETE, "moins")

                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    screenView?.threadPTZ?.isStopping?.set(true)
                }
            }
            true
        }

        // Same hold pattern, with direction FOCUSplus.
        focusPlusButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    screenView?.threadPTZ?.setDirection(CompassDirection.FOCUSplus)
                    screenView?.threadPTZ?.isStopping?.set(false)
                    AnalyticsEvents.logAction(context, AnalyticsEvents.DIRECT_PARAM_ACTION_NETTETE, "plus")
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    screenView?.threadPTZ?.isStopping?.set(true)
                }
            }
            true
        }

        // Sends the picker value to peripherique.setZoom for the screen's canal, then shows
        // "<preset label> n°<value>". Without a screen view or peripherique, only the snackbar and
        // the event appear.
        presetSetButton?.setOnClickListener {
            val presetColor = presetPicker?.value
            presetColor?.let { color ->
                screenView?.let { screenV ->
                    screenV.peripherique?.let { peripherique ->
                        peripherique.setZoom(context, screenV.canal!!, color)
                    }
                }
                Snackbar.make(constraintLayout, context.getString(R.string.layout_controle_preset)
                        + " n°" + color, BaseTransientBottomBar.LENGTH_SHORT).show()
                AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_PRESET_ACTION_ALLER)
            }
        }

        // Sends the picker value to peripherique.setResolution, and the snackbar appends the
        // lowercased sauvegarde string in the default locale after the number.
        presetGotoButton?.setOnClickListener {
            val presetColor = presetPicker?.value
            presetColor?.let { color ->
                screenView?.let { screenV ->
                    screenV.peripherique?.let { peripherique ->
                        peripherique.setResolution(context, screenV.canal!!, color)
                    }
                }
                Snackbar.make(constraintLayout, context.getString(R.string.layout_controle_preset)
                        + " n°" + color + " " + context.getString(R.string.sauvegarde).lowercase(Locale.getDefault()), BaseTransientBottomBar.LENGTH_SHORT).show()
                AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_PRESET_ACTION_SAUVER)
            }
        }
    }

    /**
     * Adds a full-size view filled with the background colour over the screen view and plays
     * ripple_fade on it. The listener removes that view when the animation ends. With no screen
     * view attached, the overlay is never added.
     */
    private fun showRippleOverlay() {
        // Création de la vue Ripple
        val rippleView = View(context).apply {
            background = ContextCompat.getDrawable(context, R.color.colorDallevoBackground)
        }

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // Ajout de la vue Overlay Ripple au FrameLayout parent
        screenView?.addView(rippleView, params)

        // Chargement de l'animation Ripple
        val animation = AnimationUtils.loadAnimation(context, R.anim.ripple_fade)
        // Removal happens in onAnimationEnd so the overlay lives exactly as long as its animation
        // and does not pile up across repeated snapshots.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Supprimez l'overlay de la hiérarchie après la fin de l'animation
                screenView?.removeView(rippleView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Démarrage de l'animation sur la vue Ripple
        rippleView.startAnimation(animation)
    }

    /**
     * Closes the preset panel when it is open and forceOpen is false, otherwise opens it. Closing
     * returns playbackMode to NORMAL, clears the title, reapplies currentConstraint and restarts
     * hiding. Opening applies the preset layout and cancels hiding so the panel stays while in
     * use.
     */
    private fun togglePreset(forceOpen: Boolean) {
        if (PtzGlobalState.playbackMode == ViewMode.PRESET && !forceOpen) {
            PtzGlobalState.playbackMode = ViewMode.NORMAL
            titleText.setText(null)
            presetButton.setImageResource(R.drawable.ic_menu_preset)
            // Returns to whichever mode layout was last chosen, zoom or PTZ, rather than always to
            // the default.
            currentConstraint.applyTo(controlLayout)
            scheduleAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_PRESET)
        } else {
            PtzGlobalState.playbackMode = ViewMode.PRESET
            titleText.setText(R.string.layout_controle_preset)
            presetButton.setImageResource(R.drawable.ic_menu_retour)
            presetActiveConstraint.applyTo(controlLayout)
            // Open panels never auto-hide; the timer restarts only when the panel closes.
            cancelAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_PRESET_ACTION_FERMER)
        }
    }

    /**
     * Same open/close rules as togglePreset, for ViewMode.ALARMES; opening also refreshes the four
     * alarm buttons from the device.
     */
    private fun toggleAlarm(forceOpen: Boolean) {
        if (PtzGlobalState.playbackMode == ViewMode.ALARMES && !forceOpen) {
            PtzGlobalState.playbackMode = ViewMode.NORMAL
            titleText.setText(null)
            alarmButton.setImageResource(R.drawable.ic_menu_alarme)
            currentConstraint.applyTo(controlLayout)
            scheduleAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_ALARMES)
        } else {
            PtzGlobalState.playbackMode = ViewMode.ALARMES
            titleText.setText(R.string.alertes)
            alarmButton.setImageResource(R.drawable.ic_menu_retour)
            alarmActiveConstraint.applyTo(controlLayout)
            cancelAutoHide()
            // Refreshed on every opening because the buttons are disabled until fresh device data
            // arrives.
            updateAlarmButtons()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ALARME_ACTION_FERMER)
        }
    }

    /**
     * Same open/close rules, for ViewMode.REGLAGES; enterControlMode and restoreDefaultMode call
     * it only in portrait.
     */
    private fun toggleSettings(forceOpen: Boolean) {
        if (PtzGlobalState.playbackMode == ViewMode.REGLAGES && !forceOpen) {
            PtzGlobalState.playbackMode = ViewMode.NORMAL
            titleText.setText(null)
            settingsButton.setImageResource(R.drawable.ic_menu_reglages)
            // Appliquer la contrainte de l'état précédent (mode PTZ ou mode Zoom)
            currentConstraint.applyTo(controlLayout)
            scheduleAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_PARAM)
        } else {
            PtzGlobalState.playbackMode = ViewMode.REGLAGES
            titleText.setText(R.string.reglages)
            settingsButton.setImageResource(R.drawable.ic_menu_retour)
            settingsActiveConstraint.applyTo(controlLayout)
            cancelAutoHide()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_PARAM_ACTION_FERMER)

        }
    }

    /**
     * Reads the peripherique's imageData off the main thread. onPreExecute disables all four
     * buttons with the plain icon; onPostExecute enables and selects them from that data.
     */
    private fun updateAlarmButtons() {
        object : AsyncTask<Any?, Any?, ByteArray?>() {
            /**
             * Runs on a background thread and returns null when no screen view or peripherique is
             * attached, which onPostExecute treats as no data.
             */
            override fun doInBackground(vararg params: Any?): ByteArray? {
                screenView?.let { sv ->
                    sv.peripherique?.let { lecteurVideo ->
                        return lecteurVideo.imageData
                    }
                }

                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()

                try {
                    for (bouton in alarmButtons) {
                        bouton?.isEnabled = false
                        bouton?.setImageResource(R.drawable.ic_menu_alarme)
                    }
                } catch (ex: Exception) {
                    AppUtils.logExceptionTagged("controle", "Exception ", ex)
                }

            }

            override fun onPostExecute(imageData: ByteArray?) {
                super.onPostExecute(imageData)
                if (imageData == null) {
                    // This is the panel's main alarm button, not one of the four; on null data the
                    // four stay disabled from onPreExecute.
                    alarmButton.isEnabled = false
                } else {
                    alarmButton.isEnabled = true
                    try {
                        val length = alarmButtons.size
                        for (i in 0 until length) {
                            val sv = screenView

                            // Without a screen view or peripherique the bound is 0, so no button
                            // is enabled. The bound is read again on each iteration.
                            val numCanaux = if (sv != null && sv.peripherique != null) {
                                sv.peripherique!!.currentChannel
                            } else {
                                0
                            }

                            // Only indexes below currentChannel are updated. Example:
                            // currentChannel 2 with data [1, 0, …] selects button 1, unselects
                            // button 2, and leaves buttons 3 and 4 disabled.
                            if (i < numCanaux) {
                                // This local shadows the alarmButton field for the rest of the
                                // loop body.
                                val alarmButton = alarmButtons[i]
                                // A non-zero byte at index i marks that alarm as active. If the
                                // data is shorter than the bound, the exception is caught below
                                // and the remaining buttons stay disabled.
                                val isActive = imageData[i] != 0.toByte()
                                alarmButton?.isEnabled = true
                                if (!isActive) {
                                    alarmButton?.isSelected = false
                                    alarmButton?.setImageResource(R.drawable.ic_menu_alarme)
                                } else {
                                    alarmButton?.isSelected = true
                                    alarmButton?.setImageResource(R.drawable.ic_menu_alarme1)
                                }
                            }
                        }
                    } catch (ex: IndexOutOfBoundsException) {
                        AppUtils.logExceptionTagged("controle", "IndexOutOfBoundsException ", ex)
                    }
                }
            }
        }.execute()
    }

    /**
     * Enabled only when the attached peripherique reports isPlaying; with no screen view or
     * peripherique the button is disabled.
     */
    private fun updateMicButton() {
        val canUseMicro = screenView?.let { sv ->
            sv.peripherique?.let { peripherique ->
                peripherique.isPlaying
            }
        } ?: false
        micButton.isEnabled = canUseMicro
    }

    /**
     * Called once at construction, when no screen view is attached yet. It restores only the look
     * of an open alarm or preset panel; settings are reopened by enterControlMode.
     */
    private fun applyDefaultMode() {
        AppUtils.logInfoTagged("controle", "valeurParDefaut")
        when (PtzGlobalState.playbackMode) {
            ViewMode.ALARMES -> {
                titleText.setText(R.string.alertes)
                alarmButton.setImageResource(R.drawable.ic_menu_retour)
                alarmActiveConstraint.applyTo(controlLayout)
            }
            ViewMode.PRESET -> {
                titleText.setText(R.string.layout_controle_preset)
                presetButton.setImageResource(R.drawable.ic_menu_retour)
                presetActiveConstraint.applyTo(controlLayout)
            }
            else -> {}
        }
    }

    /**
     * Detaches all three joysticks and resets icons and selection of the panel buttons. It does
     * not clear screenView or PtzGlobalState.playbackMode, so the next enterControlMode reopens
     * the same panel.
     */
    fun exitControlMode() {
        AppUtils.logInfoTagged("controle", "quitterModeControle")
        joystickPortrait?.detachPtzThread()
        leftJoystick?.clearThreadPTZ()
        rightJoystick?.detachPtzController()

        presetButton.setImageResource(R.drawable.ic_menu_preset)
        presetButton.isSelected = false
        alarmButton.setImageResource(R.drawable.ic_menu_alarme)
        alarmButton.isSelected = false
        settingsButton.setImageResource(R.drawable.ic_menu_reglages)
        settingsButton.isSelected = false
        listenButton.setImageResource(R.drawable.ic_menu_son)
        listenButton.isSelected = false
        micButton.setImageResource(R.drawable.ic_menu_microphone)
        micButton.isSelected = false
        // currentConstraint is not reset here; enterControlMode reassigns it only when a channel
        // key can be built.
        defaultConstraint.applyTo(controlLayout)
        cancelAutoHide()
    }

    /**
     * Attaches the given screen view and syncs button states from it. It then restores the zoom or
     * PTZ choice saved for its config and channel, reopens the recorded panel, refreshes alarm and
     * microphone state, starts the hide timer and queues the tutorial.
     */
    fun enterControlMode(screenView: MyDallevoScreenView) {
        AppUtils.logInfoTagged("controle", "entrerModeControle")
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // On smartphones in portrait, the parent's background, and on API 23+ its foreground,
        // follow the fragment's immersive flag.
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) {
            if (lectureFragment.isImmersiveMode) {
                (controlLayout.parent as? View)?.setBackgroundResource(R.color.colorDallevoAccent)
                // View.foreground on a plain View needs API 23, hence the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (controlLayout.parent as? View)?.foreground = ContextCompat.getDrawable(context, R.color.colorForegroundImmersive)
                }
            } else {
                (controlLayout.parent as? View)?.setBackgroundResource(R.color.colorDallevoBackground)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    (controlLayout.parent as? View)?.foreground = null
                }
            }
        }
        // Must be set before the mode and panel steps below, which read this.screenView through
        // applyMode, toggles and updateAlarmButtons.
        this.screenView = screenView
        joystickPortrait?.attachScreen(screenView)
        leftJoystick?.bindScreen(screenView) // Lier le joystick gauche au lecteur
        rightJoystick?.attachScreen(screenView) // Lier le joystick droit au lecteur


        this.hdButton.isSelected = screenView.flux == StreamTier.PRINCIPAL
        this.listenButton.isSelected = screenView.isSonActif
        this.listenButton.setImageResource(if (listenButton.isSelected) R.drawable.ic_menu_son_actif else R.drawable.ic_menu_son)
        this.micButton.isSelected = screenView.isMicroActif
        var configId: Int? = null
        var canal: Int? = null
        screenView.peripherique?.let { peripherique ->
            configId = peripherique.config?.dbId
        }
        canal = screenView.canal

        // Without a config id or canal the mode controls, layout and currentConstraint keep their
        // previous state.
        if (configId != null && canal != null) {
            // A channel with no stored choice defaults to false, i.e. zoom mode.
            val isPtzMode = preferences.getBoolean("${configId}_${canal}", false)

            // Only the control that exists for the current orientation is synced: the segmented
            // group in portrait, the two mode buttons otherwise.
            if (NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) {
                modeGroup?.setPosition(if (isPtzMode) 1 else 0, false)
            } else { // Landscape
                zoomModeButton?.isSelected = !isPtzMode
                ptzModeButton?.isSelected = isPtzMode
            }

            if (isPtzMode) {
                ptzActiveConstraint.applyTo(controlLayout)
                screenView.applyMode(PtzMode.PTZ)
                currentConstraint = ptzActiveConstraint
                joystickPortrait?.isEnabled = true
            } else {
                defaultConstraint.applyTo(controlLayout)
                screenView.applyMode(PtzMode.ZOOM)
                currentConstraint = defaultConstraint
                joystickPortrait?.isEnabled = false
            }
        }


        // Requires playbackMode to be non-null; forceOpen = true reopens the recorded panel
        // instead of closing it.
        val mode = PtzGlobalState.playbackMode!!
        when (mode) {
            ViewMode.PRESET -> togglePreset(true)
            ViewMode.ALARMES -> toggleAlarm(true)
            // Settings are reopened only in portrait; in landscape the mode is reset to NORMAL so
            // the panel is not remembered.
            ViewMode.REGLAGES -> {
                // La modale n'est affichée que si on est en mode portrait
                if (NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) {
                    toggleSettings(true)
                } else {
                    PtzGlobalState.playbackMode = ViewMode.NORMAL
                }
            }
            else -> {}
        }

        // Runs after the panel is restored; the result arrives asynchronously on the main thread.
        updateAlarmButtons()
        updateMicButton()

        scheduleAutoHide()

        showTutorial()
    }


    /**
     * Acts only in landscape, since the overlay is never hidden in portrait.
     */
    fun cancelAutoHide() {
        if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE) {
            controlLayout.removeCallbacks(hideControlsRunnable)
        }
    }

    /**
     * Removing first makes repeated calls restart the countdown instead of stacking. Example with
     * 3000 ms: calls at 0 and 2000 ms hide the overlay once, at 5000 ms.
     */
    fun scheduleAutoHide() {
        if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE) {
            // Runnable pour cacher les contrôles
            controlLayout.removeCallbacks(hideControlsRunnable)
            controlLayout.postDelayed(hideControlsRunnable, fullscreenDelay)
        }
    }

    // Fonction pour gérer la visibilité initiale au toucher
    fun onVisibilityTouch(index: Int, action: Int) {
        // Acts in landscape with a screen attached. DOWN on a hidden overlay shows it. DOWN on a
        // visible overlay in NORMAL PTZ mode stops the timer and hides both joystick panels; any
        // other visible DOWN just stops the timer. UP restarts the timer while visible in NORMAL
        // mode.
        if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE && screenView != null) {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    if (controlLayout.visibility == View.INVISIBLE) {
                        AppUtils.logInfo("touch INTERCEPTOR !!!!! ")
                        showControlsRunnable.run() // Utilisation de showControlsRunnable pour montrer les contrôles
                    } else {
                        if (controlLayout.visibility == View.VISIBLE
                            && PtzGlobalState.playbackMode == ViewMode.NORMAL && screenView!!.mode == PtzMode.PTZ) {
                            AppUtils.logInfo("touch annulerTempoPleinEcran PTZ")
                            cancelAutoHide()
                            val cs = ConstraintSet()
                            // A copy is edited so currentConstraint keeps the joysticks visible;
                            // its next applyTo brings them back.
                            cs.clone(currentConstraint)
                            TransitionManager.beginDelayedTransition(controlLayout)
                            cs.setVisibility(R.id.ptz_joystick_panel_left, ConstraintSet.GONE)
                            cs.setVisibility(R.id.ptz_joystick_panel_right, ConstraintSet.GONE)
                            cs.applyTo(controlLayout)
                        } else {
                            if (controlLayout.visibility == View.VISIBLE) {
                                AppUtils.logInfo("touch annulerTempoPleinEcran ")
                                cancelAutoHide()
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (controlLayout.visibility == View.VISIBLE && PtzGlobalState.playbackMode == ViewMode.NORMAL) {
                        AppUtils.logInfo("touch relancerTempoPleinEcran ")
                        scheduleAutoHide()
                    }
                }
            }
        }
    }

    /**
     * Closes whichever panel is recorded by calling its toggle with forceOpen false. In landscape
     * a settings state is only reset to NORMAL, since that panel is not shown there.
     */
    fun restoreDefaultMode() {
        TransitionManager.beginDelayedTransition(controlLayout)
        // Requires playbackMode to be non-null.
        when (PtzGlobalState.playbackMode!!) {
            ViewMode.PRESET -> togglePreset(false)
            ViewMode.ALARMES -> toggleAlarm(false)
            ViewMode.REGLAGES -> {
                if (NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) {
                    toggleSettings(false)
                } else {
                    PtzGlobalState.playbackMode = ViewMode.NORMAL
                }
            }
            else -> {}
        }
    }

    /**
     * On API 23+ without RECORD_AUDIO, shows an explanation dialog when the platform says to,
     * otherwise requests the permission directly with request code 3. With the permission, or
     * below API 23, it toggles the microphone and mirrors the state on the button.
     */
    private fun requestRecordAudio(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                val builder = AlertDialog.Builder(context).apply {
                    setTitle(R.string.AutorisationTitre)
                    setMessage(R.string.AutorisationAlertMicro)
                    setCancelable(false)
                    setPositiveButton(R.string.AutorisationDemanderAutorisation, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.RECORD_AUDIO), 3)
                        }
                    })
                    // The cancel button only closes the dialog; no request is made.
                    setNegativeButton(R.string.AutorisationAnnuler, DismissListener)
                }
                builder.show()
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 3)
            }
        } else {
            // applyMicro runs only with a screen attached, while the two !! reads below assume one
            // is attached.
            screenView?.applyMicro(!screenView!!.isMicroActif)
            micButton.isSelected = screenView!!.isMicroActif
        }
    }

    /**
     * Permission rationale and request go through lectureFragment with request code 1. Both dialog
     * buttons restart the hide timer. With the permission, or below API 23, it goes straight to
     * takeSnapshot.
     */
    fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (lectureFragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(context).apply {
                    setTitle(R.string.AutorisationTitre)
                    setMessage(R.string.AutorisationAlertStorage)
                    setCancelable(false)
                    setPositiveButton(R.string.AutorisationDemanderAutorisation, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            lectureFragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                            scheduleAutoHide() // Reschedule auto hide after dialog interaction
                        }
                    })
                    setNegativeButton(R.string.AutorisationAnnuler, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            scheduleAutoHide() // Reschedule auto hide after dialog interaction
                        }
                    })

                }
                builder.show()
            } else {
                lectureFragment.requestPermissions(arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        } else {
            takeSnapshot()
        }
    }

    /**
     * Disables the capture button behind a spinning loading icon and flashes the ripple overlay.
     * It then starts captureAndNotify; success and error both restore the button.
     */
    private fun takeSnapshot() {
        captureButton.isEnabled = false
        captureButton.setImageResource(R.drawable.ic_menu_loading)
        // Start rotation animation
        val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_infinite)
        captureButton.startAnimation(rotateAnimation)
        showRippleOverlay()

        AppStarter.captureAndNotify(context, screenView, object : BaseCallback<Void?>() {
            override fun onData(result: Void?) {
                // The callback may arrive after the layout has left the window, in which case the
                // button is left as is.
                if (constraintLayout.isAttachedToWindow) {
                    captureButton.isEnabled = true
                    captureButton.clearAnimation()
                    captureButton.setImageResource(R.drawable.ic_menu_capture)
                }
            }

            override fun onError(errorMessage: String?) {
                if (constraintLayout.isAttachedToWindow) {
                    captureButton.isEnabled = true
                    captureButton.clearAnimation()
                    captureButton.setImageResource(R.drawable.ic_menu_capture)
                }
            }
        })
        // The timer restarts right away rather than after the capture finishes.
        scheduleAutoHide()
    }

    /**
     * Skips the storage permission check, unlike requestCapture.
     */
    fun requestSnapshot() {
        takeSnapshot()
    }

    fun requestCapture() {
        checkStoragePermission()
    }

    /**
     * Toggles the microphone without any permission check and requires a screen view to be
     * attached.
     */
    fun toggleMicrophone() {
        screenView?.applyMicro(!screenView!!.isMicroActif)
        micButton.isSelected = screenView!!.isMicroActif
    }

    fun requestMicrophonePermission() {
        requestRecordAudio(context as Activity)
    }

    /**
     * On smartphones, animates the parent's background from the background colour to the accent
     * colour over 1000 ms. On API 23+ it fades the foreground from transparent to the immersive
     * colour, giving the immersive look enterControlMode sets at once.
     */
    fun animateBackground() {
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            val animator = ValueAnimator.ofArgb(
                ContextCompat.getColor(context, R.color.colorDallevoBackground),
                ContextCompat.getColor(context, R.color.colorDallevoAccent)
            ).apply {
                duration = 1000
                addUpdateListener { animation ->
                    (controlLayout.parent as? View)?.background = ColorDrawable(animation.animatedValue as Int)
                }
            }
            animator.start()
            (controlLayout.parent as? View)?.setBackgroundResource(R.color.colorDallevoAccent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ValueAnimator.ofArgb(
                    ContextCompat.getColor(context, android.R.color.transparent),
                    ContextCompat.getColor(context, R.color.colorForegroundImmersive)
                ).apply {
                    duration = 1000
                    addUpdateListener { animation ->
                        (controlLayout.parent as? View)?.foreground = ColorDrawable(animation.animatedValue as Int)
                    }
                }.start()
            }
        }
    }

    /**
     * After 500 ms, shows the PTZ tutorial once, only when the selection tutorial was dismissed
     * and the PTZ one was not. It targets the mode group in portrait or layout_controle_gauche_top
     * otherwise, and skips a missing or detached target.
     */
    private fun showTutorial() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The key checked here matches the singleUse key given to the builder, so the
                // tutorial is not offered again after it has been shown.
                if (AppStarter.isTutorialDismissed(context,"TUTORIAL_LECTURE_SELECTION") && !AppStarter.isTutorialDismissed(context,"TUTORIAL_LECTURE_PTZ")) {
                    if (context is AbstractMainActivity) {
                        val target: View? = if (NotificationHelper.getOrientation(context) == Orientation.PORTRAIT) modeGroup else { constraintLayout.findViewById(R.id.layout_controle_gauche_top) }
                        if (target != null && target.isAttachedToWindow) {
                            val builder = MaterialShowcaseView.Builder(context as Activity)
                                    .setTarget(target)
                                    .withRectangleShape()
                                    .setContentText(context.getString(R.string.tutoriel_mode_ptz) as CharSequence)
                                    .setDelay(500)
                                    .singleUse("TUTORIAL_LECTURE_PTZ")
                                    .setDismissOnTouch(true)
                                    .renderOverNavigationBar()
                                    .setDismissOnTargetTouch(true)
                                    .setMaskColour(ContextCompat.getColor(context, R.color.backgroundColorTutoriel))
                            (context as AbstractMainActivity).showShowcase(builder)
                        }
                    }
                }
            }
        }, 500)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ControlPanel) return false
        if (context != other.context) return false
        if (lectureFragment != other.lectureFragment) return false
        if (constraintLayout != other.constraintLayout) return false
        if (page != other.page) return false
        return true
    }

    /**
     * Combines the same four values as equals with the usual 31 multiplier, so panels that compare
     * equal also hash equal.
     */
    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + lectureFragment.hashCode()
        result = 31 * result + constraintLayout.hashCode()
        result = 31 * result + page.hashCode()
        return result
    }

    override fun toString(): String {
        return "PanneauControle(context=$context, lectureFragment=$lectureFragment, constraintLayout=$constraintLayout, page=$page)"
    }
}
