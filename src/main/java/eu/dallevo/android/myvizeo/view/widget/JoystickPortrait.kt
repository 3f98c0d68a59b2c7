/*
 * A round pan-tilt-zoom joystick view: a touch on the outer ring sends its bearing as a direction
 * to an attached PtzThread, and a touch on the inner disk sends zoom plus for the upper half or
 * zoom minus for the lower half. onMeasure sets the geometry, onTouchEvent turns each touch into a
 * bearing with computeAngle and drives the thread, and onDraw repaints from the same state, using
 * drawButton for the ten icons. The fields angle, touching, insideTouch and arcSweep are written
 * by touch handling and the animator and read by drawing. No command reaches the camera until
 * attachScreen has stored a thread.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import eu.dallevo.android.myvizeo.R
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt
import unnamed.AnalyticsEvents
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.CompassDirection
import unnamed.PlaybackState
import unnamed.PtzThread

/**
 * Extends View directly; the two touch flags are reset on ACTION_UP or ACTION_CANCEL, while angle
 * keeps its last value.
 */
class JoystickPortrait : View {

    /**
     * Null until attachScreen succeeds or after detachPtzThread; all calls go through ?. so
     * touches without a thread still redraw but send nothing.
     */
    private var ptzThread: PtzThread? = null

    /**
     * Set from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; drawButton highlights icons only
     * while it is set.
     */
    private var touching: Boolean = false
    /**
     * Sizes come from the measure specs in onMeasure and stay zero until the first measure pass.
     */
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    /**
     * Bearing of the latest touch in degrees, clockwise from the top: 0 up, 90 right, 180 down,
     * 270 left.
     */
    private var angle: Float = 0f
    /**
     * Radius of the inner zoom disk, 3/11 of the width; a 330 px wide view gives 90.
     */
    private var joystickRadius: Float = 0f
    /**
     * Decided once on ACTION_DOWN and not recomputed on ACTION_MOVE, so a gesture that starts in
     * the inner disk keeps sending zoom commands even if the finger leaves it.
     */
    private var insideTouch: Boolean = false

    /**
     * halfCircle shifts the atan2 result from [-180, 180] to [0, 360] in computeAngle.
     */
    private val fullCircle: Int = 360
    private val halfCircle: Int = 180
    /**
     * Sweep in degrees of the outer highlight arc, driven by the animator between 1 and 60.
     */
    private var arcSweep = 1f

    /**
     * Icon centres as fractions of the view size. In a square 330 px view the top icon sits 36.3
     * px from the edge, 128.7 px from the centre, and a corner icon sits at (74.25, 74.25), about
     * 128.3 px from the centre, so the eight outer icons lie on one ring between the inner disk
     * (radius 90) and the outline (radius 165). Plus and minus at 36% and 64% of the height, 118.8
     * and 211.2, fall inside the disk, which spans 75 to 255.
     */
    private val borderRatio = 0.11f
    private val cornerRatio = 0.225f
    private val buttonRatio = 0.36f

    /**
     * normalPaint has no filter, so icons keep their own colours; activePaint and disabledPaint
     * tint them.
     */
    private val normalPaint: Paint
    private val activePaint: Paint
    private val outlinePaint: Paint
    private val disabledPaint: Paint
    private val arcPaint: Paint
    private val fillPaint: Paint

    /**
     * Outer icons are loaded once per view and drawn at their natural pixel size, centred on their
     * anchor points.
     */
    private val upBitmap: Bitmap
    private val upRightBitmap: Bitmap
    private val upLeftBitmap: Bitmap
    private val leftBitmap: Bitmap
    private val downLeftBitmap: Bitmap
    private val downBitmap: Bitmap
    private val downRightBitmap: Bitmap
    private val rightBitmap: Bitmap

    private val plusBitmap: Bitmap
    private val minusBitmap: Bitmap

