/*
 * Shows one video tile of a multi-screen grid. It binds a MediaSource, channel and StreamTier,
 * asks the source for a video view, and keeps the tile's icons in step with a PlaybackState
 * through updateState, which applies UI changes on the main thread. Touches go first to a
 * GestureDetector for double tap and long press, then by PtzMode to pinch-zoom on the video view,
 * to a drag-and-drop whose onDrag swaps two tiles' bindings, or to PTZ commands fed to threadPTZ.
 * Playback starts through start2, which starts a ReadThread, and stops through setVolumeState,
 * inline or on an AsyncTask pool thread, with deinitialize when the stop is final. Most user
 * actions leave the view as broadcasts and analytics events carrying realIndex.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.DragEvent
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import eu.dallevo.android.g2018lib2.R
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt
import unnamed.AppUtils
import unnamed.AnalyticsEvents
import unnamed.PeripheralController
import unnamed.PtzGlobalState
import unnamed.ChannelOffsetBase
import androidx.core.content.ContextCompat
import unnamed.PeripheralFactory
import unnamed.NotificationHelper
import unnamed.StreamTier
import unnamed.FileUtils
import unnamed.IpCameraPlayer
import unnamed.G2018VideoDevice
import unnamed.MediaSource
import unnamed.PlaybackState
import unnamed.PlayerController
import unnamed.CompassDirection
import unnamed.PtzThread
import unnamed.Event2
import unnamed.PtzMode

/**
 * The constructor's i becomes realIndex, the slot number put in every broadcast and favorite call
 * so receivers know which tile acted. The tile is also its own drag listener, so each tile is a
 * drop target for the video view that another tile starts dragging.
 */
class MyDallevoScreenView(context: Context, i: Int) : FrameLayout(context), View.OnDragListener, PlayerController {
    /**
     * Backing field for etat. Only the etat setter and updateState write it, and only updateState
     * also refreshes icons and notifies the listener, so a write through the setter changes the
     * state silently.
     */
    var privateEtat: PlaybackState = PlaybackState.ATTENTE
        private set
    /**
     * Comparisons across the class such as etat >= CHARGEMENT or etat >= INITIALISE use
     * PlaybackState's enum order, so reordering that enum changes which states pass those checks.
     */
    override var etat: PlaybackState
        get()  {
            return privateEtat
        }
        set(etat) {
            this.privateEtat=etat
        }
    /**
     * Called from updateState's UI runnable, so on the main thread and after the icons for the new
     * state are set.
     */
    var onEtatChangeListener: OnEtatChangeListener?= null
    /**
     * Created on first use by popupInstance and reused afterwards; read it through that getter,
     * which guarantees a non-null instance.
     */
    private var popup: PopupScreenViewOptions? =null
    /**
     * canal, flux and peripherique together say what the tile plays: connect sets them,
     * deinitialize clears them, and onDrag swaps them with the drop target.
     */
    var canal: Int? = null
    var flux: StreamTier? = null
    var peripherique: MediaSource? = null
    /**
     * Built by peripherique.createView in connect. updateState adds it as child 0 in CHARGEMENT
     * and LECTURE, detaches it in INITIALISE and ECHEC, and in ATTENTE detaches it and drops the
     * reference.
     */
    var videoView: View? = null
    /**
     * Chooses the touch path in TouchGestureHandler; change it through applyMode so the zoom
     * transform, clipping and threadPTZ follow the new mode.
     */
    var mode: PtzMode = PtzMode.NORMAL
    /**
     * Handle of the open playback: non-null means hasLecture() is true. It is passed back to
     * closeChannel, setMuted, setAudioEnabled and setAudio, and both stop routines set it back to
     * null.
     */
    var id_lecture: Any? = null
    /**
     * Last frame snapshot. captureFrame replaces it from a background thread, and every
     * replacement or clear recycles the previous bitmap first.
     */
    var capture: Bitmap? = null
    /**
     * Thumbnail file built in connect as vignettes/<dbId>/<canal>.jpg under the app files
     * directory; captureFrame decodes it when the video view cannot give a bitmap.
     */
    var cheminCapture: File? =null
    /**
     * True for replay tiles: it changes what a double tap does, blocks dragging and the long-press
     * menu, and makes setVolumeState call stopRelecture instead of stopLecture.
     */
    var isRelecture = false
    /**
     * Mutable because the slot number is read on every broadcast; onDrag does not swap it, so each
     * tile keeps its slot while contents move.
     */
    var realIndex = i
    /**
     * isMicroActif and isSonActif are written only by applyMicro and applySon while in LECTURE,
     * and reset to false by deinitialize.
     */
    var isMicroActif: Boolean = false
    var isSonActif = false
    /**
     * Only checked for null here: stop2 restarts a replay tile only when it is set, and
     * deinitialize clears it.
     */
    var model_video: Event2? = null

    //ZOOM
    var scale = 1.0f
    /**
     * Scale at the moment the second finger lands; each move multiplies it by the spread ratio, so
     * the zoom is relative to the gesture start and not compounded per event.
     */
    var temp_scale : Float= 1.0f
    /**
     * transX and transY hold the finger offset from the anchor x0/y0 in the current zoom gesture,
     * before division by scale.
     */
    var transX: Float = 0.0f
    var transY: Float = 0.0f
    /**
     * Video translation saved at second-finger down, pointer up and final up; each move adds
     * transX/scale to it, so successive gestures continue from where the last one left the
     * picture.
     */
    var tempDeltaX : Float= 0.0f
    var tempDeltaY : Float= 0.0f
    //DRAGUEUR
    val limiteDnD: Int = AppUtils.dpToPx(context, 30)
    /**
     * Set on ACTION_DROP and read on ACTION_DRAG_ENDED to tell a completed drop from a cancelled
     * drag for analytics.
     */
    private var dropped = false
    //PTZ
    var threadPTZ: PtzThread? = PtzThread("screen" + "_trhead", context)
    /**
     * One params instance reused for every video view built by connect, making the video fill the
     * tile.
     */
    private val videoLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private lateinit var panel: ConstraintLayout
    /**
     * Add button, shown only in ATTENTE; its image also reflects recording through setRecording,
     * and a click broadcasts ACTION_PLUS_LECTURE with realIndex and isRelecture.
     */
    var img_plus: AppCompatImageView
    /**
     * Eight direction arrows for PTZ feedback: handlePtz shows at most the one matching
     * threadPTZ.direction and picks its drawable size from the speed.
     */
    private lateinit var flecheN: AppCompatImageView
    private lateinit var flecheNE: AppCompatImageView
    private lateinit var flecheE: AppCompatImageView
    private lateinit var flecheSE: AppCompatImageView
    private lateinit var flecheS: AppCompatImageView
    private lateinit var flecheSO: AppCompatImageView
    private lateinit var flecheO: AppCompatImageView
    private lateinit var flecheNO: AppCompatImageView
    /**
     * zoomPlus and zoomMoins show the two-finger PTZ zoom direction once its speed reaches 1.
     */
    private lateinit var zoomPlus: AppCompatImageView
    private lateinit var zoomMoins: AppCompatImageView
    /**
     * Spinner shown in CHARGEMENT and ARRET_EN_COURS.
     */
    private lateinit var loadingIcon: ProgressBar
    /**
     * Shown only in ECHEC; clicking it calls stop2, which reconnects and starts playback again.
     */
    private lateinit var nonConnecteIcon: AppCompatImageView
    /**
     * Shows "Etat / Mode"; visible only while the PREF_DEV_DEBUG preference is true.
     */
    private lateinit var debugText: TextView

