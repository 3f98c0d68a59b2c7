/*
 * Draws a horizontally scrolling timeline for recorded video, with the current time fixed under a
 * centre cursor, labelled ten-minute ticks, two-minute dots and coloured bars for recorded events.
 * setCurrentTime turns a timestamp into baseTime (the ten-minute mark at or before it) and a pixel
 * scrollOffset, and onDraw lays everything out from those two values and msPerPixel, which
 * applyZoom derives from the zoom factor. Drags and pinches feed back into setCurrentTime and
 * applyZoom, and the listener hears about time changes on the main thread. Recorded events live in
 * a shared SparseArray keyed by Paris day, filled through startSearch and addVideo and searched by
 * the getVideo methods.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppUtils;
import unnamed.AnalyticsEvents;
import unnamed.Event2;
import unnamed.G2008Device;
import unnamed.G2016Device;
import unnamed.G2018VideoDevice;
import unnamed.HikvisionCamera;
import unnamed.NotificationHelper;
import unnamed.Orientation;
import unnamed.PtzGlobalState;
import unnamed.RecordMode;
import unnamed.UnsupportedDevice;

public class TimeLineBar extends View {

    /**
     * Formats an instant as an eight-digit yyyyMMdd string, which calendarToDayKey and
     * timeToDayKey parse as an int, so a later day has a larger key and sorted keys are in day
     * order.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    // Day keys are days of the Paris calendars they are made from.
    static { dayFormat.setTimeZone(AppUtils.parisTimeZone()); }

    /**
     * Bound to the main looper, so the runnables posted from init and setCurrentTime run on the UI
     * thread whichever thread posts them.
     */
    private Handler handler;

    /**
     * Finger distance and zoom factor captured at ACTION_POINTER_DOWN; each two-finger move scales
     * pinchStartZoom by the ratio of the current distance to pinchStartDistance.
     */
    private double pinchStartDistance;
    private double pinchStartZoom;

    /**
     * Plays both pulse animators together while loading; their fractions give the two ends of the
     * progress bar drawn along the bottom edge.
     */
    private AnimatorSet pulseAnimator;

    private Paint progressPaint;
    private Paint labelPaint;
    private TimeLineListener listener;
    private Paint backgroundPaint;
    private Paint overlayPaint;
    /**
     * Paris calendar reused by drawTimeTicks for every tick instead of allocating one per tick;
     * timeFormat takes its time zone from it.
     */
    private Calendar calendar;
    private Paint tickPaint;
    private Paint cursorPaint;
    private Paint videoPaint;
    private Paint selectedVideoPaint;
    private Paint overlayTextPaint;
    /**
     * Vertical position of the recording bars, set in onMeasure; labelY is the baseline of the
     * tick labels.
     */
    private int lineY;
    private int labelY;

    private ValueAnimator animator;

    /**
     * Position of the finger that anchors the current drag; set on ACTION_DOWN and moved to the
     * remaining finger on ACTION_POINTER_UP.
     */
    private float touchX;
    private float touchY;
    /**
     * Timeline time when the anchor was set; each move recomputes the time from this value and the
     * total finger offset instead of adding up small steps.
     */
    private long dragStartPosition;
    private boolean loading = false;
    private boolean reconnecting = false;
    private String loadingText;
    private String reconnectText;
    /**
     * Current values, 0 to 1, of the two pulse animators, scaled by the view width in onDraw to
     * place the right and left ends of the progress bar.
     */
    private float pulseFraction = 0;
    private float delayedPulseFraction = 0;
    private int progressHeight = 0;
    /**
     * Time in milliseconds under the centre cursor; 0 means not yet set, which the runnable posted
     * in init replaces with the system clock.
     */
    private long currentTime = 0;
    private float dragDelta;
    /**
     * Start of the ten-minute slot containing currentTime; drawTimeTicks labels each tick by
     * stepping ten minutes at a time from it.
     */
    private long baseTime = 0;
    private boolean dragging = false;
    private int pixelsPerTick = 0; // pixels entre deux points de 10 minutes
    private int pixelsPerDot = 0; // pixels entre deux points de 2 minutes
    private int tickRadius;
    private int smallDotRadius;
    private int strokeWidth = 0;
    /**
     * Milliseconds covered by one pixel, 600000 divided by pixelsPerTick, so one tick spacing
     * spans about ten minutes.
     */
    private int msPerPixel = 0;
    /**
     * Pixel distance from the baseTime tick to the centre cursor; the baseTime tick is drawn at
     * xCenter minus this value.
     */
    private long scrollOffset = 0;
    /**
     * Ticks and dots continue 24 dp past each edge, so a partly visible tick or label at the edge
     * is still drawn.
     */
    private int edgeMargin = 0;
    /**
     * Continuous zoom value; starts from the static zoom level, then may take any value between
     * 0.2 and 4 during a pinch.
     */
    private double zoomFactor = zoom.factor;
    /**
     * Interval in milliseconds at which refreshTask re-posts itself.
     */
    private int refreshDelay = 1000;
    /**
     * Static, so every instance shares the last chosen zoom level and a new bar opens at it
     * through the setZoom call in init.
     */
    private static Zoom zoom = Zoom.NORMAL;

    private GestureDetector gestureDetector;

    /**
     * Advances the cursor by one second and reschedules itself every refreshDelay ms, so once
     * posted it keeps running on the main handler until removed.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            setCurrentTime(currentTime + 1000);
            handler.postDelayed(refreshTask, refreshDelay);
        }
    };
    /**
     * Formats tick labels as hours and minutes; init switches it to the calendar's Paris zone so
     * the labels match baseTime.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);

    public TimeLineBar(Context context) {
        super(context);
        init();
    }

    public TimeLineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Labels sit 6 dp below the three-quarter point of the measured height; with a 240 px
        // height and 6 dp equal to 18 px, labelY is 180 + 18 = 198.
        labelY = (int) ((getMeasuredHeight() / 4.0) * 3) + AppUtils.dpToPx(getContext(), 6);

        // Recording bars go a quarter of the way down in portrait, but only 4 dp from the top in
        // landscape.
        if(NotificationHelper.getOrientation(getContext())== Orientation.PORTRAIT) {
            lineY = (int) (getMeasuredHeight() / 4f);
        }else{
            lineY = AppUtils.dpToPx(getContext(),4);
        }
    }

    private void init() {
        // The timeline is laid out in Paris time whatever the device zone, the same zone the day
        // keys use.
        calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        timeFormat.setTimeZone(calendar.getTimeZone());

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.noir));

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.noir));
        // Nearly opaque black drawn over the whole bar while loading or reconnecting; 235 of 255
        // alpha lets the timeline faintly show through.
        overlayPaint.setAlpha(235);

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.rouge_clair));
        progressPaint.setStyle(Paint.Style.FILL);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.blanc));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(AppUtils.dpToPx(getContext(),12));
        labelPaint.setTextAlign(Paint.Align.CENTER);


        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(ContextCompat.getColor(getContext(), R.color.gris));
        tickPaint.setStyle(Paint.Style.FILL);

        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.blanc));
        cursorPaint.setStyle(Paint.Style.FILL);

        // The loading progress bar is thinner in landscape.
        if(NotificationHelper.getOrientation(getContext()) == Orientation.PAYSAGE) {
            progressHeight = AppUtils.dpToPx(getContext(), 4);
        }else{
            progressHeight = AppUtils.dpToPx(getContext(), 8);
        }

        videoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        videoPaint.setColor(ContextCompat.getColor(getContext(), R.color.couleur_timeline_idle));
        videoPaint.setStyle(Paint.Style.STROKE);
        videoPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        selectedVideoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedVideoPaint.setColor(ContextCompat.getColor(getContext(), R.color.couleur_timeline_selected));
        selectedVideoPaint.setStyle(Paint.Style.STROKE);
        selectedVideoPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        overlayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.blanc));
        overlayTextPaint.setStyle(Paint.Style.FILL);
        overlayTextPaint.setTextSize(AppUtils.dpToPx(getContext(), 16));
        overlayTextPaint.setTextAlign(Paint.Align.CENTER);
        overlayTextPaint.setShadowLayer(10, 0.5f, 0.5f, ContextCompat.getColor(getContext(), R.color.noir));

        tickRadius = AppUtils.dpToPx(getContext(), 3);
        smallDotRadius = AppUtils.dpToPx(getContext(), 2);
        edgeMargin = AppUtils.dpToPx(getContext(), 24);
        loadingText = getResources().getString(R.string.loading);
        reconnectText = getResources().getString(R.string.reloading);

        // Short decelerating animator whose updates write the animated long into currentTime and
        // redraw.
        animator = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return (long) ((double) (((Number) endValue).longValue() - ((Number) startValue).longValue()) * fraction);
            }
        });
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                long value = (Long)animator.getAnimatedValue();
                currentTime = value;
                invalidate();
            }
        });

        // A double tap steps through the zoom levels in declaration order and wraps, FIFTH,
        // NORMAL, DOUBLE, QUADRUPLE and back to FIFTH; returning false leaves the tap unconsumed
        // by the detector.
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int i = zoom.ordinal()+1;
                if(i>=Zoom.values().length){i=0;}
                TimeLineBar.this.setZoom(Zoom.values()[i]);
                AnalyticsEvents.logEvent(TimeLineBar.this.getContext(), AnalyticsEvents.RELECTURE_TIMELINE_DOUBLE_TAP);
                return false;
            }

        };

        gestureDetector = new GestureDetector(getContext(), listener);
        handler = new Handler(Looper.getMainLooper());

        // Applies the shared zoom level so pixelsPerTick and msPerPixel are non-zero before any
        // drawing or touch code divides by them.
        setZoom(zoom);

        // setCurrentTime returns before computing baseTime while the view is not attached, so the
        // first positioning is deferred to a posted runnable; a currentTime still at zero means
        // nothing was set, and the clock is used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(currentTime == 0){
                    setCurrentTime(System.currentTimeMillis());
                }else{
                    setCurrentTime(currentTime);
                }
            }
        });

        // Two 1.5 s ramps that reverse forever; the second starts 300 ms later, so the two ends of
        // the progress bar move out of step.
        ValueAnimator pulseFractionAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseFractionAnimator.setDuration(1500);
        pulseFractionAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseFractionAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseFractionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseFractionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                pulseFraction = (float) animator.getAnimatedValue();
                invalidate();
            }
        });

        ValueAnimator delayedPulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        delayedPulseAnimator.setDuration(1500);
        delayedPulseAnimator.setStartDelay(300);
        delayedPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        delayedPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        delayedPulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        delayedPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                delayedPulseFraction = (float) animator.getAnimatedValue();
                invalidate();
            }
        });


        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(pulseFractionAnimator, delayedPulseAnimator);
    }

    /*
    *   Traitement des mouvements sur la timeline
    */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While an overlay is shown, touches are refused with false, so neither the gesture
        // detector nor the listener sees them.
        if(reconnecting || loading){return false;}

        // Every accepted event reaches the gesture detector and the listener before the drag and
        // pinch handling below.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (listener != null) {
            listener.onTouch(this, event);
        }


        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                // A new gesture anchors on the time under the cursor at touch down.
                dragStartPosition = currentTime;
                break;
            case MotionEvent.ACTION_MOVE:
                /* --------------- Déplacement de la timeline ----------------------------------- */
                if (event.getPointerCount() == 1) {
                    // Dragging right moves to earlier times: a 60 px move at 3333 ms per pixel
                    // sets the time 199980 ms, about 3.3 minutes, before the anchor. Moves of 6 px
                    // or less are ignored, so a tap neither shifts the time nor starts a drag.
                    dragDelta = event.getX() - touchX;
                    // seuil au dessous duquel on ignore les déplacements
                    if (Math.abs(dragDelta) > 6) {
                        // onDragStart fires only on the first move past the threshold, not on
                        // every move.
                        if (!dragging) {
                            setDragging(true);
                        }
                        // déplacer la timeline
                        setCurrentTime(dragStartPosition - (long) (dragDelta * msPerPixel));
                    }
                }
            else
                /* --------------- Zoom de la Timeline ----------------------------------------------- */
                if (event.getPointerCount() == 2) {
                    // The pinch scale is the current finger distance over the distance at
                    // ACTION_POINTER_DOWN. A pinch growing from 200 px to 300 px at zoom 1 gives
                    // 1.5, which stays inside the 0.2 to 4 clamp and, lying between NORMAL and
                    // DOUBLE, selects DOUBLE as the level, while applyZoom uses 1.5 itself.
                    double currentDistance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                    double scale = currentDistance / pinchStartDistance;
                    zoomFactor = pinchStartZoom * scale;

                    zoomFactor = Math.max(0.2f, Math.min(zoomFactor, 4f));

                    // The level chosen here decides dot and label visibility and where the next
                    // double tap goes; any factor below 0.65 counts as FIFTH.
                    if (zoomFactor < 0.65f) {
                        zoom = Zoom.FIFTH;
                    } else if (zoomFactor >= 0.65f && zoomFactor <= Zoom.NORMAL.factor) {
                        zoom = Zoom.NORMAL;
                    } else if (zoomFactor > Zoom.NORMAL.factor && zoomFactor <= Zoom.DOUBLE.factor) {
                        zoom = Zoom.DOUBLE;
                    } else {
                        zoom = Zoom.QUADRUPLE;
                    }

                    applyZoom(zoomFactor);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch: its distance and the zoom are recorded, the
                // anchor time is refreshed and any drag is stopped.
                pinchStartDistance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                pinchStartZoom = zoomFactor;

                dragStartPosition = currentTime;
                // Notifies onDragStop even when no drag had started, since setDragging does not
                // compare with the previous state.
                setDragging(false);

                AnalyticsEvents.logEvent(getContext(), AnalyticsEvents.RELECTURE_TIMELINE_PINCH);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the other becomes the drag anchor, so a following
                // one-finger move is measured from where it stands; only pointer indices 0 and 1
                // are considered.
                if (event.getActionIndex() == 0) {
                    touchX = event.getX(1);
                    touchY = event.getY(1);
                } else {
                    touchX = event.getX(0);
                    touchY = event.getY(0);
                }
                break;

            case MotionEvent.ACTION_UP:
                // fin du déplacement de la timeline
                if (dragging) {
                    if (listener != null) {
                        listener.onTouchReleased();
                    }
                    setDragging(false);
                }
                break;
        }

        // eat touch
        return true;
    }

    /**
     * Each call notifies the listener, onDragStart for true and onDragStop for false, even if the
     * state did not change.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (listener != null) {
            if (this.dragging) {
                listener.onDragStart();
            } else {
                listener.onDragStop();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layers are painted back to front: background, two-minute dots, ten-minute ticks with
        // labels, recording bars, the centre cursor and last any overlay, so the overlay dims all
        // of them.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        float xCenter = getWidth() / 2f;
        float yCenter = getHeight() / 2f;

        drawMinorTicks(canvas, xCenter, yCenter);

        drawTimeTicks(canvas, xCenter, yCenter);

        drawVideoSegments(canvas, xCenter);

        // The cursor runs from the top edge down to the vertical centre, where the tick dots are
        // drawn.
        canvas.drawLine(xCenter, 0, xCenter, yCenter, cursorPaint);

                // Reconnecting takes precedence over loading; only loading shows the pulsing
                // progress bar.
                if(reconnecting) {
                    canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
                    canvas.drawText(reconnectText, xCenter, yCenter, overlayTextPaint);
                }else{
                    if (loading) {
                        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
                        canvas.drawText(loadingText, xCenter, yCenter, overlayTextPaint);
                        // The bar spans from the delayed fraction to the main fraction of the
                        // width, progressHeight tall at the bottom edge.
                        canvas.drawRect(delayedPulseFraction * getWidth(), getHeight() - progressHeight, pulseFraction * getWidth(), getHeight(), progressPaint);
                    }
                }
    }

    /**
     * Ticks are anchored at xCenter - scrollOffset, the position of baseTime. The first loop walks
     * left from that tick in ten-minute steps until past the left margin; the second starts one
     * step right and walks right. At 14:37:30 with 3333 ms per pixel and 180 px per tick, the
     * 14:30 tick is 135 px left of centre, 14:40 is 45 px right of it and 14:20 is 315 px left.
     */
    private void drawTimeTicks(Canvas canvas, float xCenter, float yCenter) {
        int tickCount = 0;

        while (xCenter - scrollOffset - pixelsPerTick*tickCount > 0 - edgeMargin) {
            float x = xCenter - scrollOffset - (pixelsPerTick * tickCount);
            calendar.setTimeInMillis(baseTime - (60000 * 10 * tickCount));

            // Full-hour ticks and labels use rouge_clair and the rest white; the colour lives on
            // the shared labelPaint, so it is set again before each tick.
            if(calendar.get(Calendar.MINUTE)==0){
                labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.rouge_clair));
            }else{
                labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.blanc));
            }

            // ticks
            canvas.drawCircle(x, yCenter, tickRadius, labelPaint);
            // labels
            if(calendar.get(Calendar.MINUTE) == 0 || (calendar.get(Calendar.MINUTE) != 0 && zoom != Zoom.FIFTH)) {
                // At FIFTH only full-hour ticks get a label, since the ticks are a fifth as far
                // apart; at the other zooms every tick is labelled.
                canvas.drawText(timeFormat.format(calendar.getTime()), x, labelY, labelPaint);
            }

            tickCount++;
        }

        tickCount = 1;
        // scroll to the right
        while (xCenter -scrollOffset + (pixelsPerTick * tickCount) < getWidth() + edgeMargin) {
            float x = xCenter - scrollOffset + (pixelsPerTick * tickCount);
            calendar.setTimeInMillis(baseTime + (60000 * 10 * tickCount));

            if(calendar.get(Calendar.MINUTE)==0){
                labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.rouge_clair));
            }else{
                labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.blanc));
            }

            // ticks
            canvas.drawCircle(x, yCenter, tickRadius, labelPaint);
            // labels
            if(calendar.get(Calendar.MINUTE) == 0 || (calendar.get(Calendar.MINUTE) != 0 && zoom != Zoom.FIFTH) ) {
                canvas.drawText(timeFormat.format(calendar.getTime()), x, labelY, labelPaint);
            }

            tickCount++;
        }
    }

    private void drawMinorTicks(Canvas canvas, float xCenter, float yCenter) {
        // Dots are a fifth of the tick spacing apart and anchored on the baseTime tick, so with
        // 180 px ticks a 36 px dot spacing puts every fifth dot on a tick; none are drawn at
        // FIFTH.
        if (zoom != Zoom.FIFTH) {
            int dotCount = 0;
            // scroll to the left
            while (xCenter -scrollOffset - (pixelsPerDot * dotCount) > 0 - edgeMargin) {
                float x = xCenter -scrollOffset - (pixelsPerDot * dotCount);
                // points
                canvas.drawCircle(x, yCenter, smallDotRadius, tickPaint);
                dotCount++;
            }
            dotCount = 1;
            // scroll to the right
            while (xCenter -scrollOffset + (pixelsPerDot * dotCount) < getWidth() + edgeMargin) {
                float x = xCenter -scrollOffset + (pixelsPerDot * dotCount);
                // points
                canvas.drawCircle(x, yCenter, smallDotRadius, tickPaint);
                dotCount++;
            }
        }
    }

    private void drawVideoSegments(Canvas canvas, float xCenter) {
        if (PtzGlobalState.companion.getRecordings() != null) {

            // Half the width in time: with xCenter 540 px and 3333 ms per pixel the window is
            // currentTime plus or minus 1799820 ms, about 30 minutes each way.
            long msParEcran = (long) (xCenter * msPerPixel);
            long borneAuDessous = currentTime - msParEcran;
            long borneAuDessus = currentTime + msParEcran;

            for (int i = 0; i < PtzGlobalState.companion.getRecordings().size(); i++) {
                ArrayList<Event2> listeDEvenement = PtzGlobalState.companion.getRecordings().valueAt(i);
                if (listeDEvenement != null) {

                    for (Event2 evenement : listeDEvenement) {

                        // An event is drawn if it starts inside the window, ends inside it or
                        // spans the whole window; events lying wholly outside are skipped.
                        if ((evenement != null && evenement.getDateDebut().getTimeInMillis() > borneAuDessous && evenement.getDateDebut().getTimeInMillis() < borneAuDessus) ||
                                (evenement.getDateFin().getTimeInMillis() > borneAuDessous && evenement.getDateFin().getTimeInMillis() < borneAuDessus) ||
                                (evenement.getDateDebut().getTimeInMillis() < borneAuDessous && evenement.getDateFin().getTimeInMillis() > borneAuDessus)) {

                            // Time converts to x by its distance from currentTime in pixels: an
                            // event that began 10 minutes earlier, at 3333 ms per pixel, starts
                            // 180 px left of centre.
                            float x1 = xCenter - (long) ((double) (currentTime - evenement.getDateDebut().getTimeInMillis()) / msPerPixel);
                            float x2 = xCenter - (long) ((double) (currentTime - evenement.getDateFin().getTimeInMillis()) / msPerPixel);

                            // Events of type DM use the selected colour, all others the idle
                            // colour.
                            Paint paint = evenement.getType() == RecordMode.DM ? selectedVideoPaint : videoPaint;

                            canvas.drawLine(x1, lineY, x2, lineY, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle zoom change.
     *
     * @param zoom a zoom object
     */
    private void setZoom(Zoom zoom) {
        // Writes the shared static level, then applies its exact factor.
        this.zoom = zoom;
        double zf = zoom.factor;
        applyZoom(zf);
    }

    /**
     * Derives the tick geometry from a factor: 60 dp times the factor, rounded, is pixelsPerTick,
     * and a fifth of it is pixelsPerDot. If 60 dp is 180 px, factor 1 gives 180 px ticks, 36 px
     * dots and 3333 ms per pixel; factor 0.2 gives 36 px ticks, 7 px dots and 16666 ms per pixel.
     */
    private void applyZoom(double zf) {
        zoomFactor = zf;
        double minWidth = AppUtils.dpToPx(getContext(),60);
        double width = minWidth * zoomFactor;
        pixelsPerTick = (int) AppUtils.roundDecimal(width, 0);
        pixelsPerDot = (int) (AppUtils.roundDecimal(width, 0) / 5);
        strokeWidth = AppUtils.dpToPx(getContext(),2);

        progressPaint.setStrokeWidth(strokeWidth);
        labelPaint.setStrokeWidth(strokeWidth);
        tickPaint.setStrokeWidth(strokeWidth);
        cursorPaint.setStrokeWidth(strokeWidth);

        // Integer division, so a tick spans ten minutes only approximately: 180 px gives 3333 ms
        // per pixel, 60 ms short per tick.
        msPerPixel = 10 * 60 * 1000 / pixelsPerTick;
        // Setting the same time again recomputes scrollOffset with the new msPerPixel, so the
        // cursor keeps pointing at the same moment while the scale changes.
        setCurrentTime(currentTime);
    }

    /**
     * Set current time and calculate base time
     */
    public void setCurrentTime(final long time) {

        // The time is stored even when detached, so a value set early can still be picked up by
        // the runnable posted in init.
        this.currentTime = time;
        if (!isAttachedToWindow()) {
            return;
        }
        // time to x
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        cal.setTimeInMillis(time);

        // Rounds the minute down to a multiple of ten and, with zero seconds, builds baseTime;
        // scrollOffset is then the remainder in pixels. At 14:37:30 the minute becomes 30,
        // baseTime is 14:30:00 and 450000 ms / 3333 gives 135 px.
        int ticksTen = (int) (cal.get(Calendar.MINUTE) / 10f) * 10;

        // calculate base time
        baseTime = AppUtils.toTimeMillis(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                ticksTen, 0);

        // set scroll offset
        scrollOffset = (long) ((time - baseTime) / (double) msPerPixel);

        // The redraw and onTimeChanged are posted to the main looper, so they run on the UI thread
        // after this call returns, with the time passed in rather than whatever currentTime holds
        // by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (listener != null) {
                    listener.onTimeChanged(time);
                }
            }
        });
    }

    public void setTimeLineListener(TimeLineListener listener) {
        this.listener = listener;
    }

    /**
     * Dropping the shared recordings makes drawing skip every bar and each getVideo lookup return
     * null, and it clears the loading flag.
     */
    public void clearVideos() {
        PtzGlobalState.companion.setRecordings((SparseArray<ArrayList<Event2>>) null);
        loading = false;
        invalidate();
    }

    /**
     * Starts a new search: zoom back to NORMAL, an empty recordings map for addVideo to fill, and
     * the loading overlay with its pulse. addVideo drops events while recordings is null, so this
     * has to run first.
     */
    public void startSearch() {
        AppUtils.logInfo("nouvelleRecherche");
        setZoom(Zoom.NORMAL);
        PtzGlobalState.companion.setRecordings(new SparseArray<ArrayList<Event2>>());
        loading = true;
        pulseAnimator.start();
        postInvalidate();
    }

    /**
     * postInvalidate rather than invalidate, so the flag can be set from any thread.
     */
    public void setReconnexion(boolean reconnexion) {
        this.reconnecting = reconnexion;
        postInvalidate();
    }

    /**
     * Files the event under the day key of its start time; SparseArray.get hands back the new
     * empty list when the day is unknown and put stores it, while for a known day put writes back
     * the same list, so events keep their arrival order within a day.
     */
    public void addVideo(Event2 evenement) {
        if (PtzGlobalState.companion.getRecordings() != null && evenement != null) {
            int cle = calendarToDayKey(evenement.getDateDebut());
            ArrayList<Event2> listeEvenementDuJour = PtzGlobalState.companion.getRecordings().get(cle, new ArrayList<Event2>(1000));
            listeEvenementDuJour.add(evenement);
            PtzGlobalState.companion.getRecordings().put(cle, listeEvenementDuJour);
            postInvalidate();
        }
    }

    public void stopLoadingAnimation() {
        loading = false;
        pulseAnimator.cancel();
        // Both fractions go back to zero after the cancel, so the next run starts from an empty
        // bar.
        pulseFraction = delayedPulseFraction = 0;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pulse set repeats forever, so it is cancelled when the view leaves the window.
        pulseAnimator.cancel();
    }

    /**
     * Day keys of all stored days, sorted ascending, which for yyyyMMdd keys is day order; empty
     * when recordings is null.
     */
    private List<Integer> getTrousseau() {
        if (PtzGlobalState.companion.getRecordings() == null) {
            return new ArrayList();
        }
        List<Integer> listeDesCles = new ArrayList();
        for (int i = 0; i < PtzGlobalState.companion.getRecordings().size(); i++) {
            listeDesCles.add(PtzGlobalState.companion.getRecordings().keyAt(i));
        }
        Collections.sort(listeDesCles);
        return listeDesCles;
    }

    /**
     * Retourne la vidéo qui se trouve au temps courant
     */
    public Event2 getVideoSousCurseur() {
        if (PtzGlobalState.companion.getRecordings() == null) {
            return null;
        }

        Event2 evenement = null;
        Calendar date = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        date.setTimeInMillis(currentTime);

        int cle = calendarToDayKey(date);
        ArrayList<Event2> listeDEvenement = PtzGlobalState.companion.getRecordings().get(cle);
        if (listeDEvenement != null) {
            for (Event2 evt : listeDEvenement) {
                if (currentTime >= evt.getDateDebut().getTimeInMillis() && currentTime <= evt.getDateFin().getTimeInMillis()) {
                    evenement = evt;
                    AppUtils.logInfo("getVideoSousCurseur  =>  ok");
                    break;
                }
            }
        } else {
            AppUtils.logError("getVideoSousCurseur   la liste est nulle pour la cle " + cle);
        }
        if (evenement == null) {
            AppUtils.logInfo("getVideoSousCurseur  =>  null");
        }

        return evenement;
    }

    /**
     * Finds the next event starting after currentTime. Each day list is scanned from its end:
     * every later-starting event replaces the candidate, and the scan stops at the first event
     * starting at or before currentTime once a candidate exists. If a day yields nothing, the next
     * larger day key is tried, until a candidate is found or the keys run out.
     */
    public Event2 getVideoApresCurseur() {
        if (PtzGlobalState.companion.getRecordings() == null) {
            return null;
        }

        Event2 evenement = null;
        Calendar date = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        date.setTimeInMillis(currentTime);

        int cle = calendarToDayKey(date);
        List<Integer> listeDesCles = getTrousseau();

        int indexDesCles = listeDesCles.indexOf(cle);

        do {
            ArrayList<Event2> listeDEvenement = PtzGlobalState.companion.getRecordings().get(cle);
            if (listeDEvenement != null) {
                for (int i = listeDEvenement.size() - 1; i >= 0; i--) {
                    Event2 evt = listeDEvenement.get(i);

                    if (currentTime < evt.getDateDebut().getTimeInMillis()) {
                        evenement = evt;
                    } else if (currentTime >= evt.getDateDebut().getTimeInMillis()) {
                        if (evenement != null) {
                            break;
                        }
                    }
                }
            } else {
                AppUtils.logErrorTagged("relec", "getVideoApresCurseur   la liste est nulle pour la cle " + cle);
            }

            indexDesCles++;
            if (indexDesCles < listeDesCles.size()) {
                cle = listeDesCles.get(indexDesCles);
            }
        } while (indexDesCles < listeDesCles.size() && evenement == null);

        AppUtils.logInfo("getVideoApresCurseur  =>  " + ((evenement == null) ? "null" : "ok"));

        return evenement;
    }

    /**
     * Finds the event to go back to: scanning each day from the start, it keeps the latest event
     * starting more than 3 s before currentTime and stops at the first event starting at or after
     * currentTime once it holds one. Two seconds into a video, its own start is therefore skipped
     * and an earlier event is returned.
     */
    public Event2 getVideoAvantCurseur() {
        if (PtzGlobalState.companion.getRecordings() == null) {
            return null;
        }

        Event2 evenement = null;
        Calendar date = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        date.setTimeInMillis(currentTime);

        int cle = calendarToDayKey(date);
        List<Integer> listeDesCles = getTrousseau();

        int indexDesCles = listeDesCles.indexOf(cle);
        // When the cursor's day has no key, the binarySearch insertion point is used: with keys a,
        // b, d and a missing c, binarySearch returns -3 and the index becomes 2, so after the
        // empty first pass the loop steps down to index 1, day b.
        if (indexDesCles < 0) {
            indexDesCles = -Collections.binarySearch(listeDesCles, cle) - 1;
        }

        do {
            ArrayList<Event2> listeDEvenement = PtzGlobalState.companion.getRecordings().get(cle);
            if (listeDEvenement != null) {
                for (int i = 0; i < listeDEvenement.size(); i++) {
                    Event2 evt = listeDEvenement.get(i);

                    if (currentTime > evt.getDateDebut().getTimeInMillis() + 3000) {
                        evenement = evt;
                    } else if (currentTime <= evt.getDateDebut().getTimeInMillis()) {
                        if (evenement != null) {
                            break;
                        }
                    }
                    // A result found at the last event of the last day ends the search by forcing
                    // the index below zero.
                    if (evenement != null && i == listeDEvenement.size() - 1 && indexDesCles == listeDesCles.size() - 1) {
                        indexDesCles = -1;
                        break;
                    }
                }
            } else {
                AppUtils.logError("getVideoAvantCurseur   la liste est nulle pour la cle " + cle);
            }

            // Days are visited in descending key order.
            indexDesCles--;
            if (indexDesCles >= 0) {
                cle = listeDesCles.get(indexDesCles);
            }
        } while (indexDesCles >= 0 && evenement == null);

        AppUtils.logInfo("getVideoAvantCurseur  =>  " + ((evenement == null) ? "null" : "ok"));

        return evenement;
    }

    /**
     * Moves the cursor to the event's start; a null event is ignored.
     */
    public void seekToVideo(Event2 evenement) {
        if (evenement != null) {
            setCurrentTime(evenement.getDateDebut().getTimeInMillis());
        }
    }

    /**
     * Converts a playback position into timeline time, and does nothing during a drag so player
     * progress does not pull the cursor away from the finger. For G2008Device sources, and for
     * UnsupportedDevice when the static player type is S3, offset is already an absolute time in
     * ms; for the other handled sources it is added to the event start. Any other case leaves the
     * time unchanged.
     */
    public void seekToVideoOffset(Event2 evenement, long offset) {

        if (evenement != null && dragging == false) {
            if (evenement.getSource() instanceof G2008Device) {
                setCurrentTime(offset);
            } else if (evenement.getSource() instanceof HikvisionCamera) {
                setCurrentTime(evenement.getDateDebut().getTimeInMillis() + offset);
            } else if (evenement.getSource() instanceof G2016Device) {
                setCurrentTime(evenement.getDateDebut().getTimeInMillis() + offset);
            } else if (evenement.getSource() instanceof UnsupportedDevice) {

                if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S2) {
                    setCurrentTime(evenement.getDateDebut().getTimeInMillis() + offset);
                } else if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3) {
                    setCurrentTime(offset);
                }
            }


        }

    }

    public long getCurrentPosition(){
        return currentTime;
    }

    /**
     * Day key of the calendar's instant in the Paris zone, whatever zone the calendar itself uses.
     */
    public static int calendarToDayKey(Calendar calendar) {
        return Integer.parseInt(dayFormat.format(calendar.getTime()));
    }

    /**
     * Same key as calendarToDayKey, for a millisecond timestamp.
     */
    public static int timeToDayKey(long time) {
        Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        calendar.setTimeInMillis(time);
        return Integer.parseInt(dayFormat.format(calendar.getTime()));
    }

    /**
     * Zoom available values for {@link TimeLineBar}
     * These are the standard value used in-app
     */
    enum Zoom {

        /**
         * Factors multiply the 60 dp base tick spacing; pinch zoom maps any factor in between back
         * to one of these levels using the thresholds in onTouchEvent.
         */
        FIFTH(0.2),
        NORMAL(1f),
        DOUBLE(2f),
        QUADRUPLE(4f);

        double factor;

        private Zoom(double factor) {
            this.factor = factor;
        }

    }

    /**
     * onTouch receives every touch while no overlay is shown, onTouchReleased ends a drag,
     * onTimeChanged follows each setCurrentTime made while attached, posted to the main thread,
     * and onDragStart and onDragStop mirror each setDragging call.
     */
    public interface TimeLineListener {

        void onTouchReleased();

        void onTouch(View view, MotionEvent event);

        void onTimeChanged(long timeInMillis);

        void onDragStart();

        void onDragStop();
    }
}