    /**
     * Grows arcSweep from 1 to 60 degrees on an outer touch and shrinks it back on release; each
     * frame requests a redraw.
     */
    private val animator: ValueAnimator

    // Attachments et commandes

    fun detachPtzThread() {
        // Later touches still update the drawing but no longer reach any thread.
        ptzThread = null
    }

    fun attachScreen(screenView: MyDallevoScreenView) {
        // Ignored unless the screen's state is at least INITIALISE; in that case any thread
        // attached earlier is kept rather than cleared.
        if (screenView.privateEtat < PlaybackState.INITIALISE) return

        ptzThread = screenView.threadPTZ
    }

    // Contructeurs

    constructor(context: Context) : super(context) {
        // Each of the three constructors repeats the same setup, and every val must be assigned in
        // each body, so a change to one has to be made in all three.
        clipToOutline = false

        // L'arc
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.colorAccentLight)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND

        // L'outline
        outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        outlinePaint.color = ContextCompat.getColor(context, R.color.mvUnselectableContent)
        outlinePaint.style = Paint.Style.FILL_AND_STROKE
        outlinePaint.strokeWidth = AppUtils.dpToPx(context, 1).toFloat()

        // Le remplissage
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.color = ContextCompat.getColor(context, R.color.mvBackgroundContent)
        fillPaint.style = Paint.Style.FILL