    //HANDLER
    internal val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Installed as the tile's touch listener in init. Each event goes through the GestureDetector
     * first, then to one of three raw handlers chosen by owner.mode and owner.etat. The anchor
     * x0/y0 is shared by all three handlers and the long-press handler, and each handler resets it
     * on its own down events.
     */
    class TouchGestureHandler(val owner: MyDallevoScreenView, context: Context ) : GestureDetector.SimpleOnGestureListener(), View.OnTouchListener{
        // The detector calls back into this same object, so onDoubleTap and onLongPress run inside
        // onTouch, before the mode-specific handler sees the same event.
        private val gestureDetector = GestureDetector(context, this)
        // Anchor point: raw screen coordinates in drag and long press, view coordinates in zoom
        // and PTZ.
        private var x0 = 0f
        private var y0 = 0f
        private var dragStarted = false
        // Armed by onDoubleTap when its state checks pass and required by onDoubleTapEvent's up
        // branches; onLongPress clears it so a long press is not also taken as a double tap.
        private var doubleTapPending = false
        // Touch point at drag down as a fraction of tile size, exposed read-only through pivotX
        // and pivotY.
        private var _pivotX = 0f
        private var _pivotY = 0f
        // ptzStartDistance is the finger spread when the second finger lands; the zoom path reuses
        // it for its pinch ratio, and the PTZ path resets it to 0 on each down and pointer up.
        private var ptzDistance = 0f
        private var ptzStartDistance = 0f
        private var ptzAngle = 0f
        // Set when the snap-back to (0,0) starts so later moves at scale 1 do not start it again;
        // a move at scale above 1 cancels the running animation.
        var isAnimating = false

        val pivotX : Float get() {return _pivotX}
        val pivotY : Float get() {return _pivotY}
        // maxDistance is the travel beyond the minDistance dead zone that maps to full pan speed
        // 10.
        private val maxDistance = AppUtils.dpToPx(context, 150)
        private val minDistance = AppUtils.dpToPx(context, 5)

        // Always returns true, so the tile keeps receiving the whole gesture stream whatever the
        // mode or state.
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            // event!! throws on a null event, so the later null-safe checks on event never see
            // null in practice.
            gestureDetector.onTouchEvent(event!!)
            when (event?.actionMasked) {
                // Down and up are broadcast as ACTION_SCREEN_VIEW_TOUCH with the tile index in
                // every mode, before any mode routing.
                MotionEvent.ACTION_DOWN -> {
                    val extras = Bundle()
                    extras.putInt("action", MotionEvent.ACTION_DOWN)
                    extras.putInt("id", owner.realIndex)
                    AppUtils.sendBroadcast(owner.context, "ACTION_SCREEN_VIEW_TOUCH", null, extras)
                }
                MotionEvent.ACTION_UP -> {
                    val extras = Bundle()
                    extras.putInt("action", MotionEvent.ACTION_UP)
                    extras.putInt("id", owner.realIndex)
                    AppUtils.sendBroadcast(owner.context, "ACTION_SCREEN_VIEW_TOUCH", null, extras)
                }
            }

            // Exactly one handler gets each event. Zoom and PTZ need LECTURE. Drag accepts LECTURE
            // or any later state by enum order, but never in replay. This relies on the
            // declaration order of PlaybackState.
            if(event?.pointerCount in 1..2 && owner.mode == PtzMode.ZOOM && owner.etat == PlaybackState.LECTURE ){
                handleZoom(event!!)
            }
            else if(event!=null && event.pointerCount==1 && owner.mode == PtzMode.NORMAL && owner.etat>=PlaybackState.LECTURE && !owner.isRelecture){
                // The drag path moves the whole tile with raw coordinates, while zoom moves only
                // the video view inside it.
                handleDrag(event)
            }
            else if(event?.pointerCount in 1..2 && owner.mode == PtzMode.PTZ && owner.etat == PlaybackState.LECTURE ){
                handlePtz(event!!)
            }

            if(event!=null && event.action == MotionEvent.ACTION_CANCEL) AppUtils.logInfo("ACTION_CANCEL j'ai perdu  la main")
            return true
        }

