/*
 * A FrameLayout that shows one video screen with its overlay icons, runs its playback life cycle
 * and turns touch input into pan and zoom commands for a PtzThread. The caller first calls connect
 * to pick a source, channel and stream tier. start2 then launches a PlaybackThread, whose
 * StartTask asks the source to begin and whose callback moves the screen to LECTURE or ECHEC.
 * Every state change goes through applyEtat, which records etat at once and updates icons and the
 * attached video view on the main thread. setVolumeState stops playback and can also deinitialize
 * the screen, and applyMode switches between normal, zoom and PTZ handling and starts or stops the
 * PtzThread.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException
import eu.dallevo.android.view.widget.MyTextureView

import java.io.File

import kotlin.math.atan2
import kotlin.math.sqrt

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BitmapCallback
import unnamed.CompassDirection
import unnamed.Event2
import unnamed.FileUtils
import unnamed.G2018VideoDevice
import unnamed.MediaSource
import unnamed.PeripheralFactory
import unnamed.PlaybackState
import unnamed.PlayerController
import unnamed.PtzGlobalState
import unnamed.PtzMode
import unnamed.PtzThread
import unnamed.StreamTier
import unnamed.TypedCallback

class MyDallevoTVScreenView : FrameLayout, View.OnClickListener, PlayerController {

    /**
     * Built by the source's createView in connect. It is added as child 0 in CHARGEMENT and
     * LECTURE, detached in INITIALISE and ECHEC, and dropped entirely in ATTENTE.
     */
    var videoView: View? = null
    private lateinit var panel: ConstraintLayout
    lateinit var img_ptz_N: AppCompatImageView
    private lateinit var imgPtzNE: AppCompatImageView
    lateinit var img_ptz_E: AppCompatImageView
    private lateinit var imgPtzSE: AppCompatImageView
    lateinit var img_ptz_S: AppCompatImageView
    private lateinit var imgPtzSO: AppCompatImageView
    lateinit var img_ptz_O: AppCompatImageView
    private lateinit var imgPtzNO: AppCompatImageView
    lateinit var img_ptz_plus: AppCompatImageView
    lateinit var img_ptz_moins: AppCompatImageView
    lateinit var img_plus: AppCompatImageView
    private lateinit var loadingBar: ProgressBar
    private lateinit var nonConnecteIcon: AppCompatImageView

    private lateinit var debugText: TextView
    /**
     * Holds the scaled snapshot taken by CaptureTask. connect and deinitialize recycle it before
     * clearing it, so any bitmap stored here must be owned by this view.
     */
    var capture: Bitmap? = null
    /**
     * One shared params object, given to every video view that connect creates so the video fills
     * this screen.
     */
    private val layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    )

    // parametrage lecture
    var canal: Int? = null
    var flux: StreamTier? = null
    var peripherique: MediaSource? = null
    /**
     * Holds the playback id from StartTask's onData. It is non-null while the source has an open
     * session, and the stop routines clear it after closing that session.
     */
    var id_lecture: Any? = null
    var cheminCapture: File? = null
    /**
     * When true, the screen plays model_video through startLive instead of a live channel through
     * startPlayback. Clicks are also ignored while it is set.
     */
    var relecture = false
    /**
     * The index passed to the constructor. It tags the logs, goes to AppStarter.toggleControlMode
     * and is compared with PtzGlobalState.selectedChannel when playback finishes starting.
     */
    var realIndex: Int = -1;

    /**
     * Remembered audio and mic wishes. onData applies them again each time a new playback id
     * arrives.
     */
    var microActif = false;
    var sonActif = false;
    /**
     * The recording to replay. When relecture is true, stop2 and StartTask need it to be non-null.
     */
    var model_video: Event2? = null

    // settings interaction utilisateur
    var mode = PtzMode.NORMAL //PtzMode.NORMAL (par deffaut) ZOOM PTZ
    /**
     * onClick switches this between PTZ and PTZ_ZOOM while the main mode is PTZ, and applyMode
     * resets it to PTZ.
     */
    var modeSecondaire: PtzMode = PtzMode.PTZ
    /**
     * applyMode resets scale and translation to identity and animates the video view back to them.
     */
    var scale = 1f
    var temp_scale = 1f
    var transX = 0F
    var transY = 0F
    var tempDeltaX = 0F
    var tempDeltaY = 0F

    //Paramètre PTZ
    var threadPTZ: PtzThread? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Stops the PTZ thread when the screen leaves the window. A later applyMode(PTZ) is needed to
     * start it again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        threadPTZ?.stop()
    }

    /**
     * Handles clicks only in CHARGEMENT, LECTURE or ECHEC, and not during relecture. Touch input
     * never reaches the PTZ branch, because GestureListener calls performClick only outside PTZ
     * mode. Outside PTZ mode, the click goes to AppStarter.toggleControlMode with this screen's
     * index.
     */
    override fun onClick(view: View) {
        AppUtils.logInfo("MyDallevoTVScreeenview  onClick ")
        if (etat !== PlaybackState.CHARGEMENT && etat !== PlaybackState.LECTURE && etat !== PlaybackState.ECHEC) {
            return
        }
        if (relecture == true) return
        // In PTZ mode a click toggles the secondary mode and shows a toast naming the mode just
        // entered. For example, PTZ_ZOOM becomes PTZ with msg_control_ptz.
        if (mode == PtzMode.PTZ) {
            if (modeSecondaire == PtzMode.PTZ_ZOOM) {
                AppUtils.logInfo("Passage en mode PTZ ")
                Toast.makeText(context, R.string.msg_control_ptz, Toast.LENGTH_SHORT).show()
                modeSecondaire = PtzMode.PTZ
            } else if (modeSecondaire == PtzMode.PTZ) {
                AppUtils.logInfo("Passage en mode PTZ ZOOM ")
                Toast.makeText(context, R.string.msg_control_ptz_zoom, Toast.LENGTH_SHORT).show()
                modeSecondaire = PtzMode.PTZ_ZOOM
            }
        } else {
            AppUtils.logInfo("onClick ")
            AppStarter.toggleControlMode(context, realIndex, true)
        }
    }

    /**
     * The touch listener installed on the screen. It turns a motionless single tap into
     * performClick and sends one- and two-finger gestures to handlePtzGesture while in PTZ mode
     * and LECTURE. It returns true for every event.
     */
    inner class GestureListener(context: Context) : GestureDetector.SimpleOnGestureListener(), View.OnTouchListener {

        /**
         * Origin of the current one-finger PTZ drag. It is reset on ACTION_DOWN and moved to the
         * remaining finger when the second finger lifts.
         */
        private var downX   = 0f
        private var downY   = 0f
        private var ptzDistance = 0f
        /**
         * Distance between the two fingers when the second one touched. Pinch speed is measured as
         * a ratio against it, and it is 0 when no pinch is active.
         */
        private var pinchBase   = 0f
        private var ptzAngle = 0f
        private var lastX: Float? = null
        private var lastY: Float? = null
        /**
         * Converted to pixels once per listener. shortThreshold is the dead zone around the
         * origin, and each longThreshold of further drag adds 10 speed steps, up to the cap.
         */
        private var longThreshold = AppUtils.dpToPx(context, 150)
        private var shortThreshold = AppUtils.dpToPx(context, 5)

        /**
         * Runs click detection first and PTZ routing second, so a tap in PTZ mode is both checked
         * as a click and sent to handlePtzGesture.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            AppUtils.logInfo("event?.actionMasked  = " + event?.action)

            // === 1) Gestion des actions "1 doigt" pour le clic ===

            when (event?.actionMasked) {
                // A down that is neither a finger touch nor a primary button press leaves lastX and
                // lastY null. The ACTION_UP comparison then fails and no click is produced.
                MotionEvent.ACTION_DOWN -> {
                    // On ne mémorise QUE si c’est un vrai tap 1-doigt
                    if (event.buttonState == MotionEvent.BUTTON_PRIMARY
                        || event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                        // Only index 0 is recorded, which is the first pointer of the gesture.
                        lastX = event.getX(0)
                        lastY = event.getY(0)
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // A click needs the up position to equal the down position exactly, so any
                    // movement, even a fraction of a pixel, cancels it. Both fields are cleared on
                    // every up, whether or not a click fired.
                    if (lastX == event.getX(0) && lastY == event.getY(0)) {
                        if (mode != PtzMode.PTZ) {
                            // **Ici** on considère que c’est un clic simple
                            view?.performClick()  // notifie l’AT et appelle votre onClick()
                        }
                    }

                    // réinitialise pour la prochaine interaction
                    lastX = null
                    lastY = null
                }
            }

            // === 2) Routage selon le nombre de doigts & le mode ===

            val fingerCount = event?.pointerCount
            // A null event gives a null count, which the range check treats as not contained. The
            // first two branches do nothing, so gestures act only in PTZ mode during LECTURE with
            // one or two pointers.
            if ((fingerCount in 1..2)
                && mode == PtzMode.ZOOM
                && etat == PlaybackState.LECTURE
            ) {
                // rien à faire dans ce mode
            }
            else if (event?.pointerCount == 1
                    && mode == PtzMode.NORMAL
                    && etat.ordinal >= PlaybackState.LECTURE.ordinal
                    && !relecture
            ) {
                // rien à faire dans ce mode
            }
            else if ((fingerCount in 1..2)
                && mode == PtzMode.PTZ
                && etat == PlaybackState.LECTURE
            ) {
                // This is the only path to PTZ movement. In ZOOM and NORMAL modes, touches have no
                // effect here beyond the click check.
                handlePtzGesture(event)
            }

            // Outside the PTZ route a cancel is only logged. In the PTZ route, handlePtzGesture
            // has already stopped the thread for it.
            event?.let {
                when (it.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        AppUtils.logInfo("ACTION_CANCEL j'ai perdu  la main")
                    }
                }
            }

            // On "consomme" toujours l'événement pour qu'il ne remonte pas à la recyclerView
            return true

        }


        /**
         * A small state machine over the event action. DOWN sets the drag origin. POINTER_DOWN
         * stops panning and takes the pinch baseline. MOVE computes direction and speed for the
         * thread from the drag or the pinch. POINTER_UP rebases on the remaining finger, and UP or
         * CANCEL stops the thread and hides every icon.
         */
        private fun handlePtzGesture(event: MotionEvent?) {
            if (event == null) return

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.getX(0)
                    downY = event.getY(0)
                    // Clearing the baseline marks that no pinch is active until a second finger
                    // lands.
                    pinchBase = 0f
                    AppUtils.logInfoTagged("ptz", "ACTION_DOWN x=$downX  y=$downY")
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    AppUtils.logInfoTagged("ptz", "ACTION_POINTER_DOWN")

                    // The stop is requested before the pinch baseline is measured, so a pan
                    // already in progress halts as soon as the second finger touches.
                    threadPTZ?.isStopping()?.set(true) // stop PTZ avant tout calcul
                    ptzAngle = 0f
                    ptzDistance = 0f
                    val dx = event.getX(1).toDouble() - event.getX(0)
                    val dy = event.getY(1).toDouble() - event.getY(0)
                    // For example, fingers at (100,100) and (400,500) give dx 300 and dy 400, so
                    // the baseline is 500.
                    pinchBase = sqrt(dx * dx + dy * dy).toFloat()
                    // Reset icônes PTZ ici
                    img_ptz_N.visibility = View.GONE
                    imgPtzNE.visibility = View.GONE
                    img_ptz_E.visibility = View.GONE
                    imgPtzSE.visibility = View.GONE
                    img_ptz_S.visibility = View.GONE
                    imgPtzSO.visibility = View.GONE
                    img_ptz_O.visibility = View.GONE
                    imgPtzNO.visibility = View.GONE
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    AppUtils.logInfoTagged(
                        "ptz",
                        "ACTION_POINTER_UP  index=${event.actionIndex}    x0=$downX  transX=$transX"
                    )
                    // The finger that stays down becomes the new origin so a one-finger move after a
                    // pinch is measured from here. pinchBase is cleared.
                    val restant = if (event.actionIndex == 0) 1 else 0
                    // If finger 0 lifts, finger 1 stays down. Its position becomes the new origin,
                    // so the next one-finger move does not jump by the whole pinch offset.
                    downX = event.getX(restant)
                    downY = event.getY(restant)
                    pinchBase = 0f
                    img_ptz_moins.visibility = View.GONE
                    img_ptz_plus.visibility  = View.GONE
                    AppUtils.logInfoTagged("ptz", "ACTION_DOWN x=$downX  y=$downY")
                }

                // Stops the thread immediately and hides all direction and zoom icons. Angle and
                // distance are reset for the next gesture.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    AppUtils.logInfoTagged("ptz", "ACTION_UP")
                    threadPTZ?.isStopping()?.set(true) // stop PTZ immédiat
                    ptzAngle = 0f
                    ptzDistance = 0f
                    // Reset icônes
                    img_ptz_N.visibility = View.GONE
                    imgPtzNE.visibility = View.GONE
                    img_ptz_E.visibility = View.GONE
                    imgPtzSE.visibility = View.GONE
                    img_ptz_S.visibility = View.GONE
                    imgPtzSO.visibility = View.GONE
                    img_ptz_O.visibility = View.GONE
                    imgPtzNO.visibility = View.GONE
                    img_ptz_moins.visibility = View.GONE
                    img_ptz_plus.visibility  = View.GONE
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1) {
                        // Gives the heading of the current finger as seen from the drag origin, in
                        // degrees clockwise from screen-up (see angleBetween).
                        ptzAngle = angleBetween(
                            Point(event.getX(0).toInt(),    event.getY(0).toInt()),
                            Point(downX.toInt(),            downY.toInt())
                        )
                        val dx = downX.toDouble() - event.getX(0)
                        val dy = downY.toDouble() - event.getY(0)
                        ptzDistance = sqrt(dx * dx + dy * dy).toFloat()

                        // Speed runs from 0 to 10. As an example, take thresholds of 5 and 150
                        // pixels. A 3 px drag is inside the dead zone and gives 0. An 80 px drag
                        // gives (80-5)/150 = 0.5, which becomes 5. A 200 px drag gives 1.3, which
                        // becomes 13 and is capped at 10.
                        var vitesse = if (ptzDistance < shortThreshold) 0f
                        else (ptzDistance - shortThreshold) / longThreshold
                        vitesse = (vitesse * 10).toInt().toFloat()
                        if (vitesse > 10) vitesse = 10f
                        threadPTZ?.setDirection(CompassDirection.fromDegrees(ptzAngle.toInt()))
                        threadPTZ?.speed?.set(vitesse.toInt())
                        // The stopping flag is cleared whenever the thread reports a direction,
                        // even when the speed just computed is 0.
                        if (threadPTZ?.direction != null) threadPTZ?.isStopping()?.set(false)

                        // At speed 0 every icon is hidden, so setPtzArrowIcon is never reached
                        // with 0 from this path.
                        if (vitesse.toInt()==0){
                            img_ptz_N.visibility  = View.GONE
                            imgPtzNE.visibility = View.GONE
                            img_ptz_E.visibility  = View.GONE
                            imgPtzSE.visibility = View.GONE
                            img_ptz_S.visibility  = View.GONE
                            imgPtzSO.visibility = View.GONE
                            img_ptz_O.visibility  = View.GONE
                            imgPtzNO.visibility = View.GONE
                            img_ptz_moins.visibility = View.GONE
                            img_ptz_plus.visibility  = View.GONE
                        }
                        else {
                            // Afficher l'icône correspondant à la direction courante
                            img_ptz_N.visibility  = if (threadPTZ?.direction == CompassDirection.N)  View.VISIBLE else View.GONE
                            imgPtzNE.visibility = if (threadPTZ?.direction == CompassDirection.NE) View.VISIBLE else View.GONE
                            img_ptz_E.visibility  = if (threadPTZ?.direction == CompassDirection.E)  View.VISIBLE else View.GONE
                            imgPtzSE.visibility = if (threadPTZ?.direction == CompassDirection.SE) View.VISIBLE else View.GONE
                            img_ptz_S.visibility  = if (threadPTZ?.direction == CompassDirection.S)  View.VISIBLE else View.GONE
                            imgPtzSO.visibility = if (threadPTZ?.direction == CompassDirection.SO) View.VISIBLE else View.GONE
                            img_ptz_O.visibility  = if (threadPTZ?.direction == CompassDirection.O)  View.VISIBLE else View.GONE
                            imgPtzNO.visibility = if (threadPTZ?.direction == CompassDirection.NO) View.VISIBLE else View.GONE
                            // Gérer la couleur selon la vitesse
                            setPtzArrowIcon(img_ptz_N,  vitesse.toInt())
                            setPtzArrowIcon(imgPtzNE, vitesse.toInt())
                            setPtzArrowIcon(img_ptz_E,  vitesse.toInt())
                            setPtzArrowIcon(imgPtzSE, vitesse.toInt())
                            setPtzArrowIcon(img_ptz_S,  vitesse.toInt())
                            setPtzArrowIcon(imgPtzSO, vitesse.toInt())
                            setPtzArrowIcon(img_ptz_O,  vitesse.toInt())
                            setPtzArrowIcon(imgPtzNO, vitesse.toInt())
                            // Pour la partie zoom, on cache les icônes de zoom
                            img_ptz_moins.visibility = View.GONE
                            img_ptz_plus.visibility  = View.GONE
                        }


                    } else if (event.pointerCount == 2) {
                        // Pinch zoom: the ratio of the current finger distance to pinchBase
                        // chooses zoom in or out, and its distance from 1 sets the speed.
                        val dx = event.getX(1).toDouble() - event.getX(0)
                        val dy = event.getY(1).toDouble() - event.getY(0)
                        val currentDistance = sqrt(dx * dx + dy * dy).toFloat()
                        val ratio = currentDistance / pinchBase
                        val vitesse: Int
                        if (ratio >= 1f) {
                            threadPTZ?.setDirection(CompassDirection.Zplus)
                            // For example, a baseline of 200 and a current distance of 300 give a
                            // ratio of 1.5, so Zplus at speed 5. A current distance of 150 gives
                            // 0.75, so Zmoins at speed 2. This path has no cap at 10, so a ratio
                            // of 3 gives speed 20.
                            vitesse = ((ratio - 1f) * 10).toInt()
                            threadPTZ?.speed?.set(vitesse)
                            img_ptz_moins.visibility = View.GONE
                            img_ptz_plus.visibility  = if (vitesse >= 1) View.VISIBLE else View.GONE
                        } else {
                            threadPTZ?.setDirection(CompassDirection.Zmoins)
                            vitesse = ((1f - ratio) * 10).toInt()
                            threadPTZ?.speed?.set(vitesse)
                            img_ptz_moins.visibility = if (vitesse >= 1) View.VISIBLE else View.GONE
                            img_ptz_plus.visibility  = View.GONE
                        }
                        AppUtils.logInfoTagged("ptz", "event.pointerCount  2  ratio=$ratio    vitesse = $vitesse")
                        // Unlike the one-finger path, the pinch clears the stopping flag
                        // unconditionally, including when the speed is 0.
                        threadPTZ?.isStopping()?.set(false)
                    }
                }
            }
        }

        /**
         * Picks the arrow drawable by speed band. Speeds 1 to 3 use the green arrow and 4 to 6 the
         * default arrow. Anything else, such as 7 to 10 (or 0), uses the red arrow.
         */
        private fun setPtzArrowIcon(
            imageView: androidx.appcompat.widget.AppCompatImageView,
            speed: Int)
        {
            val resId = when (speed) {
                in 1..3 -> R.drawable.ic_ptz_arrow_vert
                in 4..6 -> R.drawable.ic_ptz_arrow
                else    -> R.drawable.ic_ptz_arrow_rouge
            }
            imageView.setImageResource(resId)
        }

        // angle en degrés (0..360) du point target vu depuis origin
        fun angleBetween(target: Point, origin: Point): Float {
            // atan2 is given (dx, dy), so the angle is measured from the screen's downward axis.
            // Adding 180 moves the range from (-180,180] to (0,360]. Take a target 10 px above the
            // origin: atan2(0,-10) is 180, which gives 360 and then 0. A target to the right gives
            // atan2(10,0) = 90, then 270, then 90. A target below gives 180, and no movement at
            // all also gives 180.
            var angle = Math.toDegrees(
                atan2(
                    (target.x - origin.x).toDouble(),
                    (target.y - origin.y).toDouble()
                )
            ).toFloat() + 180
            // After the +180 the angle is never negative, so the +360 branch does not run, and the
            // result lies in [0,360) clockwise from up.
            angle = 360 - (if (angle < 0) angle + 360 else angle)
            return angle
        }

        override fun onLongPress(event: MotionEvent) {
            // Gestion du long press si besoin, sinon laisser vide
        }

    }

    /**
     * The layout must be inflated and every overlay view looked up before applyEtat runs. On the
     * main thread, applyEtat changes those views straight away. Property initializers such as
     * uiHandler and hideRunnable have already run by the time this body executes.
     */
    constructor(context: Context, index: Int) : super(context) {
        realIndex = index
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates with attachToRoot set to true, so the layout's views become children of this
        // screen, and the video view is later inserted in front of them at index 0.
        inflater.inflate(R.layout.fragment_screen, this, true)
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        foreground = ContextCompat.getDrawable(context, R.drawable.ripple_foreground)

        panel = findViewById(R.id.myvizeo_screenview_icone_panel)
        img_ptz_N = findViewById(R.id.myvizeo_screenview_icone_fleche_N)
        imgPtzNE = findViewById(R.id.myvizeo_screenview_icone_fleche_NE)
        img_ptz_E = findViewById(R.id.myvizeo_screenview_icone_fleche_E)
        imgPtzSE = findViewById(R.id.myvizeo_screenview_icone_fleche_SE)
        img_ptz_S = findViewById(R.id.myvizeo_screenview_icone_fleche_S)
        imgPtzSO = findViewById(R.id.myvizeo_screenview_icone_fleche_SO)
        img_ptz_O = findViewById(R.id.myvizeo_screenview_icone_fleche_O)
        imgPtzNO = findViewById(R.id.myvizeo_screenview_icone_fleche_NO)
        img_ptz_plus = findViewById(R.id.myvizeo_screenview_icone_fleche_zoom_plus)
        img_ptz_moins = findViewById(R.id.myvizeo_screenview_icone_fleche_zoom_moins)
        img_plus = findViewById(R.id.myvizeo_screenview_icone_ajouter)
        loadingBar = findViewById(R.id.myvizeo_screenview_icone_loading)
        nonConnecteIcon = findViewById(R.id.myvizeo_screenview_icone_non_connecte)

        debugText = findViewById(R.id.myvizeo_screenview_text_debug)

        // The thread is only created here. applyMode(PTZ) starts it once the screen has at least
        // reached INITIALISE.
        threadPTZ = PtzThread("screen_trhead", context)

        // Gestion des interactions utilisateur
        setOnTouchListener(GestureListener(context))
        // Because the touch listener always returns true, the framework's own click handling never
        // sees touches. Clicks reach onClick only through performClick, which GestureListener
        // calls for motionless taps outside PTZ mode.
        setOnClickListener(this)

        // Etat initial
        applyEtat(PlaybackState.ATTENTE)
    }

    /**
     * Prepares the screen for a source, channel and stream tier, and ends in INITIALISE with a
     * fresh video view. Playback itself starts only with start2.
     */
    override fun connect(peripheral: MediaSource, channel: Int?, flux: StreamTier) {
        AppUtils.logInfoTagged("screen_" + realIndex, " initialiser canal=" + channel + "   periph=" + peripheral.config.name)
        // An open session is stopped synchronously before anything else, even if the early return
        // below is then taken.
        if (etat.ordinal > PlaybackState.ATTENTE.ordinal && hasIdLecture()) setVolumeState(false, false)
        // The source is compared with ==, while flux is compared by identity. Nothing is recreated
        // when all three match and a video view already exists.
        if ((this.peripherique == peripheral && videoView != null)
            && this.canal == channel && this.flux === flux)
            return
        //>>> initialisation.
        this.canal = channel
        this.flux = flux
        // The path is thumbnailDir/vignettes/<id>/<canal>.jpg, for example
        // vignettes/5/2.jpg for channel 2.
        cheminCapture = File(
            FileUtils.appFilesDir,
            "vignettes/" + peripheral.config.dbId + "/" + canal + ".jpg"
        )
        // The old snapshot belongs to the previous source or channel, so it is recycled and
        // cleared.
        if (capture != null) capture!!.recycle()
        capture = null
        this.peripherique = peripheral
        // If the source cannot create a view, a toast is shown and the state is left unchanged,
        // with canal, flux and peripherique already updated.
        videoView = peripheral.createView(parentContext, relecture, channel, flux)
        if (videoView == null) {
            Toast.makeText(
                parentContext,
                resources.getString(R.string.error_video_create),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // A TextureView is made non-opaque so the screen's background drawable can show through
        // where no frames are drawn.
        if (videoView is MyTextureView) (videoView as MyTextureView).isOpaque =
            false
        videoView!!.layoutParams = layoutParams
        // Focus is removed from media-player views, which leaves this focusable screen as the view
        // that receives focus and key input.
        if (PeripheralFactory.isMediaPlayer(videoView)) {
            videoView?.isFocusable = false
            videoView?.isFocusableInTouchMode = false
            videoView?.clearFocus()
        }
        // INITIALISE keeps the new view detached. It is added to the layout only when loading
        // begins in CHARGEMENT.
        applyEtat(PlaybackState.INITIALISE)
    }

    /**
     * Returns the screen to its empty ATTENTE look, which removes and drops the video view on the
     * main thread, and clears the playback settings. id_lecture and model_video are not touched
     * here, so setVolumeState closes the session before calling this.
     */
    fun deinitialize() {
        AppUtils.logInfoTagged(
            "screen_" + realIndex,
            " desinitialiser ->  videoView " + videoView + "  "
        )
        applyEtat(PlaybackState.ATTENTE)
        sonActif = false
        microActif = false
        if (capture != null) capture!!.recycle()
        capture = null
        canal = null
        flux = null
        peripherique = null
    }

    /**
     * Starts playback again from the stored settings. It recreates the video view through connect
     * if it is missing, asks AppStarter to connect a disconnected source, and then calls start2.
     * Without a source, channel or flux, it returns without doing anything.
     */
    override fun stop2() {
        if (peripherique == null) return
        AppUtils.logInfo(
            "$realIndex: Relancer ; lecture en cours ? ${id_lecture != null}"

        )
        // Lecture
        if (videoView == null) {
            // peripherique is copied to a local so the smart cast holds inside the lambda.
            val peripheral = peripherique
            if (peripheral != null) flux?.let { connect(peripheral, canal, it) }
        }
        if (canal == null || flux == null) return
        // The connection request is not awaited here. The PlaybackThread started by start2 retries
        // for up to three periods of 5 s while the source is not CONNECTE.
        if (peripherique!!.getConnectionState() == MediaSource.ConnectionState.DECONNECTE) AppStarter.connectPeripheral(
            context,
            peripherique,
            null
        )
        // Replay needs model_video, so without it nothing starts, while live playback always goes
        // to start2.
        if (relecture) // playback video/images
        {
            if (model_video != null) start2()
        } else //play channel
            start2()
    }

    /**
     * Refuses to start from ATTENTE and refuses to start a live stream that is already playing. An
     * active replay is stopped synchronously and then started again.
     */
    override fun start2() {
        if (etat === PlaybackState.ATTENTE) {
            AppUtils.logErrorTagged(
                "screen_$realIndex",
                " lecture impossible canal = $canal  flux $flux"
            )
            return
        }
        if (etat === PlaybackState.LECTURE && !relecture) {
            AppUtils.logErrorTagged("screen_$realIndex", " deja en lecture")
            return
        }
        // setVolumeState(false,false) runs the stop on this thread, so the session is closed and
        // the state is INITIALISE before the new PlaybackThread starts.
        if (etat === PlaybackState.LECTURE && relecture) {
            AppUtils.logErrorTagged("screen_$realIndex", " arret relecture")
            setVolumeState(false, false)
        }
        AppUtils.logInfoTagged(
            "screen_" + realIndex, " lecture canal = " + canal + "  flux " + flux
        )
        // Each call creates a new thread. Two quick calls can therefore both pass the guards
        // above, since etat changes to CHARGEMENT only when the thread runs.
        PlaybackThread().start()
    }

    /**
     * Acts only during LECTURE with a source. It passes the background flag and the current
     * session to the source's setAudio, and relies on canal being set whenever LECTURE is reached.
     */
    fun requestStop(isBackground: Boolean) {
        if (etat !== PlaybackState.LECTURE || peripherique == null) return
        peripherique!!.setAudio(
            context.applicationContext,
            canal!!,
            id_lecture,
            isBackground
        )
    }

    fun hasIdLecture(): Boolean {
        return id_lecture != null
    }

    /**
     * Runs the stop routine on a new thread. StartTask's callback uses this so that the work never
     * blocks the thread that delivered onFinish.
     */
    fun stopAsync(clear: Boolean) {
        setVolumeState(clear, true)
    }

    /**
     * The shared stop routine. It marks the screen ARRET_EN_COURS at once so that PlaybackThread
     * and StartTask give up. It then closes the session, using the replay or live variant, and
     * optionally deinitializes. Failures inside the task are logged and not rethrown.
     */
    override fun setVolumeState(clear: Boolean, avecThread: Boolean) {
        AppUtils.logInfoTagged("screen_$realIndex", " stop")
        // The ordinal comparisons rely on the declaration order of PlaybackState.
        if (etat.ordinal >= PlaybackState.CHARGEMENT.ordinal) applyEtat(PlaybackState.ARRET_EN_COURS)

        // The ordinal check above means ATTENTE and INITIALISE are not moved to ARRET_EN_COURS.
        // The task still runs for them, but it closes nothing when id_lecture is null.
        val task = Runnable {
            try {
                // The inner if-else runs only when a session id exists. deinitialize follows
                // whenever clear is set, whether or not there was a session.
                if (id_lecture != null) if (relecture) doStopDemand() else doStopLecture()
                if (clear) deinitialize()
            } catch (e: Exception) {
                AppUtils.logExceptionTagged("screen_$realIndex", " MyDallevoSurfaceView error stop()", e)
            }
        }
        // avecThread picks a new background thread or the caller's thread. In the second case the
        // session is closed before this method returns.
        if (avecThread) {
            AppUtils.logInfoTagged("screen_" + realIndex, " stop avec thread")
            Thread(task).start()
        } else {
            AppUtils.logInfoTagged("screen_" + realIndex, "  stop sans thread ")
            task.run()
        }
    }

    /**
     * Closes a live session. The channel is closed on the source only while it is CONNECTE. If it
     * is not, the id is just forgotten. Both branches end in INITIALISE, which detaches the video
     * view.
     */
    private fun doStopLecture() {
        AppUtils.logInfoTagged("screen_" + realIndex, "  stop_lecture() ")
        if (peripherique != null && peripherique!!.getConnectionState() == MediaSource.ConnectionState.CONNECTE) {
            AppUtils.logInfoTagged("screen_" + realIndex, "  stop_lecture() 0")
            if (id_lecture != null) {
                AppUtils.logInfoTagged("screen_" + realIndex, "  stop_lecture() 1")
                peripherique!!.closeChannel(parentContext, id_lecture)
                id_lecture = null
                AppUtils.logInfoTagged("screen_" + realIndex, " : stop reussie?" + (id_lecture == null))
            }
            applyEtat(PlaybackState.INITIALISE)
        } else {
            // When the source is missing or not connected, nothing is sent to it, but id_lecture
            // is still cleared so a new start is not blocked.
            AppUtils.logInfoTagged("screen_" + realIndex, "  stop_lecture() 2")
            if (id_lecture != null) {
                AppUtils.logInfoTagged("screen_" + realIndex, "  stop_lecture() 3")
                id_lecture = null
            }
            applyEtat(PlaybackState.INITIALISE)
        }
    }

    /**
     * The replay counterpart of doStopLecture. While the source is CONNECTE, it hands id_lecture
     * to the source's openChannel. If the source is missing or disconnected, it logs the pending
     * id. Both branches clear the id and end in INITIALISE.
     */
    private fun doStopDemand() {
        if (peripherique != null && peripherique!!.getConnectionState() === MediaSource.ConnectionState.CONNECTE) {
            if (id_lecture != null) {
                peripherique!!.openChannel(parentContext, id_lecture)
                id_lecture = null
            }
            applyEtat(PlaybackState.INITIALISE)
        } else {
            if (id_lecture != null) {
                AppUtils.logErrorTagged(
                    "screen_" + realIndex,
                    " stop demandé, mais periph : $peripherique"
                )
                id_lecture = null
            }
            applyEtat(PlaybackState.INITIALISE)
        }
    }

    /**
     * Changes the stream tier. Identity with the current tier returns early. If loading or playing
     * on a G2018VideoDevice whose player type is S3, the stream is switched in place. Any other
     * loading or playing screen is stopped synchronously and restarted with the new tier. If the
     * screen is not yet loading, the tier is only stored.
     */
    override fun setFlux2(flux: StreamTier) {
        AppUtils.logInfo("changer Type flux $flux")
        if (this.flux === flux) return
        if (etat.ordinal >= PlaybackState.CHARGEMENT.ordinal) {
            if (peripherique is G2018VideoDevice && G2018VideoDevice.playerType === G2018VideoDevice.PlayerType.S3) {
                this.flux = flux
                (peripherique as G2018VideoDevice).changeStream(canal, flux)
            } else {
                // The stop must finish before flux changes and start2 runs. Otherwise start2 would
                // see LECTURE and refuse to start a live stream.
                setVolumeState(false, false)
                this.flux = flux
                start2()
            }
        } else this.flux = flux
    }

    /**
     * Notified on the main thread at the end of every applyEtat update, after the overlay has been
     * changed.
     */
    interface OnEtatChangeListener {
        fun onEtatChanged(newEtat: PlaybackState)
    }

    var onEtatChangeListener: OnEtatChangeListener? =null

    /**
     * Written immediately on the calling thread. The matching UI changes may be posted for later,
     * so background threads see the new state before the screen shows it.
     */
    override var etat: PlaybackState = PlaybackState.ATTENTE
    /**
     * Bound to the main looper. applyEtat posts through it from background threads, and
     * PlaybackThread posts StartTask through it for media-player views.
     */
    private val uiHandler = Handler(Looper.getMainLooper())


    /**
     * Records the new state, then updates the overlay, the video view attachment, the debug text
     * and the listener, either at once or through uiHandler. Inside the runnable, etat is the
     * parameter, so a posted update shows the state it was called with even if this.etat has moved
     * on since.
     */
    private fun applyEtat(etat: PlaybackState) {
        this.etat = etat

        // The debug text is built at call time, so it also captures the mode as it was when the
        // state was applied.
        val stringfy = "Etat = $etat \nMode = $mode"

        val runnable = Runnable {
            AppUtils.logInfoTagged("screen_$realIndex", " UIthread -> changerEtat ${etat.toString()}")
            when (etat) {
                // ATTENTE shows the add icon and the waiting background, then removes the video
                // view and drops the reference, so playing again needs connect.
                PlaybackState.ATTENTE -> {
                    loadingBar.visibility = View.GONE
                    nonConnecteIcon.visibility = View.GONE
                    img_plus.visibility = View.VISIBLE
                    setBackgroundResource(R.drawable.bg_video_atente)
                    videoView?.let { AppUtils.removeFromParent(it) }
                    videoView = null
                }

                // INITIALISE detaches the video view but keeps the reference, so the next
                // CHARGEMENT can add the same view back.
                PlaybackState.INITIALISE -> {
                    loadingBar.visibility = View.GONE
                    nonConnecteIcon.visibility = View.GONE
                    img_plus.visibility = View.GONE
                    setBackgroundResource(R.drawable.bg_video_normal)
                    videoView?.let { AppUtils.removeFromParent(it) }
                }

                PlaybackState.CHARGEMENT -> {
                    loadingBar.visibility = View.VISIBLE
                    nonConnecteIcon.visibility = View.GONE
                    img_plus.visibility = View.GONE
                    setBackgroundResource(R.drawable.bg_video_normal)
                    // pour ajouter videoView
                    videoView?.let { if (it.parent == null) addView(it, 0) } // >> la vue rajoutée ne doit pas avoir de papa deja
                }

                PlaybackState.LECTURE -> {
                    loadingBar.visibility = View.GONE
                    nonConnecteIcon.visibility = View.GONE
                    img_plus.visibility = View.GONE
                    setBackgroundResource(R.drawable.bg_video_normal)
                    videoView?.let { if (it.parent == null) addView(it, 0) }
                }

                // ARRET_EN_COURS shows only the spinner and keeps the video view attached with the
                // background unchanged. The stop routine then moves to INITIALISE.
                PlaybackState.ARRET_EN_COURS -> {
                    loadingBar.visibility = View.VISIBLE
                    nonConnecteIcon.visibility = View.GONE
                    img_plus.visibility = View.GONE
                }

                // ECHEC shows the not-connected icon and detaches the video view, while keeping it
                // for a later retry.
                PlaybackState.ECHEC -> {
                    loadingBar.visibility = View.GONE
                    nonConnecteIcon.visibility = View.VISIBLE
                    img_plus.visibility = View.GONE
                    setBackgroundResource(R.drawable.bg_video_normal)
                    // suppression des videoView existant
                    videoView?.let { AppUtils.removeFromParent(it) }
                }

                // PAUSE and FANTOME are never applied to this screen.
                else -> {}
            }
            // PREF_DEV_DEBUG is read again on every state change, so toggling the preference takes
            // effect at the next change.
            debugText.text = stringfy
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            setFullscreen(preferences.getBoolean("PREF_DEV_DEBUG", false))

            // The listener is called last, so it sees the overlay already updated for the new
            // state.
            onEtatChangeListener?.onEtatChanged(etat)
        }

        // Runs inline on the main thread, which keeps the view changes in call order there. Calls
        // from any other thread are posted.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            // sécurité : si jamais on est déjà sur le MainThread
            runnable.run()
        } else {
            uiHandler.post(runnable)
        }
    }

    /**
     * Only the debug text's visibility depends on this flag.
     */
    override fun setFullscreen(show: Boolean) {
        debugText.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The TV screen shows no recording indicator.
     */
    override fun setRecording(enable: Boolean) {}

    /**
     * Calls made outside LECTURE are ignored and do not update sonActif.
     */
    fun setSoundEnabled(bSounEnable: Boolean){
        if(etat === PlaybackState.LECTURE) {
            sonActif = bSounEnable
            if (peripherique!= null) peripherique!!.setMuted(context, id_lecture, sonActif)
        }
    }

    /**
     * Same rule as sound: outside LECTURE the mic wish is neither stored nor sent to the source.
     */
    fun setMicroEnabled(enable:  Boolean) {
        if(etat === PlaybackState.LECTURE) {
            microActif = enable
            if (peripherique!=null) peripherique!!.setAudioEnabled(context, id_lecture, microActif)
        }
    }

    /**
     * Uses the parent's context while attached and falls back to this view's own context when
     * there is no parent.
     */
    val parentContext: Context
        get() {
            val context =
                if (parent != null) (parent as View).context else context
            return context
        }

    /**
     * Returns to NORMAL mode, which stops the PTZ thread and resets zoom and pan. It then turns
     * sound and mic off, but that part only takes effect during LECTURE.
     */
    override fun close() {
        applyMode(PtzMode.NORMAL)
        setSoundEnabled(false)
        setMicroEnabled(false)
    }

    /**
     * Switches the interaction mode and resets modeSecondaire and every zoom and pan value. It
     * also sets clipping on this view and its parent, and starts or stops the PTZ thread to match
     * the mode.
     */
    fun applyMode(mode: PtzMode) {
        this.mode = mode
        // on remet les champs par défaut
        modeSecondaire = PtzMode.PTZ
        scale = 1f
        transX = 0f
        transY = 0f
        tempDeltaX = 0f
        tempDeltaY = 0f
        // All transforms animate back to identity over 400 ms. Because translation 0 and scale 1
        // are always the target here, calling it with any mode undoes a previous zoom.
        videoView?.animate()?.setDuration(400)?.translationX(transX)?.translationY(transY)
            ?.scaleX(scale)?.scaleY(scale)?.start();

        val stringfy = "Etat = $etat \nMode = $mode"
        debugText.text = stringfy
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        setFullscreen(preferences.getBoolean("PREF_DEV_DEBUG", false))

        // PTZ and NORMAL keep children clipped. Only ZOOM turns clipping off on this view and its
        // direct parent.
        if (mode == PtzMode.PTZ) {
            clipToPadding  = true
            clipChildren   = true
            (parent as? ViewGroup)?.clipChildren   = true
            (parent as? ViewGroup)?.clipToPadding = true
            // pump du thread PTZ
            if (etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                // The thread is started only from INITIALISE onward, and it needs a source and
                // channel at that point. Before connect, the mode changes without starting the
                // thread.
                threadPTZ?.start(peripherique!!, canal!!)
            }
        } else if (mode==PtzMode.ZOOM ) {
            // ne pas couper la vue agrandie dans les parents
            clipToPadding  = false
            clipChildren   = false
            (parent as? ViewGroup)?.clipChildren   = false
            (parent as? ViewGroup)?.clipToPadding = false
        }else{
            // Any mode other than PTZ or ZOOM stops the PTZ thread.
            clipToPadding  = true
            clipChildren   = true
            (parent as? ViewGroup)?.clipChildren   = true
            (parent as? ViewGroup)?.clipToPadding = true
            // arrêt du thread PTZ
            threadPTZ?.stop()
        }
    }

    /**
     * A short zoom-out pulse in PTZ mode. It sets the Zmoins direction, shows the minus icon, and
     * 500 ms later hideRunnable stops the thread and hides the icons. Speed and the stopping flag
     * are left as they are.
     */
    fun zoomOut() {
        if (mode != PtzMode.PTZ) return
        img_ptz_moins.visibility = View.GONE
        img_ptz_plus.visibility  = View.GONE
        // A pending hide is removed before a new one is posted, so repeated presses extend the
        // pulse instead of cutting it short 500 ms after the first press.
        handler.removeCallbacks(hideRunnable)
        threadPTZ?.setDirection(CompassDirection.Zmoins)
        img_ptz_moins.visibility = View.VISIBLE
        handler.postDelayed(hideRunnable, 500)
    }

    /**
     * The zoom-in twin of zoomOut, using Zplus and the plus icon with the same 500 ms hide.
     */
    fun zoomIn() {
        if (mode != PtzMode.PTZ) return
        img_ptz_moins.visibility = View.GONE
        img_ptz_plus.visibility  = View.GONE
        handler.removeCallbacks(hideRunnable)
        threadPTZ?.setDirection(CompassDirection.Zplus)
        img_ptz_plus.visibility  = View.VISIBLE
        handler.postDelayed(hideRunnable, 500)
    }

    /** Callback qui cache tous les icônes PTZ */

    private val hideRunnable = Runnable {
        // The thread is asked to stop before the icons are hidden, which ends the zoom pulses
        // started by zoomIn and zoomOut.
        threadPTZ?.isStopping()?.set(true)
        img_ptz_N.visibility = View.GONE
        imgPtzNE.visibility = View.GONE
        img_ptz_E.visibility = View.GONE
        imgPtzSE.visibility = View.GONE
        img_ptz_S.visibility = View.GONE
        imgPtzSO.visibility = View.GONE
        img_ptz_O.visibility = View.GONE
        imgPtzNO.visibility = View.GONE
        img_ptz_moins.visibility = View.GONE
        img_ptz_plus.visibility  = View.GONE
    }

    /**
     * Started once per start2. It waits for the source to connect, checks that the playback
     * settings are still current, and then runs StartTask on the main thread or on this thread.
     */
    inner class PlaybackThread() : Thread() {
        private var peripheral: MediaSource? = null
        private var ready = false
        private val startTask: Runnable = StartTask()
        val captureTask: Runnable = CaptureTask()

        override fun run() {

            // Takes a snapshot of the source. verifyReadable and the reconnect loop compare it
            // with peripherique to notice that connect switched sources meanwhile.
            peripheral = peripherique
            // A live start is abandoned if a stop is already in progress. A replay start
            // continues, because start2 has just stopped the previous replay itself.
            if (etat === PlaybackState.ARRET_EN_COURS && !relecture) {
                AppUtils.logInfoTagged("screen_" + realIndex, " Dev: Demande d'arret ")
                return
            }
            // CHARGEMENT adds the video view and shows the spinner before the possibly long wait
            // for the connection.
            applyEtat(PlaybackState.CHARGEMENT)
            try {
                var i = 0
                // Waits at most three times 5 s, so about 15 s. It leaves early once the source
                // connects, is cleared, or is replaced. An interrupted sleep is ignored and counts
                // as one attempt.
                while (peripherique != null && peripheral == peripherique && peripherique!!.getConnectionState() !== MediaSource.ConnectionState.CONNECTE && i < 3) { // reconexion
                    i++
                    AppUtils.logInfoTagged(
                        "screen_" + realIndex,
                        " n'est pas connecté , nouvelle tentative dans 5s ..."
                    )
                    try {
                        sleep(5000)
                    } catch (e: Exception) {
                    }
                }
                // Throws if the source is missing, changed, still disconnected or already playing,
                // or if the settings were cleared. The catch below turns that into ECHEC.
                // Media-player views then run StartTask through uiHandler, and an exception thrown
                // after it has been posted is not caught by this try.
                verifyReadable(true)

                // démarrage sur le thread UI pour une TextureView
                if (PeripheralFactory.isMediaPlayer(videoView)) uiHandler.post(
                    startTask
                ) else startTask.run()
            } catch (e: Exception) {
                AppUtils.logErrorTagged(
                    "screen_" + realIndex,
                    " Lecture impossible : " + e.message
                )
                // ECHEC is skipped when the screen was deinitialized meanwhile, so an empty screen
                // keeps its ATTENTE look.
                if (etat !== PlaybackState.ATTENTE) applyEtat(PlaybackState.ECHEC)
            }
        }

        /**
         * The checks run in order and the first one that fails throws. Its message only ends up in
         * the logs. verifierLecture set to true also rejects a screen that is already in LECTURE,
         * which the start path needs but the capture path does not.
         */
        @Throws(Exception::class)
        private fun verifyReadable(verifierLecture: Boolean) {
            if (peripherique == null) throw Exception("Dev: Peripherique null")
            if (this.peripheral !== peripherique) throw Exception("Dev: Peripherique différent détecté")
            if (peripherique!!.getConnectionState() !== MediaSource.ConnectionState.CONNECTE) throw Exception(
                resources.getString(R.string.msg_periph_disconnected)
            )
            if (verifierLecture && etat === PlaybackState.LECTURE) throw Exception("Dev: Lecture en cours...")
            if (canal == null || // Canal a été enlevé, donc déinitialisée
                flux == null || videoView == null
            ) throw Exception("Dev: Interruption")
            if (context == null) throw Exception("Dev: Activité arreté")
        }

        inner class CaptureTask : Runnable{
            /**
             * Runs on its own thread, started only for live playback after LECTURE. It waits 2 s,
             * checks the settings again, and asks the source for a snapshot only if the screen is
             * still in LECTURE.
             */
            override fun run(){
                AppUtils.logInfoTagged("screen_" + realIndex, " je capture l'image mais fo ke jattende 1s ")
                sleep(2000)
                AppUtils.logInfoTagged("screen_" + realIndex, " je capture l'image let's go ")
                try {
                    verifyReadable(false)
                    if (etat === PlaybackState.LECTURE) {
                        AppUtils.logInfoTagged("screen_" + realIndex, " appel de la fonction de capture ")
                        if (peripherique != null)
                            peripherique!!.takeSnapshot(
                                context,
                                id_lecture,
                                canal!!,
                                videoView,
                                object : BitmapCallback<String>() {
                                    override fun onBitmap(url: String?, bitmap: Bitmap?) {
                                        AppUtils.logInfoTagged("screen_" + realIndex, " chemin = " + url)
                                        if(bitmap!=null) {
                                            // Keeps a copy scaled with a 100 dp argument and
                                            // recycles the full-size bitmap right away. The copy
                                            // replaces capture without recycling the previous one.
                                            capture = AppUtils.scaleBitmap(bitmap, AppUtils.dpToPx(context,100), null, true)
                                            bitmap.recycle()
                                        }
                                        if(url!=null) {
                                            val f = File(url)
                                            if (f.exists()) {
                                                val contentUri = Uri.fromFile(f)
                                                // Picasso's cache entry for the snapshot file is
                                                // dropped, so the next load of that URI reads the
                                                // new file from disk.
                                                Picasso.get().invalidate(contentUri)
                                            }
                                        }
                                    }

                                    override fun onError(url: String?) {}
                                })
                    }
                } catch (err: Exception) {
                    AppUtils.logErrorTagged(
                        "screen_" + realIndex,
                        " Impossible de capturer : " + err
                    )
                }
            }
        }

        /**
         * Builds the callback that reacts to the source, then starts replay through startLive with
         * model_video or live playback through startPlayback with the channel. Missing inputs are
         * reported through the same callback's onError, so they end in ECHEC.
         */
        inner class StartTask : Runnable {
            override fun run() {
                val callback: TypedCallback<Any> = object : TypedCallback<Any>() {
                    override fun onFinish() {
                            // In control mode (isDebug), only the screen at selectedChannel may
                            // switch to LECTURE; other screens still loading are stopped. When it
                            // is off, any screen still in CHARGEMENT goes to LECTURE.
                            // Thrown ViewDetachedException leaves onFinish and reaches whatever
                            // invoked the callback.
                            val clockRunning = PtzGlobalState.isDebug
                            val currentCamera: Int? = PtzGlobalState.selectedChannel
                            val cameraVisible = currentCamera == realIndex
                            if (clockRunning) { //  c'est ici qu'on rentre
                                if (cameraVisible) {
                                    // A stop arrived while the source was still starting.
                                    // stopAsync(false) closes the session that onData just
                                    // recorded on a new thread, without deinitializing.
                                    if (etat === PlaybackState.ARRET_EN_COURS) {
                                        AppUtils.logErrorTagged("debug", "screen_"+realIndex+"  sortie 1")
                                        stopAsync(false)
                                        throw ViewDetachedException()
                                    }
                                    // Only the visible screen moves to LECTURE while control mode
                                    // is on. For a live stream, it also starts a capture thread
                                    // for the thumbnail.
                                    ready = true
                                    applyEtat(PlaybackState.LECTURE)
                                    if (!relecture) try {
                                        verifyReadable(false)
                                        val captureTask = Thread(captureTask)
                                        captureTask.start()
                                    } catch (verif1: Exception) {
                                        // Appareil arreté entre temp que la requête est traité()
                                        AppUtils.logErrorTagged(
                                            "screen_" + realIndex,
                                            " Lecture success mais : $verif1"
                                        )
                                    }
                                } else {
                                    // A screen that is not selected and is still loading or
                                    // stopping has its new session closed. A screen already past
                                    // that point is left as it is and only logged.
                                    if (etat === PlaybackState.ARRET_EN_COURS || etat === PlaybackState.CHARGEMENT) {
                                        AppUtils.logErrorTagged("debug", "screen_"+realIndex+"  sortie 2")
                                        stopAsync(false)
                                        throw ViewDetachedException()
                                    }
                                    AppUtils.logErrorTagged(
                                        "debug",
                                        "screen_"+realIndex+"  sortie 3 "
                                    )
                                }
                            } else {
                                // With control mode off, only a screen still in CHARGEMENT moves
                                // to LECTURE. Any other state, apart from ARRET_EN_COURS, is left
                                // unchanged.
                                if (etat === PlaybackState.ARRET_EN_COURS) {
                                    AppUtils.logErrorTagged("debug", "screen_"+realIndex+"  sortie 4")
                                    stopAsync(false)
                                    throw ViewDetachedException()
                                }
                                if (etat === PlaybackState.CHARGEMENT) {
                                    ready = true
                                    applyEtat(PlaybackState.LECTURE)
                                    if (!relecture) try {
                                        verifyReadable(false)
                                        val captureTask = Thread(captureTask)
                                        captureTask.start()
                                    } catch (verif2: Exception) {
                                        // Appareil arreté entre temp que la requête est traité()
                                        AppUtils.logErrorTagged(
                                            "screen_" + realIndex,
                                            " Lecture success mais : $verif2"
                                        )
                                    }
                                }
                            }
                        }

                    // Stores the session id that every later stop, audio and snapshot call uses,
                    // then sends any remembered sound or mic wish to the source.
                    public override fun onData(obj: Any) {
                        id_lecture = obj //  c'est deja une requet_id

                        if (sonActif) {
                            setSoundEnabled(true)
                        }
                        if (microActif){
                            setMicroEnabled(true)
                        }

                    }

                    // A failure shows ECHEC unless a stop is in progress or has already finished,
                    // so a cancelled start does not show as a failed one.
                    override fun onError(error: String) {
                        if (etat !== PlaybackState.ARRET_EN_COURS && etat !== PlaybackState.INITIALISE) applyEtat(
                            PlaybackState.ECHEC
                        )
                    }
                }
                if (relecture) { // vidéo
                    if (model_video != null && flux != null) {
                        // When a stop is in progress the replay is not requested and the callback
                        // is never called. The state is then left to the stop routine.
                        if (etat !== PlaybackState.ARRET_EN_COURS) peripherique?.startLive(
                            context.applicationContext,
                            model_video,
                            flux,
                            videoView,
                            callback
                        )
                    } else callback.onError("Model video null")
                } else { // live
                    // For live playback the source gets parentContext, the channel, the tier and
                    // the video view, and it reports back through the same callback.
                    if (canal != null && flux != null) {
                        peripherique?.startPlayback(
                            parentContext,
                            canal!!,
                            flux,
                            videoView,
                            callback
                        )
                    } else callback.onError("canal null")
                }
            }
        }
    }
}