        // Le pinceaux pour le bouton standard
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Le pinceaux pour le bouton actif
        activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // SRC_IN keeps only the icon's opaque pixels and fills them with one colour, so the same
        // bitmaps serve for the normal, highlighted and disabled states.
        activePaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorAccentLight), PorterDuff.Mode.SRC_IN)

        // Le pinceaux pour le bouton inactif
        disabledPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        disabledPaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.mvDarkGrey), PorterDuff.Mode.SRC_IN)

        // Bitmaps
        upBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut)
        upRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_droite)
        upLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_gauche)
        leftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_gauche)
        downLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_gauche)
        downBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas)
        downRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_droite)
        rightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_droite)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)

        // 200 ms with deceleration: the arc opens quickly and settles at 60 degrees;
        // postInvalidate is used because the update comes from the animator callback.
        animator = ValueAnimator.ofFloat(1f, 60f)
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            arcSweep = (it.animatedValue as Float)
            postInvalidate()
        }

    }

    /**
     * Same setup as the one-argument constructor; attrs is only passed on to View.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        clipToOutline = false

        // L'arc
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.colorAccentLight)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND

        // L'outline
        outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        outlinePaint.color = ContextCompat.getColor(context, R.color.mvUnselectableContent)
        outlinePaint.style = Paint.Style.FILL_AND_STROKE
        outlinePaint.strokeWidth = AppUtils.dpToPx(context, 1).toFloat()

        // Le remplissage
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.color = ContextCompat.getColor(context, R.color.mvBackgroundContent)
        fillPaint.style = Paint.Style.FILL

        // Le pinceaux pour le bouton standard
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Le pinceaux pour le bouton actif
        activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        activePaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorAccentLight), PorterDuff.Mode.SRC_IN)

        // Le pinceaux pour le bouton inactif
        disabledPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        disabledPaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.mvDarkGrey), PorterDuff.Mode.SRC_IN)

        // Bitmaps
        upBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut)
        upRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_droite)
        upLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_gauche)
        leftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_gauche)
        downLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_gauche)
        downBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas)
        downRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_droite)
        rightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_droite)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)

        animator = ValueAnimator.ofFloat(1f, 60f)
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            arcSweep = (it.animatedValue as Float)
            postInvalidate()
        }

    }

    /**
     * Same setup again; attrs and defStyle are only passed on to View.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context,
            attrs,
            defStyle) {
        clipToOutline = false

        // L'arc
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.colorAccentLight)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND

        // L'outline
        outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        outlinePaint.color = ContextCompat.getColor(context, R.color.mvUnselectableContent)
        outlinePaint.style = Paint.Style.FILL_AND_STROKE
        outlinePaint.strokeWidth = AppUtils.dpToPx(context, 1).toFloat()

        // Le remplissage
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.color = ContextCompat.getColor(context, R.color.mvBackgroundContent)
        fillPaint.style = Paint.Style.FILL

        // Le pinceaux pour le bouton standard
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Le pinceaux pour le bouton actif
        activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        activePaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.colorAccentLight), PorterDuff.Mode.SRC_IN)

        // Le pinceaux pour le bouton inactif
        disabledPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        disabledPaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.mvDarkGrey), PorterDuff.Mode.SRC_IN)

        // Bitmaps
        upBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut)
        upRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_droite)
        upLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_gauche)
        leftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_gauche)
        downLeftBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_gauche)
        downBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas)
        downRightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_droite)
        rightBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_droite)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)

        animator = ValueAnimator.ofFloat(1f, 60f)
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            arcSweep = (it.animatedValue as Float)
            postInvalidate()
        }

    }

    // Méthodes

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Sizes are read from the specs, not from the measured result, so with an AT_MOST spec
        // they are the upper bound offered by the parent.
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec).toFloat()
        centerX = View.MeasureSpec.getSize(widthMeasureSpec) / 2f
        centerY = View.MeasureSpec.getSize(heightMeasureSpec) / 2f
        // Derived from the width only, so a non-square view keeps a circular inner disk sized to
        // its width.
        joystickRadius = viewWidth * 3f / 11f
    }

    fun computeAngle(target: Point, origin: Point): Float {
        // atan2 gets the x offset first and the y offset second, which measures from the vertical
        // axis. Traces: touch straight above gives atan2(0, -d) = 180, plus 180 is 360, result 0;
        // right gives 90 + 180 = 270, result 90; below gives 0 + 180, result 180; left gives -90 +
        // 180 = 90, result 270.
        var angle = Math.toDegrees(
                atan2((target.x - origin.x).toDouble(), (target.y - origin.y).toDouble())
        ).toFloat() + halfCircle

        if (angle < 0) {
            angle += fullCircle
        }

        // Subtracting from 360 makes the bearing run clockwise on screen, whose y axis points
        // down.
        return fullCircle - angle
    }

    /* Mise en place du tracking de l'action selectionné par le joystick */

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {

        // Returning false means a disabled view receives no further events of the gesture, so no
        // command is sent. The end of a gesture is still handled so the stop is signalled.
        if (!isEnabled && motionEvent?.action != MotionEvent.ACTION_UP && motionEvent?.action != MotionEvent.ACTION_CANCEL) {
            return false
        }

        // Truncated to whole pixels for Point; the inside test below uses the unrounded
        // coordinates.
        val sensitiveX = motionEvent!!.x.toInt()
        val sensitiveY = motionEvent.y.toInt()

        // Détécter où l'utilisateur appui
        angle = computeAngle(Point(sensitiveX, sensitiveY), Point(centerX.toInt(),
                centerY.toInt()))

        // Précaution : on veut dans tout les cas redessiner l'élement par rapport au point d'appui
        invalidate()

        // Actions

        when (motionEvent.action) {
            // The analytics event is logged once per gesture, on the first contact only.
            MotionEvent.ACTION_DOWN -> {
                AppUtils.logInfoTagged("ptz", "ACTION_DOWN ")

                // Détécter si l'utilisateur appui à l'intérieur du joystick
                touching = true
                // Euclidean distance from the view centre; equal to joystickRadius counts as
                // outside.
                val distance = sqrt((centerX.toDouble() - motionEvent.x).pow(
                        2.0) + ((centerY.toDouble() - motionEvent.y).pow(2.0)))
                insideTouch = distance < joystickRadius

                // Only outer touches animate, because the inner disk highlights a fixed half.
                if (!insideTouch) {
                    animator.start()
                }

                // Envoyer la commande
                if (insideTouch) {
                    // 90 to 270 inclusive is the lower half of the disk, where the minus icon is
                    // drawn.
                    if (angle in 90f..270f) {
                        ptzThread?.setDirection(CompassDirection.Zmoins)
                    } else {
                        ptzThread?.setDirection(CompassDirection.Zplus)
                    }
                } else {
                    // The float bearing is truncated before conversion, so 89.9 is passed as 89.
                    ptzThread?.setDirection(CompassDirection.fromDegrees(angle.toInt()))
                }

                // Speed is reset and the stop flag cleared only when the thread holds a direction
                // after setDirection.
                if (ptzThread?.direction != null) {
                    ptzThread?.speed?.set(PtzThread.getDefaultInterval())
                    ptzThread?.isStopping?.set(false)
                }

                AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_JOYSTICK_PTZ)
            }
            // Repeats the ACTION_DOWN command with the new bearing, so dragging around the ring
            // changes direction without lifting the finger.
            MotionEvent.ACTION_MOVE -> {
                // Envoyer la commande
                if (insideTouch) {
                    if (angle in 90f..270f) {
                        ptzThread?.setDirection(CompassDirection.Zmoins)
                    } else {
                        ptzThread?.setDirection(CompassDirection.Zplus)
                    }
                } else {
                    ptzThread?.setDirection(CompassDirection.fromDegrees(angle.toInt()))
                }

                if (ptzThread?.direction != null) {
                    ptzThread?.speed?.set(PtzThread.getDefaultInterval())
                    ptzThread?.isStopping?.set(false)
                }

            }
            // Handled even when the view is disabled, because the early return lets these through,
            // so a gesture is always ended.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                AppUtils.logInfoTagged("ptz", "ACTION_UP  isInterne=$insideTouch")
                // Tested before insideTouch is cleared below; the reversed animation keeps the arc
                // visible while it shrinks, because onDraw also draws while the animator runs.
                if (!insideTouch) {
                    animator.reverse()
                }

                // The thread reference stays attached; only the stop flag ends the motion.
                touching = false
                insideTouch = false

                // Signaler l'arret du thread
                ptzThread?.isStopping?.set(true)

            }
        }
        // Consuming every event keeps ACTION_MOVE and ACTION_UP coming for the rest of the
        // gesture.
        return true
    }

    /**
     * Drawn back to front: outer disk, inner disk, dividing line, highlight arc, then icons on
     * top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Dessiner l'outline
        canvas?.drawCircle(centerX, centerY, centerX, outlinePaint)

        // Dessiner le remplissage
        canvas?.drawCircle(centerX, centerY, joystickRadius, fillPaint)

        // Dessiner la droite interne
        canvas?.drawLine(centerX - joystickRadius,
                centerY,
                centerX + joystickRadius,
                centerY,
                outlinePaint)

        // Dessiner l'arc
        if (touching || animator.isRunning) {
            // Canvas angles start at 3 o'clock and run clockwise, so 0 with a 180 sweep covers the
            // lower half and -180 with a 180 sweep the upper half, matching the zoom choice in
            // onTouchEvent.
            if (insideTouch) {
                if (angle in 90f..270f) {
                    canvas?.drawArc(centerX - joystickRadius, centerY - joystickRadius,
                            centerX + joystickRadius, centerY + joystickRadius,
                            0f,
                            180f,
                            false,
                            arcPaint)
                } else {
                    canvas?.drawArc(centerX - joystickRadius, centerY - joystickRadius,
                            centerX + joystickRadius, centerY + joystickRadius,
                            -180f, 180f, false, arcPaint)
                }
            } else {
                // The 4 dp arc stroke is centred on its path, so insetting the oval by 2 dp keeps
                // the whole stroke inside the view.
                val stroke = AppUtils.dpToPx(context, 2)
                // Bearing 0 is the top, but canvas angle 0 is 3 o'clock, hence the -90; half the
                // sweep is subtracted to centre the arc on the touch. Example: bearing 90 with a
                // 60 sweep starts at -30 and ends at 30, centred on the right.
                canvas?.drawArc(0f + stroke,
                        0f + stroke,
                        viewWidth - stroke,
                        viewHeight - stroke,
                        (angle - 90) - (arcSweep / 2f),
                        arcSweep,
                        false,
                        arcPaint)
            }
        }

        // - Zones d'interactions -

        // Top
        drawButton(canvas, upBitmap, centerX, viewHeight * borderRatio, 0)

        // TopLeft
        drawButton(canvas,
                upLeftBitmap,
                viewWidth * cornerRatio,
                viewHeight * cornerRatio,
                315)

        // TopRight
        drawButton(canvas, upRightBitmap,
                viewWidth * (1 - cornerRatio),
                viewHeight * cornerRatio,
                45)

        // Right
        drawButton(canvas, rightBitmap,
                viewWidth * (1 - borderRatio),
                centerY,
                90)

        // BottomRight
        drawButton(canvas, downRightBitmap,
                viewWidth * (1 - cornerRatio),
                viewHeight * (1 - cornerRatio),
                135)

        // Bottom
        drawButton(canvas, downBitmap,
                centerX,
                viewHeight * (1 - borderRatio),
                180)

        // BottomLeft
        drawButton(canvas, downLeftBitmap,
                viewWidth * cornerRatio,
                viewHeight * (1 - cornerRatio),
                225)

        // Left
        drawButton(canvas,
                leftBitmap,
                viewWidth * borderRatio,
                centerY,
                270)

        // Plus
        drawButton(canvas, plusBitmap, centerX, viewHeight * buttonRatio, -1)

        // Moins
        drawButton(canvas, minusBitmap, centerX, viewHeight * (1 - buttonRatio), -2)

    }

    /**
     * angle is the icon's bearing for the outer icons, -1 for plus and -2 for minus; it shadows
     * the angle field, which holds the touch bearing and is reached as this.angle.
     */
    fun drawButton(canvas: Canvas?, bitmap: Bitmap, x: Float, y: Float, angle: Int) {
        // Disabled always gives the grey tint, and enabled without a touch gives the plain icon,
        // even while the release animation still runs.
        val paint = when {
            isEnabled -> when {
                touching -> {
                    // Only the lower bound wraps; the upper bound can exceed 360, which the first
                    // clause of the test tolerates except for the top icon.
                    var arcinf = angle - 22
                    if (arcinf < 0) {
                        arcinf += 360
                    }
                    val arcsup = angle + 23
                    // The outer buttons cover a 45-degree sector, [angle - 22, angle + 23). For
                    // example, button 45 covers [23, 68). For the top button, arcinf wraps to 338
                    // and that range is empty, so the second clause tests [338, 360) and [0, 23)
                    // separately. In the inner disk, minus lights for the lower half [90, 270] and
                    // plus for the rest.
                    val active =
                            (!insideTouch && this.angle in arcinf.toFloat()..<arcsup.toFloat() && angle != -1 && angle != -2) || (!insideTouch && angle == 0 && (this.angle in arcinf.toFloat()..<360f || this.angle in 0f..<arcsup.toFloat())) || (insideTouch && angle == -2 && this.angle in 90f..270f) || (insideTouch && angle == -1 && this.angle !in 90f..270f)
                    if (active)
                        activePaint
                    else
                        normalPaint
                }
                else -> {
                    normalPaint
                }
            }
            else -> {
                disabledPaint
            }
        }

        // Offsetting by half the bitmap size puts the icon's centre on (x, y).
        canvas?.drawBitmap(bitmap,
                x - bitmap.width / 2f,
                y - bitmap.height / 2f,
                paint)
    }

}
