/*
 * Draws a round joystick and turns drags on it into pan-tilt-zoom commands for a worker thread. A
 * touch-down fixes an origin in raw screen coordinates. Each move turns the offset from that
 * origin into a clockwise compass angle (0 up, 90 right) and a distance, and moves the knob at
 * most maxDistance that way. Past three quarters of maxDistance it opens an accent arc and sends a
 * direction and a 0–10 speed to the thread bound by bindScreen. Release marks the thread as
 * stopping and animates knob and arc back. onMeasure must run before drawing, since it sets the
 * centre, radii and gradients.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

import eu.dallevo.android.myvizeo.R

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import unnamed.AnalyticsEvents
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.PlaybackState
import unnamed.CompassDirection
import unnamed.PtzThread

class JoystickPaysageGauche : View {

    /**
     * Degrees in a full and half turn, used by computeAngle to shift the range of atan2.
     */
    private val fullAngle = 360
    private val halfAngle = fullAngle / 2
    /**
     * Icon centres sit at these fractions of the view size: edgeRatio for the four straight
     * directions, cornerRatio for the diagonals. thresholdRatio is the share of maxDistance a drag
     * must pass before it counts.
     */
    private val edgeRatio: Float = 0.1f
    private val cornerRatio: Float = 0.215f
    private val thresholdRatio: Float = 0.75f

    private var angle: Float = 0f
    /**
     * Arc length in degrees. It rests at 0 or 60, the two ends of arcAnimator, and the move
     * handler tests these values to decide whether to start or reverse it.
     */
    private var sweepAngle: Float = 0f
    private var outerRadius: Float = 0f
    private var knobRadius: Float = 0f
    private var highlightRadius: Float = 0f
    private var maxDistance: Float = 0f
    /**
     * Raw-pixel distance from the touch-down point, not clamped. The knob uses at most maxDistance
     * of it, but speed keeps growing with it. It is reset to 0 on release.
     */
    private var distance: Float = 0f
    private var touching: Boolean = false
    /**
     * Null until bindScreen binds a screen at INITIALISE or later, and again after clearThreadPTZ.
     * While it is null, drags still animate the view but no direction or speed is sent.
     */
    private var threadPTZ: PtzThread? = null
    private var falloffPx: Int = 0

    var myTouchListener: TouchListener? = null
    private lateinit var normalPaint: Paint
    private lateinit var activePaint: Paint
    private lateinit var shadowPaint: Paint
    private lateinit var knobPaint: Paint
    private lateinit var highlightPaint: Paint
    private lateinit var backgroundPaint: Paint
    private lateinit var ringPaint: Paint
    private lateinit var arcPaint: Paint
    private lateinit var bitmapUp: Bitmap
    private lateinit var bitmapUpRight: Bitmap
    private lateinit var bitmapUpLeft: Bitmap
    private lateinit var bitmapLeft: Bitmap
    private lateinit var bitmapDownLeft: Bitmap
    private lateinit var bitmapDown: Bitmap
    private lateinit var bitmapDownRight: Bitmap
    private lateinit var bitmapRight: Bitmap
    private lateinit var arcAnimator: ValueAnimator
    private lateinit var knobXAnimator: ValueAnimator
    private lateinit var knobYAnimator: ValueAnimator
    private var width: Float = 0f
    private var height: Float = 0f
    /**
     * Raw screen coordinates of the touch-down, the fixed origin for angle and distance for the
     * whole gesture.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var knobX: Float = 0f
    private var knobY: Float = 0f

    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp()
    }

    private fun setUp() {
        clipToOutline = false
        // BG
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.accent)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint.style = Paint.Style.FILL
        highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.color = Color.WHITE
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color = ContextCompat.getColor(context, R.color.white)
        shadowPaint.setShadowLayer(AppUtils.dpToPx(context, 5).toFloat(), 0f, AppUtils.dpToPx(context, 1).toFloat(), ContextCompat.getColor(context, R.color.shadow))
        // Software layer for the knob shadow
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        ringPaint.style = Paint.Style.FILL
        // BUTTON
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        normalPaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.defaultTextColor), PorterDuff.Mode.SRC_IN)
        activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        activePaint.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.accent), PorterDuff.Mode.SRC_IN)
        // Icons
        bitmapUp = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut)
        bitmapUpRight = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_droite)
        bitmapUpLeft = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_haut_gauche)
        bitmapLeft = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_gauche)
        bitmapDownLeft = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_gauche)
        bitmapDown = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas)
        bitmapDownRight = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_bas_droite)
        bitmapRight = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_droite)
        // Animations
        knobXAnimator = ValueAnimator.ofFloat().apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val x = cos(Math.toRadians((angle - 90.0)).toFloat())
                knobX = centerX + ((it.animatedValue as Float) * x)
                postInvalidate()
            }
        }
        knobYAnimator = ValueAnimator.ofFloat().apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val y = sin(Math.toRadians((angle - 90.0)).toFloat())
                knobY = centerY + ((it.animatedValue as Float) * y)
                postInvalidate()
            }
        }
        arcAnimator = ValueAnimator.ofFloat(0f, 60f).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                sweepAngle = it.animatedValue as Float
                postInvalidate()
            }
        }
        // Pixels past the threshold over which the raw speed factor rises by 1. With the ×10
        // scaling and the cap, speed reaches 10 at 0.9 of this distance past the threshold.
        falloffPx = AppUtils.dpToPx(context, 100)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Sizes come straight from the measure specs rather than from the dimension set by super,
        // and every radius and gradient below scales from them.
        width = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        height = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        centerX = MeasureSpec.getSize(widthMeasureSpec) / 2f
        centerY = MeasureSpec.getSize(heightMeasureSpec) / 2f
        knobX = centerX
        knobY = centerY
        // Example: a 260 px wide view gives outerRadius 80 px. The knob is 8 dp smaller than that,
        // and the highlight a further 4 dp smaller.
        outerRadius = width * 4f / 13f
        knobRadius = outerRadius - AppUtils.dpToPx(context, 8)
        highlightRadius = knobRadius - AppUtils.dpToPx(context, 4)
        maxDistance = AppUtils.dpToPx(context, 10).toFloat()
        ringPaint.shader = LinearGradient(0F, 0F, 0F, height, ContextCompat.getColor(context, R.color.black10), ContextCompat.getColor(context, R.color.defaultTextColor), Shader.TileMode.MIRROR)
        backgroundPaint.shader = LinearGradient(0F, 0F, 0F, height, ContextCompat.getColor(context, R.color.white2), ContextCompat.getColor(context, R.color.lightBlue), Shader.TileMode.MIRROR)
        knobPaint.shader = LinearGradient(0F, centerY - outerRadius, 0F, centerY + outerRadius, ContextCompat.getColor(context, R.color.gradientTop), ContextCompat.getColor(context, R.color.white), Shader.TileMode.CLAMP)
    }

    fun computeAngle(target: Point, origin: Point): Float {
        // atan2 gets (dx, dy) in that order. Straight up (dx 0, dy -10): atan2 gives 180, plus 180
        // is 360, and 360 - 360 is 0. Right (10, 0): 90, then 270, then 90. Down gives 180 and
        // left gives 270.
        var angle = Math.toDegrees(atan2((target.x - origin.x).toDouble(), (target.y - origin.y).toDouble())).toFloat() + halfAngle
        angle = if (angle < 0) angle + fullAngle else angle
        return (fullAngle - angle)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every event triggers a redraw. Returning true below keeps the rest of the gesture coming
        // to this view.
        invalidate()
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                startX = event.rawX
                startY = event.rawY
                angle = 0f
                myTouchListener?.onPress()
                AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_ACTION_JOYSTICK_PTZ_GAUCHE)
            }
            MotionEvent.ACTION_MOVE -> {
                // Passing through Point truncates the raw coordinates to whole pixels before the
                // angle is taken.
                angle = computeAngle(Point(event.rawX.toInt(), event.rawY.toInt()), Point(startX.toInt(), startY.toInt()))

                // Subtracting 90 turns the compass angle into canvas degrees (0 along +x,
                // clockwise because y grows downward). Angle 0 gives (0, -1), so the knob moves
                // up; angle 90 gives (1, 0), so it moves right.
                val x = cos(Math.toRadians((angle - 90.0)).toFloat())
                val y = sin(Math.toRadians((angle - 90.0)).toFloat())
                distance = sqrt(
                    (startX.toDouble() - event.rawX).pow(2.0)
                            + (startY.toDouble() - event.rawY).pow(2.0)
                ).toFloat()

                knobX = centerX + (min(distance, maxDistance) * x)
                knobY = centerY + (min(distance, maxDistance) * y)

                // The sweepAngle and isRunning checks open the arc once when the drag crosses the
                // threshold outward and close it once when the drag comes back. Without them it
                // would restart on every move event.
                if (distance >= maxDistance * thresholdRatio && sweepAngle == 0f && !arcAnimator.isRunning) {
                    arcAnimator.start()
                } else if (distance < maxDistance * thresholdRatio && sweepAngle == 60f && !arcAnimator.isRunning) {
                    arcAnimator.reverse()
                }

                // Example with maxDistance 10 px and falloffPx 100 px: below 7.5 px the speed is
                // 0. At 7.5 px the factor 0.10 × 10 truncates to 1. At 57.5 px it is 0.6 × 10 = 6.
                // From 97.5 px on it is capped at 10.
                val speed = ((if (distance < maxDistance * thresholdRatio) {
                    0f
                } else {
                    0.10f + (distance - maxDistance * thresholdRatio) / falloffPx
                }) * 10).toInt().let { if (it > 10) 10 else it }
                // Direction and speed are sent on every move, even below the threshold, where
                // speed is 0. The stopping flag is cleared only when fromDegrees yields a
                // direction.
                threadPTZ?.direction = CompassDirection.fromDegrees(angle.toInt())
                threadPTZ?.speed?.set(speed)
                if (threadPTZ?.direction != null) {
                    threadPTZ?.isStopping?.set(false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a drag that ended past the threshold has an open arc to close.
                if (distance >= maxDistance * thresholdRatio) {
                    arcAnimator.reverse()
                }
                threadPTZ?.isStopping?.set(true)
                // The knob animates from its current offset back to centre along the last angle.
                knobXAnimator.setFloatValues(min(distance, maxDistance), 0f)
                knobXAnimator.start()
                knobYAnimator.setFloatValues(min(distance, maxDistance), 0f)
                knobYAnimator.start()
                // Clearing touching stops icon highlighting at once, while the arc stays drawn for
                // as long as its reverse animation runs.
                touching = false
                distance = 0f
                myTouchListener?.onRelease()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The background circle spans the full width (radius centerX). The ring, shadow, knob body
        // and highlight follow from back to front, each covering the one before.
        canvas?.drawCircle(centerX, centerY, centerX, backgroundPaint)
        canvas?.drawCircle(centerX, centerY, outerRadius, ringPaint)
        // Shadow
        canvas?.drawCircle(knobX, knobY, knobRadius, shadowPaint)
        canvas?.drawCircle(knobX, knobY, knobRadius, knobPaint)
        canvas?.drawCircle(knobX, knobY, highlightRadius, highlightPaint)
        // The arc is centred on the drag direction in canvas degrees and spans sweepAngle/2 on
        // each side. Its oval is inset by half the 4 dp stroke so the line stays within the view
        // bounds.
        if (touching || arcAnimator.isRunning) {
            val lineWidth = AppUtils.dpToPx(context, 2).toFloat()
            canvas?.drawArc(
                    0f + lineWidth,
                    0f + lineWidth,
                    width - lineWidth,
                    height - lineWidth,
                    (angle - 90) - sweepAngle / 2,
                    sweepAngle,
                    false,
                    arcPaint
            )
        }
        // Icon angles use the same compass convention as computeAngle, so drawDirectionBitmap can
        // compare them directly with the drag angle.
        drawDirectionBitmap(canvas, bitmapUp, centerX, height * edgeRatio, 0)
        drawDirectionBitmap(canvas, bitmapUpLeft, width * cornerRatio, height * cornerRatio, 315)
        drawDirectionBitmap(canvas, bitmapUpRight, width * (1 - cornerRatio), height * cornerRatio, 45)
        drawDirectionBitmap(canvas, bitmapRight, width * (1 - edgeRatio), centerY, 90)
        drawDirectionBitmap(canvas, bitmapDownRight, width * (1 - cornerRatio), height * (1 - cornerRatio), 135)
        drawDirectionBitmap(canvas, bitmapDown, centerX, height * (1 - edgeRatio), 180)
        drawDirectionBitmap(canvas, bitmapDownLeft, width * cornerRatio, height * (1 - cornerRatio), 225)
        drawDirectionBitmap(canvas, bitmapLeft, width * edgeRatio, centerY, 270)
    }

    fun drawDirectionBitmap(canvas: Canvas?, bitmap: Bitmap, x: Float, y: Float, bitmapAngle: Int) {
        val paint = if (touching) {
            // Each icon owns the 45° sector [bitmapAngle - 22, bitmapAngle + 23), and these
            // sectors meet end to end. Example: angle 30 falls in the 45° icon's range [23, 68).
            var from = bitmapAngle - 45 / 2
            from = if (from < 0) from + 360 else from
            val to = bitmapAngle + 45 / 2 + 1
            // For the up icon, from wraps to 338 and to is 23, so the first range is empty. The
            // second clause covers the wrap as [338, 360) or [0, 23). Either way, highlighting
            // also needs the drag to be past the threshold.
            angle in from.toFloat()..<to.toFloat() && bitmapAngle != -1 && bitmapAngle != -2 && distance >= maxDistance * thresholdRatio
                    || bitmapAngle == 0 && (angle in from.toFloat()..<360f || angle in 0f..<to.toFloat()) && distance >= maxDistance * thresholdRatio
        } else {
            false
        }.let { if (it) activePaint else normalPaint }
        // The bitmap is centred on (x, y) by offsetting half its size.
        canvas?.drawBitmap(bitmap, x - (bitmap.width / 2f), y - (bitmap.height / 2f), paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun clearThreadPTZ() {
        threadPTZ = null
    }

    /**
     * Binds the thread only once the screen's state ordinal has reached INITIALISE. Earlier calls
     * leave any thread already set in place.
     */
    fun bindScreen(screenView: MyDallevoScreenView) {
        // Init PTZ
        if (screenView.privateEtat.ordinal >= PlaybackState.INITIALISE.ordinal) {
            threadPTZ = screenView.threadPTZ
        }
    }

    /**
     * onPress fires on touch-down, and onRelease fires on up or cancel.
     */
    interface TouchListener {
        fun onPress()
        fun onRelease()
    }
}