        // Pinch-zoom and pan on videoView only. Scale is temp_scale times the spread ratio,
        // translation is tempDelta plus finger offset divided by scale, and the pivot is moved
        // opposite the translation so scaling centres on what is shown.
        private fun handleZoom(event: MotionEvent){
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    x0 = event.getX(0)
                    y0 = event.getY(0)
                    AppUtils.logInfoTagged("ZOOM", "ACTION_DOWN x=$x0  y=$y0")
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    AppUtils.logInfoTagged("ZOOM", "ACTION_POINTER_DOWN  index=${event.actionIndex} ")
                    // Spread when the second finger lands; every later ratio is measured against
                    // it. Example: 100px apart here and 150px later with temp_scale 1 gives scale
                    // 1.5.
                    ptzStartDistance = sqrt( (event.getX(1) - event.getX(0)).toDouble().pow(2.0) + (event.getY(1) - event.getY(0)).toDouble().pow(2.0)).toFloat()
                    owner.temp_scale = owner.scale
                    owner.tempDeltaX =  owner.videoView!!.translationX
                    owner.tempDeltaY =  owner.videoView!!.translationY
                    // The midpoint of the two fingers becomes the pan anchor, so a two-finger move
                    // pans by how far the midpoint travels.
                    x0 = (event.getX(1) + event.getX(0))/2
                    y0 = (event.getY(1) + event.getY(0))/2
                    AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_PINCH_ZOOM)
                }
                MotionEvent.ACTION_MOVE -> {
                    if(owner.videoView!=null && owner.videoView!!.isAttachedToWindow ){
                        if(event.pointerCount==2){
                            val distanceNow = sqrt( (event.getX(1) - event.getX(0)).toDouble().pow(2.0) + (event.getY(1) - event.getY(0)).toDouble().pow(2.0)).toFloat()
                            // A zero start spread gives ratio 0, which the clamp below turns into
                            // scale 1.
                            val ratio = if (ptzStartDistance != 0f) {distanceNow / ptzStartDistance} else {0f}
                            owner.scale = owner.temp_scale * ratio
                            // Scale never drops below 1, so pinching in past the start only
                            // returns the picture to its normal size.
                            if(owner.scale <1) owner.scale=1f
                            owner.videoView?.scaleX = owner.scale
                            owner.videoView?.scaleY = owner.scale
                        }

                        // One finger pans from the anchor set at down or handed over at pointer
                        // up; two fingers pan by the midpoint.
                        if(event.pointerCount==1){
                            owner.transX = event.getX(0) - x0
                            owner.transY = event.getY(0) - y0
                        }
                        else{
                            owner.transX = ((event.getX(1) + event.getX(0))/2) - x0
                            owner.transY = ((event.getY(1) + event.getY(0))/2) - y0
                        }

                        // At scale 2 a 100px finger offset adds 50px to the translation saved at
                        // the gesture's start.
                        val transX2 = owner.tempDeltaX+owner.transX/owner.scale
                        val transY2 = owner.tempDeltaY+owner.transY/owner.scale

                        // At scale 1 no pan is kept: the view is animated back to (0,0) and the
                        // pivot is returned to the centre.
                        if (owner.scale == 1f) {
                            // Animate to the initial position only if not already animating
                            if (!isAnimating) {
                                if(owner.videoView?.translationX!= 0f && owner.videoView?.translationY!= 0f){
                                    isAnimating = true
                                    owner.videoView?.animate()
                                        ?.translationX(0f)
                                        ?.translationY(0f)
                                        ?.setListener(ZoomAnimatorListener(this))
                                        ?.start()
                                }
                            }
                            owner.videoView?.pivotX= owner.videoView!!.width/2f
                            owner.videoView?.pivotY= owner.videoView!!.height/2f
                        }
                        else{
                            // A snap-back still running when the user zooms in again is cancelled
                            // so it does not fight the new translation.
                            if (isAnimating) {
                                owner.videoView?.animate()?.cancel()
                            }
                            owner.videoView?.translationX = transX2
                            owner.videoView?.translationY = transY2
                            // The pivot moves opposite the translation: a view 800px wide with
                            // transX2 100 gets pivotX 300.
                            owner.videoView?.pivotX= owner.videoView!!.width/2f-transX2
                            owner.videoView?.pivotY= owner.videoView!!.height/2f-transY2
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    AppUtils.logInfoTagged("ZOOM", "ACTION_UP")
                    if(owner.videoView!=null && owner.videoView!!.isAttachedToWindow ){
                        // Saving the final translation lets the next gesture start from where this
                        // one left the picture.
                        owner.tempDeltaX =  owner.videoView!!.translationX
                        owner.tempDeltaY =  owner.videoView!!.translationY
                        AppUtils.logInfoTagged("ZOOM", "UP    videoView?.animate()= ${owner.videoView?.animate()}")
                        if(owner.scale == 1f) {
                            if (owner.videoView?.translationX != 0f && owner.videoView?.translationY != 0f) {
                                owner.videoView?.animate()?.apply {
                                    translationX(0f)
                                    translationY(0f)
                                    start()
                                }
                            }
                        }

                    }
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // When one of two fingers lifts, the remaining finger becomes the anchor and
                    // transX/transY reset, so the pan continues from the current translation
                    // without a jump; if index 0 lifts, the remaining finger is index 1, and the
                    // reverse.
                    owner.tempDeltaX =  owner.videoView!!.translationX
                    owner.tempDeltaY =  owner.videoView!!.translationY
                    if (event.actionIndex == 0) {
                        x0 =  event.getX(1)
                        y0 =  event.getY(1)
                    } else {
                        x0 =  event.getX(0)
                        y0 = event.getY(0)
                    }
                    owner.transX=0f
                    owner.transY=0f
                    AppUtils.logInfoTagged("ZOOM", "ACTION_POINTER_UP  index=${event.actionIndex}    x0=$x0  transX=${owner.transX}")
                }
            }
        }

        // Moves the whole tile in NORMAL mode, but only while the long-press popup shows. Small
        // moves nudge the tile; going past limiteDnD dismisses the popup and starts a system drag
        // of videoView, which the target tile's onDrag completes.
        private fun handleDrag(event: MotionEvent){
            when(event.action){
                MotionEvent.ACTION_OUTSIDE -> AppUtils.logInfo("ACTION_OUTSIDE")
                MotionEvent.ACTION_DOWN -> {
                    x0 = event.rawX
                    y0 = event.rawY
                    dragStarted = false
                    // Touch at x 200 in a tile 400px wide gives a pivot of 0.5.
                    _pivotX = event.getX(0)/ owner.width
                    _pivotY = event.getY(0) / owner.height
                    AppUtils.logInfoTagged("ACTION_DOWN", "Down pX=$_pivotX  pY=$_pivotY")
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - x0
                    val deltaY = event.rawY - y0
                    if (owner.videoView?.isAttachedToWindow == true) {
                        // Without a prior long press the popup is hidden and moves do nothing, so
                        // a plain swipe never starts a drag.
                        if (owner.popupInstance.isShowing) {
                            // dragStarted limits the drag start to once per gesture; ACTION_DOWN
                            // and ACTION_UP reset it.
                            if(hypot(deltaX,deltaY) > owner.limiteDnD && !dragStarted){
                                dragStarted = true
                                AppUtils.logInfoTagged("LONG_PRESS", "start drag")
                                AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_DRAG_START)
                                // The nudge offset and the parent's raised z from the long press
                                // are cleared before the drag shadow is built.
                                owner.translationX=0f
                                owner.translationY=0f
                                (owner.parent as? FrameLayout)?.translationZ=0f
                                owner.clearAnimation()

                                NotificationHelper.vibrate2(owner.context, 60)
                                owner.popupInstance.dismiss()
                                val tPaint: Paint = Paint()
                                tPaint.textSize = AppUtils.spToPx(owner.context, 14).toFloat()
                                tPaint.color = ContextCompat.getColor(owner.context, R.color.gray)
                                tPaint.textAlign=Paint.Align.CENTER

                                // captureFrame refreshes owner.capture on a separate thread and
                                // returns at once.
                                owner.captureFrame()
                                val bitmap: Bitmap? = BitmapFactory.decodeResource(owner.resources, eu.dallevo.android.g2018lib2.R.drawable.ic_replay_48dp)
                                val dragShadow = CaptureDragShadowBuilder(this, tPaint, bitmap, owner.videoView)
                                // onDrag ignores the clip text and finds the dragged view through
                                // localState, which is the videoView passed to the drag start
                                // below.
                                val data = ClipData.newPlainText("label", "text")

                                // startDragAndDrop exists from API 24 (N); older devices use
                                // startDrag with the same arguments.
                                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    owner.videoView?.startDragAndDrop(data, dragShadow, owner.videoView, 0)
                                } else {
                                    owner.videoView?.startDrag(data, dragShadow, owner.videoView, 0)
                                }
                                // The source video is hidden for the drag; ACTION_DRAG_ENDED makes
                                // it visible again on every tile.
                                owner.videoView?.visibility = INVISIBLE
                            }
                            else {
                                // Only an upper bound is applied: a delta of 50 with limiteDnD 30
                                // gives 30, while a negative delta is kept unchanged.
                                var transX2 = Math.min(deltaX, owner.limiteDnD.toFloat())
                                var transY2 = Math.min(deltaY, owner.limiteDnD.toFloat())
                                owner.translationX = transX2
                                owner.translationY = transY2
                            }
                        }
                    }
                }
                // On release the tile and its parent's z are animated back to rest.
                MotionEvent.ACTION_UP -> {
                    dragStarted = false
                    if (owner.videoView?.isAttachedToWindow == true) {
                        owner.clearAnimation()
                        owner.animate().translationX(0f).translationY(0f).start()
                        (owner.parent as? FrameLayout)?.animate()?.translationZ(0f)
                    }
                }
                // Cancel resets the offset and z immediately, with no animation.
                MotionEvent.ACTION_CANCEL -> {
                    AppUtils.logInfo("ACTION_CANCEL")
                    owner.translationX=0f
                    owner.translationY=0f
                    owner.clearAnimation()
                    (owner.parent as? FrameLayout)?.translationZ=0f
                }
            }
        }

        // Turns gestures into camera commands on threadPTZ rather than transforming the picture.
        // One finger gives a compass direction and a 0..10 speed from its offset to the down
        // point; two fingers give zoom in or out with a speed from the spread ratio. Arrows and
        // zoom icons mirror the command sent.
        private fun handlePtz(event: MotionEvent){
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    x0 = event.getX(0)
                    y0 = event.getY(0)
                    // A zero start spread marks that no pinch has begun yet.
                    ptzStartDistance = 0f
                    AppUtils.logInfoTagged("ptz", "ACTION_DOWN x=$x0  y=$y0")
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    AppUtils.logInfoTagged("ptz", "ACTION_POINTER_DOWN")
                    AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_PINCH_ZOOM)
                    // Raising the stopping flag halts the pan while the gesture turns into a
                    // two-finger zoom, and all direction arrows are hidden.
                    owner.threadPTZ?.isStopping()?.set(true)
                    ptzAngle = 0f
                    ptzDistance = 0f
                    ptzStartDistance = sqrt( (event.getX(1) - event.getX(0)).toDouble().pow(2.0) + (event.getY(1) - event.getY(0)).toDouble().pow(2.0)).toFloat()
                    owner.flecheN.visibility = GONE
                    owner.flecheNE.visibility = GONE
                    owner.flecheE.visibility = GONE
                    owner.flecheSE.visibility = GONE
                    owner.flecheS.visibility = GONE
                    owner.flecheSO.visibility = GONE
                    owner.flecheO.visibility = GONE
                    owner.flecheNO.visibility = GONE
                }
                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1) {
                        // Angle of the finger seen from the down point, clockwise from straight up
                        // (see angleBetween).
                        ptzAngle = angleBetween(Point(event.getX(0).toInt(), event.getY(0).toInt()), Point(x0.toInt(), y0.toInt()))
                        ptzDistance = sqrt((x0 - event.getX(0)).toDouble().pow(2.0) + (y0 - event.getY(0)).toDouble().pow(2.0)).toFloat()
                        // speed from 0 to 10, growing with the distance beyond the dead zone
                        var threshold = if (ptzDistance < minDistance) 0f else (ptzDistance - minDistance) / maxDistance
                        // Example at density 1: a distance of 80px gives (80-5)/150 = 0.5, so
                        // speed 5; any distance of 155px or more reaches 10.
                        var vitesse = (threshold * 10).toInt()
                        if(vitesse > 10) vitesse = 10

                        // The direction comes from the angle's compass sector, and the stopping
                        // flag is lowered only when that gives a direction.
                        owner.threadPTZ?.setDirection(CompassDirection.fromDegrees(ptzAngle.toInt()))
                        owner.threadPTZ?.speed?.set(vitesse)

                        if(owner.threadPTZ?.direction!=null) owner.threadPTZ?.isStopping()?.set(false)

                        // Inside the dead zone the speed is 0: all icons are hidden, but direction
                        // and speed 0 still go to the thread.
                        if(vitesse == 0) {
                            owner.flecheN.visibility = GONE
                            owner.flecheNE.visibility = GONE
                            owner.flecheE.visibility = GONE
                            owner.flecheSE.visibility = GONE
                            owner.flecheS.visibility = GONE
                            owner.flecheSO.visibility = GONE
                            owner.flecheO.visibility = GONE
                            owner.flecheNO.visibility = GONE
                            owner.zoomMoins.visibility = GONE
                            owner.zoomPlus.visibility = GONE
                        }
                        else {
                            // Only the arrow for the current direction shows, so at most one of
                            // the eight is visible.
                            owner.flecheN.visibility = if (owner.threadPTZ?.direction == CompassDirection.N) VISIBLE else GONE
                            owner.flecheNE.visibility = if (owner.threadPTZ?.direction == CompassDirection.NE) VISIBLE else GONE
                            owner.flecheE.visibility = if (owner.threadPTZ?.direction == CompassDirection.E) VISIBLE else GONE
                            owner.flecheSE.visibility = if (owner.threadPTZ?.direction == CompassDirection.SE) VISIBLE else GONE
                            owner.flecheS.visibility = if (owner.threadPTZ?.direction == CompassDirection.S) VISIBLE else GONE
                            owner.flecheSO.visibility = if (owner.threadPTZ?.direction == CompassDirection.SO) VISIBLE else GONE
                            owner.flecheO.visibility = if (owner.threadPTZ?.direction == CompassDirection.O) VISIBLE else GONE
                            owner.flecheNO.visibility = if (owner.threadPTZ?.direction == CompassDirection.NO) VISIBLE else GONE
                            // All eight arrows get the drawable for this speed, hidden ones too,
                            // so a later direction change shows the right size at once.
                            setArrowImage(owner.flecheN, vitesse)
                            setArrowImage(owner.flecheNE, vitesse)
                            setArrowImage(owner.flecheE, vitesse)
                            setArrowImage(owner.flecheSE, vitesse)
                            setArrowImage(owner.flecheS, vitesse)
                            setArrowImage(owner.flecheSO, vitesse)
                            setArrowImage(owner.flecheO, vitesse)
                            setArrowImage(owner.flecheNO, vitesse)
                            owner.zoomMoins.visibility = GONE
                            owner.zoomPlus.visibility = GONE
                        }
                    }
                    else if (event.pointerCount == 2) {
                        // Spread now against the spread at second-finger down: ratio 1.35 gives
                        // zoom in at speed 3, ratio 0.8 gives zoom out at speed 2.
                        val distanceNow = sqrt((event.getX(1) - event.getX(0)).toDouble().pow(2.0) + (event.getY(1) - event.getY(0)).toDouble().pow(2.0)).toFloat()
                        val ratio = distanceNow / ptzStartDistance
                        var vitesse = 0
                        if(ratio>=1){
                            owner.threadPTZ?.setDirection(CompassDirection.Zplus)
                            vitesse = ((ratio - 1) * 10).toInt()
                            owner.threadPTZ?.speed?.set(vitesse)
                            owner.zoomMoins.visibility = GONE
                            // The icon appears only from speed 1, that is a 10% change in spread.
                            owner.zoomPlus.visibility = if(vitesse >= 1) VISIBLE else GONE
                        }
                        else{
                            owner.threadPTZ?.setDirection(CompassDirection.Zmoins)
                            vitesse = ((1 - ratio) * 10).toInt()
                            owner.threadPTZ?.speed?.set(vitesse)
                            owner.zoomMoins.visibility = if(vitesse >= 1) VISIBLE else GONE
                            owner.zoomPlus.visibility = GONE
                        }

                        AppUtils.logInfoTagged("ptz", "event.pointerCount  2  ratio=$ratio    vitesse = $vitesse")
                        owner.threadPTZ?.isStopping()?.set(false)
                    }
                }
                // Lifting the last finger or a cancel always raises the stopping flag and hides
                // every PTZ icon.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    AppUtils.logInfoTagged("ptz", "ACTION_UP")
                    owner.threadPTZ?.isStopping()?.set(true)
                    ptzAngle = 0f
                    ptzDistance = 0f
                    owner.flecheN.visibility = GONE
                    owner.flecheNE.visibility = GONE
                    owner.flecheE.visibility = GONE
                    owner.flecheSE.visibility = GONE
                    owner.flecheS.visibility = GONE
                    owner.flecheSO.visibility = GONE
                    owner.flecheO.visibility = GONE
                    owner.flecheNO.visibility = GONE
                    owner.zoomMoins.visibility = GONE
                    owner.zoomPlus.visibility = GONE
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    AppUtils.logInfoTagged("ptz", "ACTION_POINTER_UP  index=${event.actionIndex}    x0=$x0  transX=${owner.transX}")
                    // The finger still down becomes the new anchor, and the start spread is reset
                    // so a later pinch measures from scratch.
                    val restant = if (event.actionIndex == 0) 1 else 0
                    x0 = event.getX(restant)
                    y0 = event.getY(restant)
                    ptzStartDistance = 0f
                    owner.zoomMoins.visibility = GONE
                    owner.zoomPlus.visibility = GONE
                    AppUtils.logInfoTagged("ptz", "ACTION_DOWN x=$x0  y=$y0")
                }
            }
        }

        // Speeds 1–3 get the smallest triangle, 4–6 the medium one, and every other value, 0 and
        // 7–10 included, the full-size triangle.
        private fun setArrowImage(view: AppCompatImageView, vitesse: Int) {
            view.setImageResource(
                if (vitesse in 1..3) R.drawable.ic_triangle_simple_xs
                else if (vitesse in 4..6) R.drawable.ic_triangle_simple_s
                else R.drawable.ic_triangle_simple
            )
        }

        // Only arms doubleTapPending; the action runs in onDoubleTapEvent on the second tap's up.
        // Live tiles accept it in CHARGEMENT, LECTURE or ECHEC, replay tiles only in LECTURE.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            AppUtils.logInfo("onDoubleTap   isRelecture ${owner.isRelecture}")
            if( (owner.etat == PlaybackState.CHARGEMENT || owner.etat == PlaybackState.LECTURE || owner.etat == PlaybackState.ECHEC) && !owner.isRelecture) {
                doubleTapPending = true
                return true
            }
            else if(owner.etat == PlaybackState.LECTURE && owner.isRelecture) {
                doubleTapPending = true
                return true
            }
            else return false
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            // Live tile: asks PeripheralController to toggle this tile's control mode.
            if(e!=null && e.action == MotionEvent.ACTION_UP && ( (owner.etat == PlaybackState.CHARGEMENT || owner.etat == PlaybackState.LECTURE || owner.etat == PlaybackState.ECHEC) && !owner.isRelecture && doubleTapPending)){
                AppUtils.logInfo("onDoubleTapEvent  ACTION_UP ")
                PeripheralController.toggleControlMode(owner.context, owner.realIndex, true)
                // In debug, the anchor is moved to the tap point.
                if(PtzGlobalState.isDebug) {
                    x0 = e.rawX
                    y0 = e.rawY
                }
                AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_DOUBLE_TAP)
                return true
            }
            else if(e!=null && e.action == MotionEvent.ACTION_UP &&  owner.etat == PlaybackState.LECTURE && owner.isRelecture && doubleTapPending){
                // Replay tile: the right half seeks forward and the left half back; on a tile
                // 800px wide a tap at x 500 sends +value.
                val isADroite = e.x >= owner.width / 2

                AppUtils.logInfo("onDoubleTapEvent isRelecture ACTION_UP ")
                AppUtils.logInfo("isADroite $isADroite ")

                // Seek step in seconds from the PREF_DEV_RELECTURE_AVANCE_RAPIDE preference, 30
                // when unset.
                val value = PreferenceManager.getDefaultSharedPreferences(owner.context).getInt("PREF_DEV_RELECTURE_AVANCE_RAPIDE",30)
                val extras2 = Bundle()
                if(isADroite) extras2.putInt("value", value)
                else extras2.putInt("value", -value)
                AppUtils.sendBroadcast(owner.context, "ACTION_RELECTURE_AVANCE_RECULE_EN_SECONDE", null, extras2)
                return true
            }
            else if(e!=null && e.action == MotionEvent.ACTION_DOWN){
                AppUtils.logInfo("onDoubleTapEvent  ACTION_DOWN ")
                return true
            }
            else return false
        }

        // Three cases by mode. NORMAL opens the tile menu and arms dragging, PTZ opens a channel
        // chooser for some source types, and ZOOM resets the zoom.
        override fun onLongPress(e: MotionEvent) {
            AppUtils.logInfo("onLongPress")
            doubleTapPending=false
            // NORMAL on a live tile from INITIALISE on: shows the menu at the touch point, raises
            // the parent by 5dp and broadcasts drag=true. handleDrag works only while this popup
            // shows.
            if (owner.mode == PtzMode.NORMAL && owner.etat >= PlaybackState.INITIALISE && !owner.isRelecture) {
                owner.captureFrame()
                x0 = e!!.rawX
                y0 = e.rawY
                owner.popupInstance.showAtLocation(owner, Gravity.NO_GRAVITY, x0.toInt(),y0.toInt())
                NotificationHelper.vibrate2(owner.context, 60)
                (owner.parent as? FrameLayout)?.animate()?.translationZ(AppUtils.dpToPx(owner.context, 5).toFloat())

                val extras = Bundle()
                extras.putBoolean("drag", true)
                AppUtils.sendBroadcast(owner.context, "ACTION_SCREEN_VIEW_DRAG", null, extras)
                AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_LONG_CLICK)
            }
            else if (owner.mode == PtzMode.PTZ && owner.etat == PlaybackState.LECTURE && !owner.isRelecture) {
                val deviceAtAddress = owner.peripherique
                when(deviceAtAddress) {
                    is IpCameraPlayer -> {
                        if(deviceAtAddress.cameraType==IpCameraPlayer.CameraType.FishEye){
                            if (deviceAtAddress.dewarpMode.channelCount >= 1) {
                                // The ref lets the listener, built before the popup exists, reach
                                // the popup once it is assigned.
                                val popupRef = Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>()
                                popupRef.element = PopupScreenViewOptionsPTZ_Fisheye(owner.context, deviceAtAddress.dewarpMode.channelCount, true, deviceAtAddress.ptzId, FisheyeOptionsListener(this, popupRef))
                                popupRef.element.showAtLocation(owner, Gravity.NO_GRAVITY, x0.toInt(),y0.toInt())
                                AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_POPUP_MULTI_PTZ)
                            }
                        }
                    }
                    is G2018VideoDevice -> {
                        // Offered only on the tile bound to channel 0.
                        if(owner.canal == 0){
                            val popupRef = Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>()
                            popupRef.element = PopupScreenViewOptionsPTZ_Fisheye(owner.context, deviceAtAddress.channelCount, false, deviceAtAddress.ptzChannel, PtzOptionsListener(this, popupRef))
                            popupRef.element.showAtLocation(owner, Gravity.NO_GRAVITY, x0.toInt(),y0.toInt())
                            AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_POPUP_MULTI_PTZ)
                        }

                    }
                    is ChannelOffsetBase -> {
                        if(owner.canal ==0){
                            // Here the popup's option count is portNumber + channelCount, and each
                            // option selects a spot channel by index.
                            val popupRef = Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>()
                            popupRef.element = PopupScreenViewOptionsPTZ_Fisheye(owner.context, deviceAtAddress.portNumber + deviceAtAddress.channelCount, false, deviceAtAddress.offset, SecondaryOptionsListener(this, popupRef))
                            popupRef.element.showAtLocation(owner, Gravity.NO_GRAVITY, x0.toInt(),y0.toInt())
                            AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_POPUP_MULTI_PTZ)
                        }
                    }
                }
            }
            else if (owner.mode == PtzMode.ZOOM && owner.etat == PlaybackState.LECTURE) {
                owner.scale = 1.0f
                owner.transX = 0.0f
                owner.transY = 0.0f
                owner.tempDeltaY = 0.0f
                owner.tempDeltaX = 0.0f
                owner.videoView?.animate()?.apply {
                    duration = 400
                    translationX(owner.transX)
                    translationY(owner.transY)
                    scaleX(owner.scale)
                    scaleY(owner.scale)
                    start()
                }
                AnalyticsEvents.logEvent(owner.context, AnalyticsEvents.SCREENVIEW_RESET_ZOOM)
            }
        }

        // Clockwise angle from straight up. atan2 takes (dx, dy), then 180 is added and the sum is
        // subtracted from 360. Target above origin (dx 0, dy -50): 180+180=360, result 0. Right
        // (dx 50, dy 0): 90+180=270, result 90. Left (dx -50): -90+180=90, result 270.
        fun angleBetween(target: Point, origin: Point): Float {
            // atan2 gives (-180, 180], so angle1 is in (0, 360] and the result in [0, 360).
            val angle1 = Math.toDegrees(Math.atan2((target.x -origin.x).toDouble(), (target.y - origin.y).toDouble())).toFloat() + 180f
            val angle2 = if (angle1 < 0) angle1 + 360 else angle1
            return 360-angle2
        }
    }

    /**
     * The runnable passed in runs on the executor given to executeOnExecutor; setVolumeState uses
     * the shared thread pool.
     */
    companion object {
        private class RunnableTask : AsyncTask<Runnable?, Unit, Unit>() {
            override fun doInBackground(vararg params: Runnable?) {
                runAll(*params)
            }

            /**
             * Only the first argument is run; any further runnables are ignored.
             */
            protected fun runAll(vararg params: Runnable?) {
                params[0]?.run()
            }
        }
    }


    /**
     * Receives every state applied by updateState, on the main thread.
     */
    interface OnEtatChangeListener { fun onStateChanged(state: PlaybackState) }

    /**
     * Inflates the tile layout into this view, looks up its children, wires the add and retry
     * buttons, installs the touch and drag listeners, and starts in ATTENTE. The !! on each lookup
     * makes a layout without one of these ids fail at construction.
     */
    init{
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(eu.dallevo.android.g2018lib2.R.layout.vz_screen_view_single, this, true)

        panel=findViewById<ConstraintLayout>(R.id.myvizeo_screenview_icone_panel)!!
        flecheN=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_N)!!
        flecheNE=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_NE)!!
        flecheE=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_E)!!
        flecheSE=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_SE)!!
        flecheS=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_S)!!
        flecheSO=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_SO)!!
        flecheO=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_O)!!
        flecheNO=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_NO)!!
        zoomPlus=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_zoom_plus)!!
        zoomMoins=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_fleche_zoom_moins)!!
        img_plus=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_ajouter)!!
        loadingIcon=findViewById<ProgressBar>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_loading)!!
        nonConnecteIcon=findViewById<AppCompatImageView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_icone_non_connecte)!!
        debugText=findViewById<TextView>(eu.dallevo.android.g2018lib2.R.id.myvizeo_screenview_text_debug)!!

        img_plus.setOnClickListener {
            val extras = Bundle()
            extras.putInt("realIndex", realIndex)
            extras.putBoolean("isRelecture", isRelecture)
            AppUtils.sendBroadcast(context, "ACTION_PLUS_LECTURE", null, extras)
            AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_PLUS)
        }
        nonConnecteIcon.setOnClickListener {
            // Retry: stop2 reconnects the source when needed and starts playback again.
            stop2()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_RELANCER)
        }
        setOnTouchListener(TouchGestureHandler(this, context))
        setOnDragListener(this)

        // Runs the UI part inline when the view is built on the main thread, showing the add
        // button at once.
        this.updateState(PlaybackState.ATTENTE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Closes the popup at once and stops the PTZ worker so neither outlives the tile's window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if(popupInstance.isShowing) {
            popupInstance.dismissImmediately()
        }
        threadPTZ?.stop()
    }

    /**
     * Only the add button's icon shows the recording flag.
     */
    override fun setRecording(recording: Boolean) {
        if (recording) img_plus.setImageResource(eu.dallevo.android.g2018lib2.R.drawable.ic_videocam_48dp)
        else img_plus.setImageResource(eu.dallevo.android.g2018lib2.R.drawable.ic_videocam_off_48dp)
    }

    /**
     * Binds the tile to a source, channel and stream and builds the video view, moving to
     * INITIALISE; playback itself starts with start2.
     */
    override fun connect(peripherique: MediaSource, canal: Int?, flux: StreamTier) {
        AppUtils.logInfoTagged("screen_${realIndex}", " initialiser canal=$canal   periph=${peripherique.config.name}" )

        // Anything playing is stopped synchronously first, even when the check below then finds
        // the binding unchanged.
        if(etat> PlaybackState.ATTENTE && hasLecture())setVolumeState(false, false)
        // Same source, channel and stream with a view already built: nothing else to do.
        if( this.peripherique == peripherique && videoView!=null && this.canal == canal && this.flux == flux) return
        this.canal = canal
        this.flux = flux
        // Thumbnail path: source dbId 12 and channel 3 give vignettes/12/3.jpg.
        cheminCapture = File(FileUtils.appFilesDir, "vignettes/${peripherique.config.dbId}/${this.canal}.jpg")
        capture?.recycle()
        capture = null
        this.peripherique = peripherique
        // The view is built with parentContext, the context of the view containing the tile when
        // there is one.
        this.videoView = this.peripherique!!.createView(parentContext, isRelecture, canal, flux)
        // Unknown source type: a toast is shown and the state stays as it was, though the binding
        // fields are already updated.
        if(videoView == null) Toast.makeText(parentContext, resources.getString(R.string.erreur_type_peripherique_inconnue), Toast.LENGTH_SHORT).show()
        else {
            this.videoView!!.layoutParams = videoLayoutParams
            this.updateState(PlaybackState.INITIALISE)
        }
    }

    /**
     * Returns to ATTENTE, which removes videoView on the UI thread, and clears the binding, audio
     * flags and capture. When called from setVolumeState on a pool thread, that UI part is posted
     * to the main thread.
     */
    fun deinitialize() {
        AppUtils.logInfoTagged("screen_${realIndex}", " desinitialiser ->  videoView $videoView  ")
        updateState(PlaybackState.ATTENTE)

        isSonActif = false
        isMicroActif = false

        capture?.recycle()
        capture = null
        cheminCapture = null

        canal = null
        flux = null
        peripherique = null

        model_video = null
    }

    /**
     * Refuses in ATTENTE and on a live tile already playing. A replay tile already playing is
     * first stopped synchronously so it can start again. Playback then goes through a ReadThread
     * given this tile.
     */
    override fun start2() {
        if(etat == PlaybackState.ATTENTE) {
            AppUtils.logErrorTagged("debug", " : $canal Etat.ATTENTE")
        }
        else if(etat == PlaybackState.LECTURE && !isRelecture ) {
            AppUtils.logErrorTagged("debug", " : $canal deja en lecture")
        }
        else {
            if(etat == PlaybackState.LECTURE && isRelecture ) {
                AppUtils.logErrorTagged("screen_${realIndex}", " arret relecture")
                setVolumeState(false, false)
            }
            AppUtils.logInfoTagged("screen_${realIndex}", " lecture canal = $canal  flux $flux")

            ReadThread(this).start()

        }
    }

    /**
     * Used as the retry action: rebuilds the view if missing, connects a disconnected source
     * through PeripheralController, then calls start2; a replay tile restarts only when
     * model_video is set.
     */
    override fun stop2() {
        if( peripherique==null ) return
        AppUtils.logInfo("$realIndex: Relancer ; lecture en cours ? ${id_lecture != null}")
        if( videoView == null &&  peripherique!=null) {
            connect(peripherique!!,canal,flux!!)
        }
        if( canal!=null &&  flux !=null) {
            if( peripherique!!.connectionState== MediaSource.ConnectionState.DECONNECTE) PeripheralController.connectPeripheral(context, peripherique, null)
            if(isRelecture){
                if(model_video !=null) this.start2()
            }
            else{
                this.start2()
            }
        }
    }

    /**
     * Clears what the tile shows, its video view and last capture, so that no frozen picture stays
     * once it is stopped (the developer mode's "fantome" option).
     */
    fun clearAll() {
        capture?.recycle()
        capture = null
        videoView?.let { AppUtils.removeFromParent(it) }
    }

    /**
     * Passes this tile's playback handle and the master-channel flag to the source's setAudio;
     * does nothing unless playing on a known channel.
     */
    fun restartLecture(isMasterChannel: Boolean) {
        if (etat == PlaybackState.LECTURE && canal != null){
            peripherique?.setAudio(context.applicationContext, canal!!, id_lecture, isMasterChannel)
        }
    }

    /**
     * Below CHARGEMENT the stream is only stored for the next start. An S3 G2018VideoDevice in live mode
     * switches stream in place. Any other case stops synchronously and restarts.
     */
    override fun setFlux2(flux: StreamTier) {
        AppUtils.logInfo("changer Type flux $flux")
        if(this.flux == flux) return
        if(etat >= PlaybackState.CHARGEMENT) {
            // Live S3 device: the stream changes in place with no stop or restart.
            if(peripherique is G2018VideoDevice && G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3 && !isRelecture) {
                this.flux = flux
                (peripherique as G2018VideoDevice).changeStream(canal, flux)
            }
            else{
                // Any other playing case stops synchronously and starts again with the new stream.
                setVolumeState(false, false)
                this.flux = flux
                this.start2()
            }
        }
        else {
            // Below CHARGEMENT the stream is only stored and used at the next start2.
            this.flux = flux
        }
    }

    /**
     * True while a playback handle is held, whatever etat says.
     */
    fun hasLecture(): Boolean{
        return id_lecture!=null
    }

    /**
     * Stops on a pool thread; with isStopDemander the tile is also reset to ATTENTE afterwards.
     */
    fun stopWithThread(isStopDemander: Boolean) {
        this.setVolumeState(isStopDemander, true)
    }

    /**
     * Stops playback. The state moves to ARRET_EN_COURS at once; the close itself runs inline or
     * on the AsyncTask pool per avecThread, and isStopDemander adds deinitialize whether or not
     * anything was playing.
     */
    override fun setVolumeState(isStopDemander: Boolean, avecThread: Boolean) {
        AppUtils.logInfoTagged("screen_${realIndex}_debug", "screen_${realIndex}  stop")

        // Tiles below CHARGEMENT keep their state, so an idle tile does not show the spinner.
        if(etat >= PlaybackState.CHARGEMENT) updateState(PlaybackState.ARRET_EN_COURS)

        val runnable = object : Runnable {
            override fun run() {
                // Exceptions are logged and swallowed, so a failing close leaves the state as far
                // as the stop got.
                try {
                    if (id_lecture != null) {
                        if (isRelecture) {
                            this@MyDallevoScreenView.stopRelecture()
                        } else {
                            this@MyDallevoScreenView.stopLecture()
                        }
                        if(isStopDemander){
                            this@MyDallevoScreenView.deinitialize()
                        }
                    }
                    else{
                        AppUtils.logInfoTagged("screen_${realIndex}", "  isStopDemander aquité ")
                        if(isStopDemander){
                            this@MyDallevoScreenView.deinitialize()
                        }
                    }

                } catch (e: Exception) {
                    AppUtils.logExceptionTagged("screen_${realIndex}", " MyDallevoSurfaceView error stop()", e)
                }
            }
        }
        // With a thread the caller returns at once while the close is still running.
        if (avecThread) {
            AppUtils.logInfoTagged("screen_${realIndex}", " stop avec thread")
            RunnableTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, runnable)
        }
        else{
            AppUtils.logInfoTagged("screen_${realIndex}", "  stop sans thread ")
            runnable.run()
        }
    }

    /**
     * Live stop: the channel is closed on the source only when it is connected; either way the
     * handle is cleared and the state becomes INITIALISE, which detaches the video but keeps it
     * for a restart.
     */
    private fun stopLecture() {
        AppUtils.logInfoTagged("screen_${realIndex}", "  stop_lecture() " )
        if(peripherique?.connectionState == MediaSource.ConnectionState.CONNECTE) {
            AppUtils.logInfoTagged("screen_${realIndex}", "  stop_lecture() 0")
            if (id_lecture != null) {
                AppUtils.logInfoTagged("screen_${realIndex}", "  stop_lecture() 1")
                peripherique!!.closeChannel(parentContext, id_lecture)
                id_lecture = null
                AppUtils.logInfoTagged("screen_${realIndex}", " : stop reussie?" + (id_lecture==null))
            }
            updateState(PlaybackState.INITIALISE)
        }
        else{
            AppUtils.logInfoTagged("screen_${realIndex}", "  stop_lecture() 2")
            if (id_lecture != null) {
                AppUtils.logInfoTagged("screen_${realIndex}", "  stop_lecture() 3")
                id_lecture = null
            }
            updateState(PlaybackState.INITIALISE)
        }

    }

    /**
     * Replay stop: when connected, the handle is passed to peripherique.openChannel before being
     * cleared; when not, it is only logged and cleared. Ends in INITIALISE like the live stop.
     */
    private fun stopRelecture() {
        if(peripherique?.connectionState== MediaSource.ConnectionState.CONNECTE ) {
            if (id_lecture != null) {
                peripherique!!.openChannel(parentContext, id_lecture)
                id_lecture = null
            }
        }
        else{
            if (id_lecture != null) {
                AppUtils.logErrorTagged("screen_${realIndex}", " stop demandé, mais periph : $peripherique")
                id_lecture = null
            }
        }
        AppUtils.logInfoTagged("screen_${realIndex}", "  stop_relecture()")
        updateState(PlaybackState.INITIALISE)
    }

    /**
     * Sets the state at once on the calling thread, but the UI changes run on the main thread:
     * inline when already there, otherwise posted. So etat can read the new state before icons
     * change, and a posted ATTENTE clears videoView later.
     */
    internal fun updateState(state: PlaybackState ){
        privateEtat=state
        // The debug text is built now, with the mode as it is at call time.
        val text = "Etat = $state \nMode = $mode"
        val runnable = object : Runnable {
            override fun run() {
                AppUtils.logInfoTagged("screen_${realIndex}", " UIthread -> changerEtat ${state.toString()}")
                when (state) {
                    PlaybackState.ATTENTE -> {
                        loadingIcon.visibility = GONE
                        nonConnecteIcon.visibility = GONE
                        img_plus.visibility = VISIBLE
                        setBackgroundResource(R.drawable.colorScreenLecture_state_1)
                        videoView?.let { AppUtils.removeFromParent(it) }
                        videoView = null
                    }
                    PlaybackState.INITIALISE -> {
                        loadingIcon.visibility = GONE
                        nonConnecteIcon.visibility = GONE
                        img_plus.visibility = GONE
                        setBackgroundResource(R.drawable.colorScreenLecture_state_2)
                        videoView?.let { AppUtils.removeFromParent(it) }
                    }
                    PlaybackState.CHARGEMENT -> {
                        loadingIcon.visibility = VISIBLE
                        nonConnecteIcon.visibility = GONE
                        img_plus.visibility = GONE
                        setBackgroundResource(R.drawable.colorScreenLecture_state_2)
                        videoView?.let {
                            // Added at index 0 so the icons and debug text stay above the video;
                            // the parent check avoids adding it twice.
                            if(it.parent == null) {
                                addView(it, 0)
                            }
                        }
                    }
                    PlaybackState.LECTURE -> {
                        loadingIcon.visibility = GONE
                        nonConnecteIcon.visibility = GONE
                        img_plus.visibility = GONE
                        setBackgroundResource(R.drawable.colorScreenLecture_state_2)
                        videoView?.let {
                            if(it.parent == null) {
                                addView(it, 0)
                            }
                        }
                    }
                    // Stopping keeps the background and the video in place and only shows the
                    // spinner.
                    PlaybackState.ARRET_EN_COURS -> {
                        loadingIcon.visibility = VISIBLE
                        nonConnecteIcon.visibility = GONE
                        img_plus.visibility = GONE
                    }
                    // Failure detaches the video and shows the retry icon.
                    PlaybackState.ECHEC -> {
                        loadingIcon.visibility = GONE
                        nonConnecteIcon.visibility = VISIBLE
                        img_plus.visibility = GONE
                        setBackgroundResource(R.drawable.colorScreenLecture_state_2)
                        videoView?.let { AppUtils.removeFromParent(it) }
                    }
                    else -> {}
                }
                debugText.text=text

                // The debug preference is read again on every state change, so toggling it takes
                // effect at the next change.
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                setFullscreen(sharedPreferences.getBoolean("PREF_DEV_DEBUG", false))

                // The listener is called last, after the UI matches the new state.
                onEtatChangeListener?.onStateChanged(state)


            }
        }
        if(Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()//if on UIThread run immediately
        }
        else {
            uiHandler.post(runnable)
        }

    }

    /**
     * Only toggles the debug text; the tile's size is not changed here.
     */
    override fun setFullscreen(fullscreen: Boolean) {
        if(fullscreen) {
            debugText.visibility = VISIBLE
        }
        else debugText.visibility = GONE
    }

    /**
     * Ignored unless playing, and then the flag is left unchanged.
     */
    fun applySon(son: Boolean) {
        if (etat == PlaybackState.LECTURE){
            isSonActif = son
            peripherique?.setMuted(context, id_lecture, isSonActif)
        }
    }

    /**
     * Same rule as applySon: outside LECTURE the microphone flag is not changed.
     */
    fun applyMicro(microActif: Boolean) {
        if (etat == PlaybackState.LECTURE) {
            isMicroActif = microActif
            peripherique?.setAudioEnabled(context, id_lecture, isMicroActif)
        }
    }

    /**
     * Context of the view containing the tile when attached, otherwise the tile's own context.
     */
    val parentContext: Context
        get() = if (parent != null) (parent as View).context else context

    /**
     * Leaves PTZ or zoom (stopping threadPTZ), mutes and turns the microphone off; the audio calls
     * only act while playing.
     */
    override fun close() {
        applyMode(PtzMode.NORMAL)
        applySon(false)
        applyMicro(false)
    }

    /**
     * Sets the mode, resets all zoom state and animates the picture back to scale 1 over 400 ms,
     * then sets clipping and threadPTZ for the new mode.
     */
    fun applyMode(mode: PtzMode) {
        this.mode = mode
        scale = 1.0f
        transX = 0.0f
        transY = 0.0f
        tempDeltaX = 0.0f
        tempDeltaY = 0.0f
        videoView?.animate()?.apply {
            duration=400
            translationX(transX)
            translationY(transY)
            scaleX(scale)
            scaleY(scale)
            start()
        }
        
        val text = "Etat = ${etat} \nMode = $mode"
        debugText.text=text

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        setFullscreen(sharedPreferences.getBoolean("PREF_DEV_DEBUG", false))

        if (mode == PtzMode.PTZ) {
            clipToPadding = true
            clipChildren = true
            (parent as? ViewGroup)?.clipChildren=true
            (parent as? ViewGroup)?.clipToPadding=true
            // The worker starts only from INITIALISE on, and then peripherique and canal must be
            // non-null or the !! throws.
            if(etat.ordinal>=PlaybackState.INITIALISE.ordinal) threadPTZ?.start(peripherique!!, canal!!)
        } else if (mode == PtzMode.ZOOM) {
            // Zoom turns clipping off on the tile and its parent so an enlarged video can draw
            // beyond the tile.
            clipToPadding = false
            clipChildren = false
            (parent as? ViewGroup)?.clipChildren=false
            (parent as? ViewGroup)?.clipToPadding=false
        } else {
            clipToPadding = true
            clipChildren = true
            (parent as? ViewGroup)?.clipChildren=true
            (parent as? ViewGroup)?.clipToPadding=true
            // NORMAL restores clipping and stops the PTZ worker.
            threadPTZ?.stop()
        }

    }

    /**
     * Grabs the current frame on a new thread, so capture is updated some time after this returns.
     */
    private fun captureFrame(){
        Thread(Runnable {
            if (capture != null && !capture!!.isRecycled) {
                capture!!.recycle()
            }
            capture = null
            // Sources are tried in order: a plain TextureView, a media player using a TextureView,
            // a SurfaceView through PeripheralFactory, and the saved thumbnail last.
            if (videoView is TextureView) {
                capture = (videoView as TextureView).bitmap
                AppUtils.logInfo("c'est un TextureView")
            } else if (PeripheralFactory.isMediaPlayer(videoView) && PeripheralFactory.usesTextureView()) {
                capture = PeripheralFactory.getTextureView(videoView)?.getBitmap()
                AppUtils.logInfo("c'est un MediaPlayer TextureView")
            } else if (PeripheralFactory.isSurfaceView(videoView)) {
                capture = PeripheralFactory.getBitmap(videoView)
                AppUtils.logInfo("c'est un SurfaceViewG2018 TextureView")
            }
            else {
                // The thumbnail is decoded scaled to 100dp; a missing path or file leaves whatever
                // decodeFileScaled returns.
                capture = AppUtils.decodeFileScaled(cheminCapture?.path, AppUtils.dpToPx(context, 100), null)
            }
        }).start()

    }

    fun refresh() {}

    /**
     * Called on every tile during a drag. localState is the dragged videoView, whose parent is the
     * source tile (ancienPapa), and v is the tile under the event (nouveauPapa). Returns false
     * when there is no dragged view or it has no parent.
     */
    override fun onDrag(v: View?, e: DragEvent?): Boolean {
        val videoViewDrag = e?.localState as View?
        if (videoViewDrag == null || videoViewDrag.parent == null) return false
        // The dragged view's parent must be a tile; this cast throws otherwise.
        val ancienPapa = videoViewDrag.parent as MyDallevoScreenView
        val nouveauPapa = v as MyDallevoScreenView
        when (e?.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                AppUtils.logInfo("VIEW ACTION_DRAG_STARTED ")
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                // Highlights the hovered tile with the dark primary colour at alpha 191 of 255,
                // about 75%.
                val aux: Drawable = ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                aux.alpha = 191
                foreground = aux
                AppUtils.logInfo("VIEW ACTION_DRAG_ENTERED screen n°" + nouveauPapa.realIndex + "   ancienPapa.realIndex =" + ancienPapa.realIndex)
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                AppUtils.logInfo("VIEW ACTION_DRAG_EXITED screen n°" + nouveauPapa.realIndex)
                foreground = null
            }
            // Drop swaps the two tiles: video views, bindings, capture and playback handle change
            // places, states are crossed, and favorites are rewritten for both slots.
            DragEvent.ACTION_DROP -> {
                dropped = true
                foreground = null
                AppUtils.logInfo("VIEW ACTION_DROP ")
                AppUtils.logInfo("videoViewDrag = " + videoViewDrag.javaClass)
                AppUtils.logInfo("nouveauPapa index = " + nouveauPapa.realIndex)
                AppUtils.logInfo("ancienPapa index = " + ancienPapa.realIndex)
                // Both slots' favorites are deleted first so the saves below leave only the new
                // layout.
                ancienPapa.removeView(videoViewDrag)
                PeripheralController.deleteFavoritesOfScreen(context, 0, ancienPapa.realIndex)
                PeripheralController.deleteFavoritesOfScreen(context, 0, nouveauPapa.realIndex)
                // An idle target has no video to send back, so the source loses its view;
                // otherwise the target's child 0 moves to the source at index 0.
                if (nouveauPapa.etat == PlaybackState.ATTENTE) {
                    ancienPapa.videoView = null
                } else {
                    val videoViewDegagee = nouveauPapa.getChildAt(0)
                    AppUtils.logInfo("videoViewDegagee = " + videoViewDegagee?.javaClass)
                    nouveauPapa.removeView(videoViewDegagee)
                    ancienPapa.addView(videoViewDegagee, 0)
                    ancienPapa.videoView = videoViewDegagee
                }
                nouveauPapa.addView(videoViewDrag, 0)
                videoViewDrag.visibility = View.VISIBLE
                // Only source, channel, stream, thumbnail path, capture and playback handle are
                // swapped; mode, audio flags, isRelecture and model_video stay with each tile.
                val peripherique1 = ancienPapa.peripherique
                val canal1 = ancienPapa.canal
                val flux1 = ancienPapa.flux
                val capturePath1 = ancienPapa.cheminCapture
                val capture1 = ancienPapa.capture
                val lectureId1 = ancienPapa.id_lecture
                val state1 = ancienPapa.etat
                val state2 = nouveauPapa.etat
                ancienPapa.peripherique = nouveauPapa.peripherique
                ancienPapa.canal = nouveauPapa.canal
                ancienPapa.flux = nouveauPapa.flux
                ancienPapa.cheminCapture = nouveauPapa.cheminCapture
                ancienPapa.capture = nouveauPapa.capture
                ancienPapa.id_lecture = nouveauPapa.id_lecture
                nouveauPapa.peripherique = peripherique1
                nouveauPapa.canal = canal1
                nouveauPapa.flux = flux1
                nouveauPapa.cheminCapture = capturePath1
                nouveauPapa.capture = capture1
                nouveauPapa.id_lecture = lectureId1
                nouveauPapa.videoView = videoViewDrag
                // Each tile takes the other's state, so a playing video keeps playing in its new
                // slot.
                nouveauPapa.updateState(state1)
                ancienPapa.updateState(state2)
                // A tile from INITIALISE on is saved again as a favorite under its own index, with
                // its new source, channel and stream.
                if (nouveauPapa.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                    val id = nouveauPapa.peripherique!!.config.dbId
                    val index = nouveauPapa.realIndex
                    val c = nouveauPapa.canal
                    PeripheralController.saveFavorite(context, "", 0, id, index, c!!, nouveauPapa.flux, null)
                }
                if (ancienPapa.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                    val id = ancienPapa.peripherique!!.config.dbId
                    val index = ancienPapa.realIndex
                    val c = ancienPapa.canal
                    PeripheralController.saveFavorite(context, "", 0, id, index, c!!, ancienPapa.flux, null)
                }
                AppUtils.logInfo("----------------echange de donnee----------------")
                // drag=false tells listeners that the drag mode started by the long press is over.
                val extras = Bundle()
                extras.putBoolean("drag", false)
                AppUtils.sendBroadcast(context, "ACTION_SCREEN_VIEW_DRAG", null, extras)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_DRAG_DROP)
            }
            // Runs on every tile when the drag ends: the dragged view is made visible again, this
            // tile's offset and z are reset, and its capture is recycled.
            DragEvent.ACTION_DRAG_ENDED -> {
                AppUtils.logInfo("VIEW ACTION_DRAG_ENDED $dropped")
                // The dragged view is the videoView that handleDrag hid; it is shown again whether
                // or not it was dropped.
                val pasceJaiAttrapeLaMain = e!!.localState as View
                pasceJaiAttrapeLaMain.visibility = VISIBLE
                handler.post(ViewRefreshTask(pasceJaiAttrapeLaMain))
                translationX=0f
                translationY=0f
                (parent as? FrameLayout)?.translationZ=0f
                clearAnimation()
                if (!dropped) AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_DRAG_CANCEL)
                // The capture taken for the drag is freed on every tile once the drag ends.
                capture?.recycle()
                capture=null

                val extras = Bundle()
                extras.putBoolean("drag", false)
                AppUtils.sendBroadcast(context, "ACTION_SCREEN_VIEW_DRAG", null, extras)
                foreground = null
            }
        }
        return true
    }

    /**
     * Lazily builds the tile's long-press menu. The first option broadcasts a stop for all tiles,
     * the second stops this tile, and the third broadcasts ACTION_PLUS_LECTURE to replace its
     * content.
     */
    private val popupInstance: PopupScreenViewOptions
        get() {
            if (popup == null) {
                popup = PopupScreenViewOptions(context, object : PopupScreenViewOptions.ScreenViewOptionsListener {
                    override fun onOptionsHidden() { popup?.dismiss() }
                    override fun onFirstOption() {
                        AppUtils.logInfo("toutArreter")
                        AppUtils.sendBroadcast(context, "ACTION_STOP_TOTAL", null, null)
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_TOUT_ARETER)
                    }
                    // Stops this tile on a pool thread and resets it to ATTENTE, removes its
                    // favorite, and broadcasts a request to refresh the tiles' state.
                    override fun onSecondOption() {
                        AppUtils.logInfo("arreter")
                        stopWithThread(true)
                        PeripheralController.deleteFavoritesOfScreen(context,0,realIndex)
                        AppUtils.sendBroadcast(context, "ACTION_ACTUALISER_ETAT_SCREENVIEW", Handler(), null)
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_ARETER)
                    }
                    override fun onThirdOption() {
                        AppUtils.logInfo("remplacer")
                        val extras = Bundle()
                        extras.putInt("realIndex", realIndex)
                        extras.putBoolean("isRelecture", isRelecture)
                        AppUtils.sendBroadcast(context, "ACTION_PLUS_LECTURE", null, extras)
                        AnalyticsEvents.logEvent(context, AnalyticsEvents.SCREENVIEW_REMPLACER)
                    }
                })
            }
            return popup!!
        }



}
