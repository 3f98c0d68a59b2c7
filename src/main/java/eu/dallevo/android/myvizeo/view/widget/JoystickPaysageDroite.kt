/*
 * Draws a round joystick whose knob moves only up and down, and turns a drag into zoom commands
 * for an attached PTZ controller. Touch events measure the finger's angle and distance from where
 * it went down and move the knob by at most maxDistance. Once the drag passes three quarters of
 * maxDistance, a red arc animates in and a direction and a speed from 0 to 10 go to the
 * controller. On release the knob animates back to centre and the controller is told to stop.
 * onMeasure must run before drawing or touch handling, because it sets the centre, radii and
 * gradients both use.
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
import kotlin.math.sin

import unnamed.AnalyticsEvents
import androidx.core.content.ContextCompat
import unnamed.AppUtils
import unnamed.PlaybackState
import unnamed.CompassDirection
import unnamed.PtzThread

class JoystickPaysageDroite : View {
    /**
     * Used only by computeAngle to shift atan2's output into the 0 to 360 range.
     */
    private val fullCircle = 360
    private val halfCircle = 180
    /**
     * Places the plus and minus icons at 10% and 90% of the view height.
     */
    private val bitmapScale = .10f
    /**
     * A drag must reach this fraction of maxDistance before any zoom speed is sent or the arc
     * appears.
     */
    private val thresholdRatio = 0.75f

    /**
     * Builds every paint, both icons and both animators. The other two constructors repeat these
     * steps line for line, so a change here must be made in all three.
     */
    constructor(context: Context) : super(context) {
        this.clipToOutline = false
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.bright_red)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint.style = Paint.Style.FILL
        highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.color = Color.WHITE
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color =
            ContextCompat.getColor(context, R.color.knob_shadow)
        shadowPaint.setShadowLayer(
            AppUtils.dpToPx(context, 5).toFloat(),
            0f,
            AppUtils.dpToPx(context, 1).toFloat(),
            ContextCompat.getColor(
                context,
                R.color.knob_shadow_shadow
            )
        )
        // A software layer is used so the blurred shadow set on shadowPaint is rendered for the
        // knob circle, not only for text.
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.style = Paint.Style.FILL
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // SRC_IN keeps each icon pixel's alpha but replaces its colour, so the same bitmap shows
        // grey at rest and red when pressed.
        normalPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN)
        pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pressedPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.bright_red), PorterDuff.Mode.SRC_IN)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)
        // Created with no values; the release branch of onTouchEvent sets them before each start.
        resetAnimator = ValueAnimator.ofFloat()
        resetAnimator.duration = 200
        resetAnimator.interpolator = DecelerateInterpolator()
        // Only knobY moves, along the last angle. sin(angle - 90°) is -1 for angle 0 and 1 for
        // angle 180, so as the value falls to 0 the knob slides back to centre from either side.
        resetAnimator.addUpdateListener {
            knobY =
                centerY + (it.animatedValue as Float) * sin(
                    Math.toRadians(angle - 90.0)
                        .toFloat()
                )
            postInvalidate()
        }
        // Sweep in degrees. It runs forward when a drag crosses the threshold and in reverse when
        // it falls back or the finger lifts.
        arcAnimator = ValueAnimator.ofFloat(0f, 60f)
        arcAnimator.duration = 200
        arcAnimator.interpolator = DecelerateInterpolator()
        arcAnimator.addUpdateListener {
            sweepAngle = it.animatedValue as Float
            postInvalidate()
        }
        // The extra drag beyond the threshold that raises the zoom value by 1.0, which is ten
        // speed steps.
        falloffDistance = AppUtils.dpToPx(context, 100)
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.clipToOutline = false
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.bright_red)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint.style = Paint.Style.FILL
        highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.color = Color.WHITE
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color =
            ContextCompat.getColor(context, R.color.knob_shadow)
        shadowPaint.setShadowLayer(
            AppUtils.dpToPx(context, 5).toFloat(),
            0f,
            AppUtils.dpToPx(context, 1).toFloat(),
            ContextCompat.getColor(
                context,
                R.color.knob_shadow_shadow
            )
        )
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.style = Paint.Style.FILL
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        normalPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN)
        pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pressedPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.bright_red), PorterDuff.Mode.SRC_IN)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)
        resetAnimator = ValueAnimator.ofFloat()
        resetAnimator.duration = 200
        resetAnimator.interpolator = DecelerateInterpolator()
        resetAnimator.addUpdateListener {
            knobY =
                centerY + (it.animatedValue as Float) * sin(
                    Math.toRadians(angle - 90.0)
                        .toFloat()
                )
            postInvalidate()
        }
        arcAnimator = ValueAnimator.ofFloat(0f, 60f)
        arcAnimator.duration = 200
        arcAnimator.interpolator = DecelerateInterpolator()
        arcAnimator.addUpdateListener {
            sweepAngle = it.animatedValue as Float
            postInvalidate()
        }
        falloffDistance = AppUtils.dpToPx(context, 100)
    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.clipToOutline = false
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        arcPaint.color = ContextCompat.getColor(context, R.color.bright_red)
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = AppUtils.dpToPx(context, 4).toFloat()
        arcPaint.strokeCap = Paint.Cap.ROUND
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        knobPaint.style = Paint.Style.FILL
        highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highlightPaint.style = Paint.Style.FILL
        highlightPaint.color = Color.WHITE
        shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.color =
            ContextCompat.getColor(context, R.color.knob_shadow)
        shadowPaint.setShadowLayer(
            AppUtils.dpToPx(context, 5).toFloat(),
            0f,
            AppUtils.dpToPx(context, 1).toFloat(),
            ContextCompat.getColor(
                context,
                R.color.knob_shadow_shadow
            )
        )
        setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.style = Paint.Style.FILL
        normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        normalPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN)
        pressedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pressedPaint.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, R.color.bright_red), PorterDuff.Mode.SRC_IN)
        plusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_plus)
        minusBitmap = AppUtils.getDrawableBitmap(context, R.drawable.ic_lb_ptz_moins)
        resetAnimator = ValueAnimator.ofFloat()
        resetAnimator.duration = 200
        resetAnimator.interpolator = DecelerateInterpolator()
        resetAnimator.addUpdateListener {
            knobY =
                centerY + (it.animatedValue as Float) * sin(
                    Math.toRadians(angle - 90.0)
                        .toFloat()
                )
            postInvalidate()
        }
        arcAnimator = ValueAnimator.ofFloat(0f, 60f)
        arcAnimator.duration = 200
        arcAnimator.interpolator = DecelerateInterpolator()
        arcAnimator.addUpdateListener {
            sweepAngle = it.animatedValue as Float
            postInvalidate()
        }
        falloffDistance = AppUtils.dpToPx(context, 100)
    }

    /**
     * Finger distance in pixels from the touch-down point. It is reset to 0 on release.
     */
    private var distance = 0f
    private var touching = false
    /**
     * Raw screen coordinates of the touch-down point, so the drag is measured independently of
     * where the view sits.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Sizes taken straight from the measure specs in onMeasure and used for all drawing geometry.
     */
    private var width = 0f
    private var height = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var knobX = 0f
    private var knobY = 0f
    /**
     * Last drag angle from computeAngle. It is kept after release so the reset animation and
     * onDraw can still use it.
     */
    private var angle = 0f
    private var sweepAngle = 0f
    private var outerRadius = 0f
    private var knobRadius = 0f
    private var innerRadius = 0f
    /**
     * Furthest the knob may move from centre. Longer drags still raise the speed but no longer
     * move the knob.
     */
    private var maxDistance = 0f
    private val falloffDistance: Int
    private val normalPaint: Paint
    private val pressedPaint: Paint
    private val shadowPaint: Paint
    private val knobPaint: Paint
    private val highlightPaint: Paint
    private val ringPaint: Paint
    private val backgroundPaint: Paint
    private val arcPaint: Paint
    private val plusBitmap: Bitmap
    private val minusBitmap: Bitmap
    private val resetAnimator: ValueAnimator
    private val arcAnimator: ValueAnimator
    /**
     * Set by attachScreen and cleared by detachPtzController. Every use is null-safe, so the
     * joystick still animates without a controller.
     */
    private var ptzController: PtzThread? = null

    /**
     * onPress fires on touch-down and onRelease on lift or cancel.
     */
    interface TouchListener {
        fun onPress()
        fun onRelease()
    }


    private var touchListener: TouchListener? = null

    /**
     * Re-centres the knob and rebuilds radii and gradients on every measure pass, so any knob
     * offset at that moment is discarded.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        width = (MeasureSpec.getSize(widthMeasureSpec)).toFloat()
        height = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        centerX = MeasureSpec.getSize(widthMeasureSpec) / 2f
        centerY = MeasureSpec.getSize(heightMeasureSpec) / 2f
        knobX = centerX
        knobY = centerY
        // For a 260 px wide view, outerRadius is 80 px. The knob is 8 dp smaller and its highlight
        // a further 4 dp smaller.
        outerRadius = width * 4 / 13f
        knobRadius = outerRadius - AppUtils.dpToPx(context, 8).toFloat()
        innerRadius = knobRadius - AppUtils.dpToPx(context, 4).toFloat()
        maxDistance = AppUtils.dpToPx(context, 10).toFloat()
        backgroundPaint.shader = LinearGradient(
            0f, 0f, 0f, height,
            ContextCompat.getColor(context, R.color.background_top),
            ContextCompat.getColor(context, R.color.grey),
            Shader.TileMode.MIRROR
        )
        ringPaint.shader = LinearGradient(
            0f, 0f, 0f, height,
            ContextCompat.getColor(context, R.color.border_top),
            ContextCompat.getColor(
                context,
                R.color.border_bottom
            ),
            Shader.TileMode.MIRROR
        )
        // The gradient is in view coordinates, spanning y 0 to 2 × knobRadius and mirrored beyond
        // that, so the shading seen on the knob depends on its position.
        knobPaint.shader = LinearGradient(
            0f,
            0f,
            0f,
            knobRadius*2,
            ContextCompat.getColor(
                context,
                R.color.knob_top
            ),
            ContextCompat.getColor(
                context,
                R.color.knob_shadow
            ),
            Shader.TileMode.MIRROR
        )
    }

    // Angle of target around origin in degrees: 0 points up, increasing clockwise
    fun computeAngle(
        target: Point,
        origin: Point
    ): Float {
        // atan2 takes dx first and dy second. Finger straight above gives atan2(0, -10) = 180,
        // finger to the right gives 90, below gives 0 and left gives -90.
        val result = Math.toDegrees(
            atan2(
                (target.x - origin.x).toDouble(),
                (target.y - origin.y).toDouble()
            )
        )
        // Adding 180 maps those cases to 360, 270, 180 and 90. Subtracting from 360 then gives 0
        // for up, 90 for right, 180 for down and 270 for left.
        var adjustedResult = (result.toFloat() + halfCircle)
        if (adjustedResult < 0) {
            adjustedResult += fullCircle
        }
        return fullCircle - adjustedResult
    }

    /**
     * Invalidates on every event so the knob and arc redraw. It returns true even for a null
     * event, so the view keeps receiving the whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        invalidate()
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                // A new gesture starts here. Angle and distance are measured from this point, not
                // from the view centre.
                startX = event.rawX
                startY = event.rawY
                touchListener?.onPress()
                AnalyticsEvents.logEvent(context,AnalyticsEvents.DIRECT_ACTION_JOYSTICK_PTZ_DROITE)
            }

            MotionEvent.ACTION_MOVE -> {
                val point1 = Point(event.rawX.toInt(), event.rawY.toInt())
                val point2 = Point(startX.toInt(), startY.toInt())
                angle = computeAngle(point1, point2)
                val xDistance = cos(
                    Math.toRadians(
                        angle - 90.0
                    ).toFloat()
                )
                val yDistance =
                    sin(Math.toRadians(angle - 90.0).toFloat())
                distance = Math.sqrt(
                    Math.pow(startX.toDouble() - event.rawX, 2.0) +
                            Math.pow(startY.toDouble() - event.rawY, 2.0)
                ).toFloat()
                // Only the vertical part of the drag moves the knob. A purely sideways drag (angle
                // 90 or 270) leaves it at centre.
                knobY = centerY + yDistance * min(distance, maxDistance)
                // The arc opens or closes only when fully closed (0) or fully open (60) and idle.
                // A crossing during its animation is acted on at a later move.
                if (distance >= maxDistance * thresholdRatio && sweepAngle == 0f && !arcAnimator.isRunning) {
                    arcAnimator.start()
                } else if (distance < maxDistance * thresholdRatio && sweepAngle == 60f && !arcAnimator.isRunning) {
                    arcAnimator.reverse()
                }
                // Example with maxDistance 20 px and falloff 200 px, so the threshold is 15 px. A
                // 15 px drag gives 0.1 and speed 1, 115 px gives 0.6 and speed 6, and 215 px or
                // more gives 1.1, capped to speed 10.
                val zoomValue =  if (distance < maxDistance * thresholdRatio) {
                    0f
                } else {
                    0.1f + (distance - maxDistance * thresholdRatio) / falloffDistance
                }
                var s = (zoomValue  * 10).toInt()
                if (s > 10) {
                    s = 10
                }
                // The lower half of angles, including exactly 90 and 270, maps to Zmoins; the
                // upper half maps to Zplus. A direction is set even below the threshold, where the
                // speed is 0.
                if (angle in 90f..270f) {
                    ptzController?.direction = CompassDirection.Zmoins
                } else {
                    ptzController?.direction = CompassDirection.Zplus
                }
                ptzController?.speed?.set(s)
                // This is true only when a controller is attached and holds a direction, so with
                // no controller nothing is sent.
                if (ptzController?.direction != null) {
                    ptzController?.isStopping?.set(false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The arc is closed only if the drag ended past the threshold, matching the
                // condition under which it was opened.
                if (distance >= maxDistance * thresholdRatio) {
                    arcAnimator.reverse()
                }
                // The knob returns from its real offset along the last angle. resetAnimator is
                // created without values, so they must be set here before start.
                resetAnimator.setFloatValues(min(distance, maxDistance), 0f)
                resetAnimator.start()
                // touching is cleared after the animators start. onDraw still draws the arc while
                // arcAnimator runs.
                touching = false
                distance = 0f
                ptzController?.isStopping?.set(true)
                touchListener?.onRelease()
            }
        }
        return true
    }

    /**
     * Draw order: outer ring, background disc, knob shadow, knob, highlight, optional arc, then
     * the icons on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring's radius is half the width, so it fills the view's width.
        canvas?.drawCircle(centerX, centerY, centerX, ringPaint)
        canvas?.drawCircle(centerX, centerY, outerRadius, backgroundPaint)
        canvas?.drawCircle(knobX, knobY, knobRadius, shadowPaint)
        canvas?.drawCircle(knobX, knobY, knobRadius, knobPaint)
        canvas?.drawCircle(knobX, knobY, innerRadius, highlightPaint)
        // Canvas arc angles start at 3 o'clock and run clockwise, so 90 is the bottom and -90 the
        // top. Each arc is centred there; a 60° sweep at the bottom spans 60° to 120°.
        if (touching || arcAnimator.isRunning) {
            val inset = AppUtils.dpToPx(context, 2).toFloat()
            if (angle in 90f..<270f) {
                // Only drags within 45° of straight down show the bottom arc. Other angles in the
                // lower half draw nothing.
                if (angle in 135f..<225f) {
                    canvas?.drawArc(
                        0f + inset,
                        0f + inset,
                        width - inset,
                        height - inset,
                        90 - sweepAngle / 2,
                        sweepAngle,
                        false,
                        arcPaint
                    )
                }
            } else if (angle in 315f..<360f || angle in 0f..<45f) {
                // Drags within 45° of straight up, on either side of the 0/360 wrap, show the top
                // arc.
                canvas?.drawArc(
                    0f + inset,
                    0f + inset,
                    width - inset,
                    height - inset,
                    -90 - sweepAngle / 2,
                    sweepAngle,
                    false,
                    arcPaint
                )
            }
        }

        // Plus sits at the top with angle 0 and minus at the bottom with angle 180, matching
        // computeAngle's up and down.
        drawButton(canvas, plusBitmap, centerX, height * bitmapScale, 0)
        drawButton(canvas, minusBitmap, centerX, height * (1 - bitmapScale), 180)

    }

    /**
     * Draws the bitmap centred on (posX, posY). It is red only while touching, past the threshold,
     * and with the drag angle within 45° of bitmapAngle.
     */
    fun drawButton(
        canvas: Canvas?, bitmap: Bitmap, posX: Float, posY: Float, bitmapAngle: Int
    ) {
        val bitmapPaint: Paint = if (touching) {
            // For bitmapAngle 0 the start wraps to 315 while the end is 45. The first range, 315
            // up to 45, is then empty, and the second clause covers that case.
            var startAngle = bitmapAngle - 45
            if (startAngle < 0) {
                startAngle += 360
            }
            val endAngle = bitmapAngle + 45
            // For 180 the first clause checks 135 up to 225. For 0 the second clause checks 315 to
            // 360 and 0 up to 45.
            if ((angle in startAngle.toFloat()..<endAngle.toFloat()
                        && bitmapAngle != -1 && bitmapAngle != -2 && distance >= maxDistance * thresholdRatio)
                || (bitmapAngle == 0
                        && (angle in startAngle.toFloat()..<360f
                                || angle in 0f..<endAngle.toFloat())
                        && distance >= maxDistance * thresholdRatio)) {
                pressedPaint
            } else {
                normalPaint
            }
        } else {
            normalPaint
        }
        canvas?.drawBitmap(
            bitmap,
            posX - bitmap.width / 2f,
            posY - bitmap.height / 2f,
            bitmapPaint
        )
    }

    /**
     * Public access to the listener that receives press and release callbacks.
     */
    var myTouchListener: TouchListener?
        get() = touchListener
        set(listener) {
            touchListener = listener
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Later drags still move the knob and arc but no longer reach a controller.
     */
    fun detachPtzController() {
        ptzController = null
    }

    /**
     * Takes the screen's PTZ thread only when its state is at or after INITIALISE in
     * PlaybackState's declared order. Otherwise any controller already attached is kept.
     */
    fun attachScreen(screenView: MyDallevoScreenView) {
        if (screenView.privateEtat.ordinal >= PlaybackState.INITIALISE.ordinal) {
            ptzController = screenView.threadPTZ
        }
    }

}
