/*
 * Draws a scrollable horizontal time scale centred on a current instant, with recorded segments
 * laid over it, and turns touch, pinch, click, double-tap and direction-key input into seeks and
 * zoom changes. Every move goes through seekTo. It sets currentTime, floors it to the ten-minute
 * mark lineCenterTime, stores the pixel gap to that mark in scrollOffset, then posts a redraw and
 * an onPositionChanged callback. applyScale derives the pixel spacing and msPerPixel that seekTo
 * and the drawing code depend on, so it must run before any seek is drawn. Recordings live in the
 * shared PtzGlobalState map, keyed by int day keys: startSearch creates it, addSearchResult fills
 * it, clearSearch nulls it, and the lookup methods find the record under, after or before the
 * cursor.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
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

import eu.dallevo.android.myvizeo.R;
import androidx.core.content.ContextCompat;

import unnamed.AppUtils;
import unnamed.Direction;
import unnamed.Event2;
import unnamed.G2008Device;
import unnamed.G2016Device;
import unnamed.G2018VideoDevice;
import unnamed.HikvisionCamera;
import unnamed.PtzGlobalState;
import unnamed.RecordMode;
import unnamed.UnsupportedDevice;

public class TVTimeLineBar extends View {

    /**
     * Static, so the zoom step is shared by every instance and kept across view recreation. It
     * decides whether minor ticks and non-hour labels are drawn, how far a direction press jumps
     * and which step a click selects next.
     */
    private static Zoom zoom = Zoom.ZOOM_1;
    private Paint backgroundPaint, overlayPaint, focusedBackgroundPaint, progressPaint, timeTextPaint, tickPaint, centerLinePaint, searchPaint, searchPaintHighlight, overlayTextPaint;
    /**
     * Derived by applyScale: minorTickSpacing (declared below) is the pixel width of ten minutes,
     * tickSpacing is one fifth of it, and msPerPixel is how many milliseconds one pixel covers.
     */
    private int strokeWidth, tickSpacing, progressBarHeight, tickRadius, smallTickRadius, msPerPixel, labelBaselineY, searchLineY;

    private boolean loading = false, reconnecting = false;

    private float pulseFrontAlpha, pulseBackAlpha, touchDownX, touchDownY, dragDeltaX;
    private double pinchStartDistance, pinchStartScale;
    private int minorTickSpacing;
    private int edgeMargin;
    /**
     * lineCenterTime is currentTime floored to ten minutes, and scrollOffset is the pixel distance
     * from that mark to the centre line. dragStartTime is the time a drag or pinch measures from.
     */
    private long currentTime, dragStartTime, lineCenterTime, scrollOffset;
    private Calendar calendar;
    private SimpleDateFormat timeFormat;
    private TimeLineListener listener;

    /**
     * Continuous scale, which a pinch can set to any value between the zoom steps. zoom only holds
     * the nearest step.
     */
    private double scale = zoom.scale;
    private int tickIntervalMs = 1000;
    private String labelText, reconnectText;
    private ValueAnimator forwardAnimatorUnused;
    private Handler     handler;      
    private AnimatorSet    pulseAnimator;
    private GestureDetector gestureDetector;
    private boolean dragging;
    
    
    /**
     * Re-posts itself each time it runs, so once posted it keeps advancing until it is removed
     * from handler.
     */
    private Runnable clockTicker = new Runnable() {
        @Override public void run() {
            // 1) on avance d’1 s
            seekTo(currentTime + 1_000);
            // 2) on planifie la prochaine seconde
            handler.postDelayed(this, tickIntervalMs);
        }
    };
    
    /**
     * Seeks 5 s before dragStartTime and re-posts itself every 100 ms, so it repeats until removed
     * from handler.
     */
    private Runnable rewindRunner = new Runnable() {
        @Override public void run() {
           long t=   dragStartTime - 5000 ;
                 seekTo(t);
            handler.postDelayed(rewindRunner, 100);    // 100 ms pour 5 s
        }
    };
    
    private Runnable forwardRunner = new Runnable() {
        @Override public void run() {
            long t=   dragStartTime + 5000 ;
            seekTo( t);
            handler.postDelayed(forwardRunner, 100);    // 100 ms pour 5 s
        }
    };
    

    /**
     * The yyyyMMdd text is read as an int, so day keys sort in calendar order. This is what
     * getTrousseau and the before/after lookups rely on.
     */
    public static final SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Callbacks run on the main thread. onPositionChanged is posted after each seek made while
     * attached, and onDragStart/onDragStop fire on every setDragging call, even if the state is
     * unchanged.
     */
    public interface TimeLineListener {
        void onTouch(View v, MotionEvent event);

        void onPositionChanged(long timestamp);

        void onDragStart();

        void onDragStop();

        void onRelease();
    }

    /**
     * Each scale multiplies the 60 dp that ten minutes take at scale 1. Ordinal order sets the
     * cycle used by click and double-tap.
     */
    enum Zoom {
        ZOOM_0_2(0.2), ZOOM_1(1), ZOOM_2(2), ZOOM_4(4);

        double scale;

        Zoom(double scale) {
            this.scale = scale;
        }

    }

    public TVTimeLineBar(Context context) {
        super(context);
        init();
    }

    public TVTimeLineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVTimeLineBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets up paints, dimensions, gestures and animators, then applies the current static zoom.
     * The view must be built with an Activity context, because several dpToPx calls cast
     * getContext() to Activity.
     */
    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        // initialize
        //   global time
        calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        //   paints
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.backgroundTimeLine));

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.backgroundTimeLine));
        overlayPaint.setAlpha(235);

        focusedBackgroundPaint = new Paint();
        focusedBackgroundPaint.setStyle(Paint.Style.FILL);
        focusedBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.focusedBackgroundTimeLine));

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressTimeLine));
        progressPaint.setStyle(Paint.Style.FILL);

        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.normalTimeLine));
        timeTextPaint.setStyle(Paint.Style.FILL);
        // The cast throws ClassCastException if the view is inflated with a non-Activity context.
        timeTextPaint.setTextSize(AppUtils.dpToPx((Activity) getContext(), 12));
        timeTextPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(ContextCompat.getColor(getContext(), R.color.fourthTimeLine));
        tickPaint.setStyle(Paint.Style.FILL);

        centerLinePaint = new Paint();
        centerLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.normalTimeLine));
        centerLinePaint.setStyle(Paint.Style.FILL);

        searchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        searchPaint.setColor(ContextCompat.getColor(getContext(), R.color.normalRecordTimeLine));
        searchPaint.setStyle(Paint.Style.STROKE);
        searchPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        searchPaintHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
        searchPaintHighlight.setColor(ContextCompat.getColor(getContext(), R.color.DMRecordTimeLine));
        searchPaintHighlight.setStyle(Paint.Style.STROKE);
        searchPaintHighlight.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        overlayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.normalTimeLine));
        overlayTextPaint.setStyle(Paint.Style.FILL);
        overlayTextPaint.setTextSize(AppUtils.dpToPx(getContext(), 16));
        overlayTextPaint.setTextAlign(Paint.Align.CENTER);
        overlayTextPaint.setShadowLayer(10, 0.5f, 0.5f, ContextCompat.getColor(getContext(), R.color.backgroundTimeLine));

        //   dimensions values
        progressBarHeight = AppUtils.dpToPx(getContext(), 4);
        tickRadius = AppUtils.dpToPx(getContext(), 3);
        smallTickRadius = AppUtils.dpToPx(getContext(), 2);
        edgeMargin = AppUtils.dpToPx(getContext(), 24);

        //   text labels
        labelText = getResources().getString(R.string.application_timeline_load_records);
        reconnectText = getResources().getString(R.string.application_timeline_reconnection);

        //   cursor motion animation
        forwardAnimatorUnused = ValueAnimator.ofObject(new TypeEvaluator<Long>() {
            public Long evaluate(float fraction, Long startValue, Long endValue) {
                return (long) ((double) (endValue - startValue) * fraction); //on peut fractionner le temps.
            }
        });
        forwardAnimatorUnused.setDuration(250);
        forwardAnimatorUnused.setInterpolator(new DecelerateInterpolator());
        forwardAnimatorUnused.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long timeStamp = (long) animation.getAnimatedValue(); //on avance d'un timestamp fractionné pour pour créer un effet d'animation dans la timeline.
                currentTime = timeStamp;
                invalidate();
            }
        });


        //   touch screen events
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Cycles through the zoom steps in enum order and wraps from ZOOM_4 back to ZOOM_0_2.
            // Returning false lets the event go on.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // switch to next zoom level on double‐tap
                int nextOrdinal = zoom.ordinal() + 1;
                if (nextOrdinal >= Zoom.values().length) nextOrdinal = 0;
                setZoom(Zoom.values()[nextOrdinal]);
                return false;
            }
        };

        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Uses the same cycle as the double-tap. onTouchEvent never calls super, so touches do not
        // route through View's own click handling to reach this listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to next zoom level on click
                int nextOrdinal = zoom.ordinal() + 1;
                if (nextOrdinal >= Zoom.values().length) nextOrdinal = 0;
                setZoom(Zoom.values()[nextOrdinal]);
            }
        });

        // Created before setZoom, whose seekTo posts redraws to this handler once the view is
        // attached.
        handler=new Handler(Looper.getMainLooper());
        // first configuration
        setZoom(zoom);

        //place the cursor on launch
        post(new Runnable() {
            @Override
            public void run() {
                // Runs once the view is attached. A currentTime still at 0 means no seek happened
                // yet, so it jumps to now. Otherwise it re-seeks so the offsets skipped while
                // detached get computed.
                if(currentTime==0)
                    seekTo(System.currentTimeMillis());
                else
                    seekTo(currentTime);
            }
        });


        //   initialize progress animation values
        ValueAnimator backToFrontAnimator = ValueAnimator.ofFloat(0,1);
        // Both animators swing 0→1→0 forever. Their values are the right and left edges of the
        // loading band drawn in onDraw.
        backToFrontAnimator.setDuration(1500);
        backToFrontAnimator.setRepeatCount(ValueAnimator.INFINITE);
        backToFrontAnimator.setRepeatMode(ValueAnimator.REVERSE);
        backToFrontAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        backToFrontAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                    pulseFrontAlpha = (float) animation.getAnimatedValue();
                    invalidate();
                }
        });
        // The 300 ms delay keeps this edge behind the first one, so the band has width and appears
        // to move.
        ValueAnimator frontToBackAnimator = ValueAnimator.ofFloat(0,1);
        frontToBackAnimator.setDuration(1500);
        frontToBackAnimator.setStartDelay(300);
        frontToBackAnimator.setRepeatCount(ValueAnimator.INFINITE);
        frontToBackAnimator.setRepeatMode(ValueAnimator.REVERSE);
        frontToBackAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        frontToBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulseBackAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Started by startSearch and cancelled by stopSearch and on detach.
        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(backToFrontAnimator, frontToBackAnimator);
    }

    @Override
    protected void onMeasure(int a, int b) {
        super.onMeasure(a, b);
        labelBaselineY = (int) (getMeasuredHeight() / 4.0 * 3) + AppUtils.dpToPx(getContext(), 6);
        searchLineY = AppUtils.dpToPx(getContext(), 4);
    }

    /**
     * Ignored while reconnecting or loading. Touch input is not gated by these flags. Each press
     * calls setDragging(true) again, so onDragStart fires on every press, repeats included.
     */
    public void onDirectionPressed(Direction direction) {
    	AppUtils.logInfo("jappuis sur "+direction.name());
        if (reconnecting || loading)
            return;
   
            // The jump is measured from the position at press time. A direction other than Gauche
            // or Droite still starts a drag but seeks nothing.
            dragStartTime = currentTime;
            setDragging(true);


        if (direction == Direction.Gauche) {
            // The step shrinks as zoom grows: ZOOM_1 jumps 30 000 ms, ZOOM_4 jumps 7 500 ms,
            // ZOOM_0_2 jumps 150 000 ms.
            long rewindTime = (int) (30000.0 / zoom.scale); // 30 s divided by the zoom scale
            seekTo(dragStartTime - rewindTime);
        } else if (direction == Direction.Droite) {
            long forwardTime = (int) (30000.0 / zoom.scale); // 30 s divided by the zoom scale
            seekTo(dragStartTime + forwardTime);
        }
    }

    /**
     * Only ends a drag that a press started, so a stray release sends no onRelease.
     */
    public void onDirectionReleased(Direction direction) {
    	AppUtils.logInfo("je relache  "+direction.name());
        if (!dragging)
            return;
        if (listener != null)
            listener.onRelease();
        setDragging(false);
    }

    //  Comportement au toucher du Time Line
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first so double-taps are caught, then the listener
        // gets the raw event, then drag and pinch are handled. Returning true keeps the gesture's
        // later events coming here.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        if (listener != null)
            listener.onTouch(this, event);

        switch (event.getActionMasked()) {

            //First finger DOWN: always init drag
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Stores the anchor for a possible drag. Nothing seeks until a move passes the
                // threshold.
                dragStartTime = currentTime;
                // wait for MOVE or POINTER_DOWN
                break;

            //Secondary finger up: the remaining finger becomes the reference
            case MotionEvent.ACTION_POINTER_UP:
                // Only touchDownX/Y are re-anchored. dragStartTime keeps the value from the pinch
                // start, so a one-finger drag resumes from that time.
                if (event.getActionIndex() == 0) {
                    //The lifted finger was index 0, so keep index 1
                    touchDownX = event.getX(1);
                    touchDownY = event.getY(1);
                } else {
                    touchDownX = event.getX(0);
                    touchDownY = event.getY(0);
                }
                break;

            //Additional finger DOWN: start pinch-to-zoom
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pointers 0 and 1 give the starting finger distance that later moves are divided
                // by. Ending the drag here fires onDragStop.
                pinchStartDistance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                pinchStartScale = scale;
                dragStartTime = currentTime;
                setDragging(false);
                break;


            //Dragging or pinching while moving
            case MotionEvent.ACTION_MOVE:
                // Moving the finger right gives a positive delta and seeks back in time. At 5 000
                // ms per pixel, 30 px to the right means 150 000 ms earlier than dragStartTime.
                if (event.getPointerCount() == 1) {
                    //One finger pressed: dragging time line
                    dragDeltaX = event.getX() - touchDownX;
                    // Movement of 6 raw pixels or less counts as no drag. A tap then seeks
                    // nothing, and since no drag starts, ACTION_UP does not fire onRelease.
                    if (Math.abs(dragDeltaX) > 6) {
                        if (!dragging)
                            setDragging(true);
                        long seekTime = (long) (dragDeltaX * msPerPixel);
                        seekTo(dragStartTime - seekTime);
                    }
                } else if (event.getPointerCount() == 2) {
                    //Two fingers pressed: pinching
                    double pinchDistance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                    // The scale follows the ratio of finger distances. Starting at scale 1,
                    // spreading from 200 px to 300 px gives 1.5, which falls into the ZOOM_2
                    // bucket below.
                    double scaleFactor = pinchDistance / pinchStartDistance;
                    scale = pinchStartScale * scaleFactor;
                    // Keep scale between 0.2 and 4.0
                    scale = Math.max(0.2f, Math.min(scale, 4f));
                    //Also set the zoom step matching the scale
                    if (scale < 0.65f)
                        zoom = Zoom.ZOOM_0_2;
                    else if (scale >= 0.65f && scale <= 1f)
                        zoom = Zoom.ZOOM_1;
                    else if (scale > 1f && scale <= 2f)
                        zoom = Zoom.ZOOM_2;
                    else
                        zoom = Zoom.ZOOM_4;
                    // The exact pinched scale is applied, not the bucket's value. The bucket only
                    // changes label/tick policy, the direction step and the next click step.
                    applyScale(scale);
                }
                break;

            //On up, if we were dragging, call listener
            case MotionEvent.ACTION_UP:
                // onRelease is sent only when a real drag happened.
                if (dragging) {
                    if (listener != null)
                        listener.onRelease();
                    setDragging(false);
                }
                break;
        }
        return true;
    }

    /**
     * Always notifies the listener, even when the value does not change.
     */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (listener != null)
            if (this.dragging)
                listener.onDragStart();
            else listener.onDragStop();
    }

    /**
     * Paint order sets what covers what: background, ticks, labels, recordings, centre line, then
     * the reconnect or loading overlay on top. Reconnecting wins over loading.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isFocused()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), focusedBackgroundPaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        }

        // The centre of the width is where currentTime sits, and half the height is where ticks
        // and label dots sit.
        float halfWidth = getWidth() / 2f;
        float lineY = getHeight() / 2f;
        drawTicks(canvas, halfWidth, lineY);                   //draw all small ticks
        drawTimeLabels(canvas, halfWidth, lineY);           //draw all time indicators on the timeline
        drawSearchResults(canvas, halfWidth);

        canvas.drawLine(halfWidth, 0, halfWidth, lineY, centerLinePaint);    //draw the center line, where the timeline is pointing at


        if (reconnecting) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            canvas.drawText(reconnectText, halfWidth, lineY, overlayTextPaint);
        } else if (loading) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            canvas.drawText(labelText, halfWidth, lineY, overlayTextPaint);
            // The band spans from the back alpha to the front alpha as fractions of the width,
            // drawn along the bottom progressBarHeight pixels.
            canvas.drawRect(getWidth() * pulseBackAlpha, getHeight() - progressBarHeight, getWidth() * pulseFrontAlpha, getHeight(), progressPaint);
        }
    }

    /**
     * Draws a dot, and possibly a label, at every ten-minute mark that falls within edgeMargin of
     * the screen. Marks are placed from the floored mark at center - scrollOffset and step
     * minorTickSpacing pixels per ten minutes.
     */
    private void drawTimeLabels(Canvas canvas, float center, float lineY) {
        // Go to the past (to the left)
        int i = 0;
        while (true) {
            // i = 0 is lineCenterTime itself, so the left pass also draws the mark the right pass
            // starts after.
            float x = center - scrollOffset - (float) minorTickSpacing * i;
            // edgeMargin lets a mark just off the edge still draw, so its centred label slides in
            // instead of popping.
            if (x > 0 - edgeMargin) {
                // Mark i to the left is i × 600 000 ms before lineCenterTime, because each
                // minorTickSpacing step is ten minutes.
                calendar.setTimeInMillis(lineCenterTime - (600_000 * i));
                if (calendar.get(Calendar.MINUTE) == 0) {
                    timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressTimeLine));
                } else {
                    timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.normalTimeLine));
                }

                canvas.drawCircle(x, lineY, tickRadius, timeTextPaint);

                // Hour marks are always labelled. Other marks are labelled unless the zoom step is
                // ZOOM_0_2, where marks are too close for text.
                if (calendar.get(Calendar.MINUTE) == 0 || (calendar.get(Calendar.MINUTE) != 0 && zoom != Zoom.ZOOM_0_2)) {
                    canvas.drawText(timeFormat.format(calendar.getTime()), x, labelBaselineY, timeTextPaint);
                }
            } else {
                break;
            }
            i++;
        }

        // Go further in the future (to the right)
        i = 1;
        while (true) {
            // Mirrors the left pass, starting at i = 1 to the right of the floored mark.
            float x = center - scrollOffset + (float) minorTickSpacing * i;
            if (x < getWidth() + edgeMargin) {
                calendar.setTimeInMillis(lineCenterTime + (600_000 * i));
                if (calendar.get(Calendar.MINUTE) == 0) {
                    timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.progressTimeLine));
                } else {
                    timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.normalTimeLine));
                }

                canvas.drawCircle(x, lineY, tickRadius, timeTextPaint);

                if (calendar.get(Calendar.MINUTE) == 0 || (calendar.get(Calendar.MINUTE) != 0 && zoom != Zoom.ZOOM_0_2)) {
                    canvas.drawText(timeFormat.format(calendar.getTime()), x, labelBaselineY, timeTextPaint);
                }
            } else {
                break;
            }
            i++;
        }
    }

    /**
     * Small dots every tickSpacing pixels (two minutes) from the same origin as the labels, left
     * out entirely at ZOOM_0_2.
     */
    private void drawTicks(Canvas canvas, float center, float lineY) {
        //   draw ticks

        if(zoom!= Zoom.ZOOM_0_2){
        // Go to the past (to the left)
        int i = 0;
        while (true) {
            // tickSpacing must be above zero, or this loop never leaves the screen bounds and
            // never ends.
            float x = center - scrollOffset - (float) tickSpacing * i;

            if (x > 0 - edgeMargin) {
                canvas.drawCircle(x, lineY, smallTickRadius, tickPaint);
            } else {
                break;
            }
            i++;
        }

        // Go further in the future (to the right)
        i = 1;
        while (true) {
            float x = center - scrollOffset + (float) tickSpacing * i;
            if (x < getWidth() + edgeMargin) {
                canvas.drawCircle(x, lineY, smallTickRadius, tickPaint);
            } else {
                break;
            }
            i++;
        }
        }

    }


    // show search results
    private void drawSearchResults(Canvas canvas, float center) {
        //  Si la liste des résultat de recherche est pas nulle
        if (PtzGlobalState.companion.getRecordings() == null)
            return;

        // Half the screen width in milliseconds. With centre 540 px at 5 000 ms per pixel, the
        // window is currentTime ± 2 700 000 ms.
        long screenWidthMilis = (long) (msPerPixel * center);
        // A record is drawn if its start or end lies inside this window, or if it starts before
        // and ends after it.
        long windowStart = currentTime - screenWidthMilis, windowEnd = currentTime + screenWidthMilis;

            for (int i = 0; i < PtzGlobalState.companion.getRecordings().size(); i++) {
                List<Event2> videoRecords = PtzGlobalState.companion.getRecordings().valueAt(i);

                if (videoRecords != null)
                    for (Event2 videoRecord : videoRecords) {
                        // Vérifier si l'enregistrement est visible dans la fenêtre actuelle
                        if ((videoRecord != null &&
                                videoRecord.getDateDebut().getTimeInMillis() > windowStart &&
                                        videoRecord.getDateDebut().getTimeInMillis() < windowEnd) ||
                                (videoRecord.getDateFin().getTimeInMillis() > windowStart &&
                                        videoRecord.getDateFin().getTimeInMillis() < windowEnd) ||
                                (videoRecord.getDateDebut().getTimeInMillis() < windowStart &&
                                        videoRecord.getDateFin().getTimeInMillis() > windowEnd)) {

                            // Converts times to x by measuring back from the centre. A record that
                            // started 100 000 ms before currentTime at 5 000 ms per pixel begins
                            // 20 px left of the centre.
                            float startX = center - (long) ((double) (currentTime - videoRecord.getDateDebut().getTimeInMillis()) / msPerPixel);
                            float endX = center - (long) ((double) (currentTime - videoRecord.getDateFin().getTimeInMillis()) / msPerPixel);
                            // Records of type DM get the highlight colour. All others use the
                            // normal record colour.
                            Paint paint = videoRecord.getType() == RecordMode.DM ? searchPaintHighlight : searchPaint; //   Si l'enregistrement est un crêneau de détection de mouvement

                            canvas.drawLine(startX, searchLineY, endX, searchLineY, paint);
                        }
                    }
            }
    }

    /**
     * Stores the step in the static field before applying it, so every instance and later clicks
     * see the new step.
     */
    private void setZoom(Zoom zoomValue) {
        // Set the zoom values to the global object, then apply it to the timeline
        zoom = zoomValue;
        applyScale(zoomValue.scale);
    }

    /**
     * Recomputes spacing from the given scale and re-seeks so offsets match. Example: if dpToPx
     * gives 120 px for 60 dp, scale 1 gives minorTickSpacing 120, tickSpacing 24 and 600 000 / 120
     * = 5 000 ms per pixel.
     */
    private void applyScale(double scale) {
        this.scale = scale;
        // 60 pixels x scale factor for ten minutes
        double pixelsByTenMinutes = AppUtils.dpToPx((Activity) getContext(), 60) * scale;
        // minorTickSpacing must stay above zero, because msPerPixel divides by it below with
        // integer division.
        minorTickSpacing = (int) AppUtils.roundDecimal(pixelsByTenMinutes, 0);
        // One fifth of ten minutes, so a minor tick marks every two minutes.
        tickSpacing = (int) (AppUtils.roundDecimal(pixelsByTenMinutes, 0) / 5.0);
        strokeWidth = AppUtils.dpToPx((Activity) getContext(), 2);
        progressPaint.setStrokeWidth(strokeWidth);
        timeTextPaint.setStrokeWidth(strokeWidth);
        tickPaint.setStrokeWidth(strokeWidth);
        centerLinePaint.setStrokeWidth(strokeWidth);

        //   scale changed, time step needs recalculate between each pixel
        msPerPixel = 600_000 / minorTickSpacing;

        //   refresh timeline
        seekTo(currentTime);
    }

    /**
     * Always stores the position. Offsets and the redraw are only computed while attached, so the
     * launch runnable in init re-seeks once attachment happens.
     */
    public void seekTo(final long position) {
        currentTime = position;

        if (!isAttachedToWindow())
            return;

        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        c.setTimeInMillis(position);
        // Floors the minute to a multiple of ten: minute 37 gives (int) 3.7 × 10 = 30.
        int minutes = (int) ((c.get(Calendar.MINUTE)) / 10.0) * 10;
        lineCenterTime = AppUtils.toTimeMillis(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                minutes, 0);

        // Pixels between the ten-minute mark and the cursor: 440 000 ms past the mark at 5 000 ms
        // per pixel gives 88 px, shifting the marks 88 px left.
        scrollOffset = (long) ((double) (position - lineCenterTime) / msPerPixel);
        // Posting puts the redraw and the listener call on the main thread, whatever thread the
        // seek came from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (listener != null)
                    listener.onPositionChanged(position);
            }
        });
    }

    public void setTimeLineListener(TimeLineListener listener) {
        this.listener = listener;
    }
    
    
    /**
     * Nulling the shared map makes drawing skip recordings, makes the lookups return null and
     * makes addSearchResult drop records until startSearch makes a new map.
     */
    public void clearSearch() {
    	PtzGlobalState.companion.setRecordings((SparseArray) null);
        loading = false;

        invalidate();
	}
    
    
    /**
     * Resets to ZOOM_1, replaces the shared map with an empty one so earlier results vanish, and
     * shows the loading overlay with its moving band.
     */
    public void startSearch() {
        AppUtils.logInfo("nouvelleRecherche");
        setZoom(Zoom.ZOOM_1);                           //  on force le niveau de zoom a sa valeur initiale
        
      
         
        // A map must exist before addSearchResult is called, or results are dropped.
        PtzGlobalState.companion.setRecordings(new SparseArray<>());
        
        //   on active l'animation
        loading = true;
        
        
        //   Launch pulse animation, and invalidate the timeline to be redrawed
        pulseAnimator.start();

        postInvalidate();
	}
    
    

    /**
     * While true, onDraw covers the timeline with the reconnect text and direction presses are
     * ignored.
     */
    public void setReconnexion(boolean isReconnexion) {
        reconnecting = isReconnexion;
        postInvalidate();
    }

    //   Add search result from video list associated with one list of records in one day
    public void addSearchResult(Event2 videoRecord) {
        
        AppUtils.logInfo("ajoutRecherche debut= "+AppUtils.dateTimeFormat.format(videoRecord.getDateDebut().getTime()) + "      fin= "+AppUtils.dateTimeFormat.format(videoRecord.getDateFin().getTime()));
        //   Si la liste des enregistrements est nulle || l'objet vidéo est nul
        if (PtzGlobalState.companion.getRecordings() == null || videoRecord==null )
            return;
        // Records are filed under the day their start falls on, so one running past midnight sits
        // only in its start day's list.
        int	key = toDayKey(videoRecord.getDateDebut()) ;
        // Returns the day's existing list, or the new empty one when the key is absent. Records
        // are appended in arrival order, which the lookup methods treat as start order.
        List<Event2> videosOfTheKey = PtzGlobalState.companion.getRecordings().get(key, new ArrayList<>(1000)); //qd les vidéos sont pas null, on obtient la liste de vidéos associé à la clé
        videosOfTheKey.add(videoRecord);
        // Putting the list back stores it for a new day. For an existing day it replaces the entry
        // with the same list.
        PtzGlobalState.companion.getRecordings().put(key, (ArrayList<Event2>) videosOfTheKey);                 //on ajoute la liste contennat le videoRecord
        AppUtils.logInfo("ajouter a la recherche, key="+key+"     size="+videosOfTheKey.size()+"");
        //   everything is ok, show record now
        postInvalidate();
    }

    /**
     * Zeroing both alphas after cancel keeps a stale band from being drawn if loading is set
     * again.
     */
    public void stopSearch() {
        loading = false;
        pulseAnimator.cancel();
        pulseBackAlpha = 0;
        pulseFrontAlpha = 0;
        postInvalidate();
    }

    /**
     * Stops the pulse updates, which would otherwise keep calling invalidate on a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        pulseAnimator.cancel();
    }

    
      
    
    
    /**
     * Returns the map's day keys sorted ascending, or an empty list when there is no map. The
     * before/after lookups step through days with it.
     */
    private List<Integer> getTrousseau(  ){
      List<Integer>  keys=new ArrayList<>();
      if( PtzGlobalState.companion.getRecordings() == null)
    	  return keys;
      
      for(int i=0; i<PtzGlobalState.companion.getRecordings().size(); i++){
          keys.add(PtzGlobalState.companion.getRecordings().keyAt(i));
      }

      Collections.sort(keys);
      return keys;
    }
    
    
    
    
    
    /**
     * Only looks in the cursor's own day list and returns the first record, in list order, whose
     * start and end bounds (both inclusive) contain currentTime. A record that began on the
     * previous day is not found.
     */
    public Event2 getVideoSousCurseur() {
    	
    	
        if (PtzGlobalState.companion.getRecordings() == null) {
            return null;
        }
        
              

         Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
         calendar.setTimeInMillis(currentTime);
         
         // The key comes from dayKeyFormat, so the Calendar's zone is not used here, only its
         // instant.
         int key = toDayKey(calendar);//   get key of the day associated with video records
         
         List<Event2> mVideosOfKey = PtzGlobalState.companion.getRecordings().get(key);    //on obtient la liste des vidéos dont la clé est identique


         if( mVideosOfKey != null )
        	 {

        	 for(int i=0;i<mVideosOfKey.size(); i++)
        	 { // parcours forward
        		 Event2 videoRecord = mVideosOfKey.get(i);

        		 if ( currentTime >= videoRecord.getDateDebut().getTimeInMillis() && currentTime <= videoRecord.getDateFin().getTimeInMillis() ) {
        			 AppUtils.logInfo("getVideoSousCurseur  =>  ok");
        			 return videoRecord;
        		 }
        	 }

        	 }
        	  else {
        	 AppUtils.logError("getVideoSousCurseur   la liste est nulle pour la cle "+key);
        	 }
         
         
            
        
         AppUtils.logInfo("getVideoSousCurseur  =>  null");
         return null;
    }

    
    
    
    
    
    
    
    /**
     * Finds the record with the earliest start after the cursor, assuming each day list is in
     * start order. It searches the cursor's day first, then each later key in sorted order.
     */
    public Event2 getVideoApresCurseur() {
    	if (PtzGlobalState.companion.getRecordings() == null)
            return null;
    	
    	Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        calendar.setTimeInMillis(currentTime);
        
        int key = toDayKey(calendar);//   get key of the day associated with video records        
        Event2 nearestVideo = null;    
        List<Integer> trousseau=getTrousseau();        
        // indexOf gives -1 when the cursor's day has no key. After the first pass, ++ then moves
        // to index 0, the smallest key.
        int keyIndice=trousseau.indexOf(key);
        
        do {       	
            List<Event2> mVideosOfKey = PtzGlobalState.companion.getRecordings().get(key);    //on obtient la liste des vidéos dont la clé est identique           
            if( mVideosOfKey != null )
            	 {          		
           	 // Going backwards, each later-starting record overwrites the candidate until one at
           	 // or before the cursor is reached. For starts 10:00, 10:30, 11:00 and a cursor at
           	 // 10:15, it ends with 10:30.
           	 for(int i= mVideosOfKey.size()-1; i>=0 ; i--)
           	 { // parcours backward
           		 Event2 videoRecord = mVideosOfKey.get(i);           	    
           		 // Si la vidéo commence après le temps actuel
           		     if ( currentTime < videoRecord.getDateDebut().getTimeInMillis())
           			 {          			     		  
           			     nearestVideo = videoRecord;
           			 }
           		 else if ( currentTime >= videoRecord.getDateDebut().getTimeInMillis() && nearestVideo != null )
           		 {
           			 
           			 break;
           		 }

           	 }
            	 }else {
            		 AppUtils.logErrorTagged("relec", "getVideoApresCurseur   la liste est nulle pour la cle "+key);
            	 }       
            
            // Moves to the next day key. Once past the last key the loop ends, even with no match.
            if (++keyIndice<trousseau.size())
                      key=trousseau.get(keyIndice);
            
        }
        while( keyIndice<trousseau.size() && nearestVideo==null );
        
        AppUtils.logInfo("getVideoApresCurseur  =>  "+(nearestVideo == null ? "null" : "ok"));        
        return nearestVideo;
    }
    
    
    
    

    /**
     * Finds the latest record starting more than 3 s before the cursor. It scans the cursor's day
     * forward, then earlier days from the largest smaller key down.
     */
    public Event2 getVideoAvantCurseur() {
    	if (PtzGlobalState.companion.getRecordings() == null)
            return null;
    	
    	Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        calendar.setTimeInMillis(currentTime);
        
        int key = toDayKey(calendar);//   get key of the day associated with video records
        
        Event2 nearestVideo = null;  
        List<Integer> trousseau=getTrousseau();        
        // A missing day gives the insertion point. With keys [A, C] and cursor day B, index 1: the
        // first pass finds no list for B, then the decrement moves to A.
        int keyIndice=Collections.binarySearch(trousseau, key);
        if (keyIndice<0)
            keyIndice=-keyIndice-1;
        do
        {
            List<Event2> mVideosOfKey = PtzGlobalState.companion.getRecordings().get(key);    //on obtient la liste des vidéos dont la clé est identique
            if( mVideosOfKey != null )
            for(int i=0; i < mVideosOfKey.size() ; i++){
            { // parcours forward
            	Event2 videoRecord = mVideosOfKey.get(i);           	    
                 // The 3 s margin skips a record that has only just started playing. At 10:30:02
                 // with records at 10:00 and 10:30, the result is 10:00. Records starting within
                 // those 3 s match neither branch.
                 if( currentTime > videoRecord.getDateDebut().getTimeInMillis()  + 3000) //pour laisser les 3 secondes ne pas tenir compte hors du curseur.
                                 {
                	 nearestVideo = videoRecord;
                	 }
                 else if ( currentTime <= videoRecord.getDateDebut().getTimeInMillis() && nearestVideo != null  ) {
                                 break;
                                }
                 // A match at the last record of the last day ends the search at once by forcing
                 // keyIndice below zero.
                 if(nearestVideo!=null  && i==(mVideosOfKey.size()-1) && keyIndice==(trousseau.size()-1) ) {
                         keyIndice=-1;
                         break;
                                 }

            }
            }else { AppUtils.logError("getVideoAvantCurseur   la liste est nulle pour la cle "+key);  }

            // Steps back one day key. Reaching index below zero stops the loop.
            if (--keyIndice>=0)
                   key=trousseau.get(keyIndice);
               
        }
        while( keyIndice>=0 && nearestVideo==null );
        AppUtils.logInfo("getVideoAvantCurseur  =>  "+(nearestVideo == null ? "null" : "ok"));
        return nearestVideo;
    }


    
    
    
    /**
     * A null record leaves the position unchanged.
     */
    public void seekToVideo(Event2 videoRecord) {
        if (videoRecord != null)
            seekTo(videoRecord.getDateDebut().getTimeInMillis());
    }

    /**
     * Ignored while dragging, so playback updates do not pull the cursor away from the user's
     * drag. Which case applies is chosen by the record source's runtime type.
     */
    public void seekToVideoOffset(Event2 videoRecord, long offset) {
        if (videoRecord != null && !dragging) {
            // For a G2008 record and for an UnsupportedDevice record in mode S3, offset is used as an absolute
            // timestamp. For the other record types it is added to the record start. A
            // record of an UnsupportedDevice in any other mode causes no seek.
            if (videoRecord.getSource() instanceof G2008Device)
                seekTo(offset);
            else if (videoRecord.getSource() instanceof HikvisionCamera)
                seekTo(videoRecord.getDateDebut().getTimeInMillis() + offset);
            else if (videoRecord.getSource() instanceof G2016Device)
                seekTo(videoRecord.getDateDebut().getTimeInMillis() + offset);
            else if (videoRecord.getSource() instanceof UnsupportedDevice)
                if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S2)
                    seekTo(videoRecord.getDateDebut().getTimeInMillis() + offset);
                else if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3)
                    seekTo(offset);
        }
    }

    /**
     * Holds the last requested position, even one set while the view was detached.
     */
    public long getCurrentPosition() {
        return currentTime;
    }

    /**
     * Only the Calendar's instant is used: the day comes from dayKeyFormat's own zone. An
     * eight-digit yyyyMMdd value fits in an int.
     */
    public static int toDayKey(Calendar cal) {
        String str = dayKeyFormat.format(cal.getTime());
        return Integer.parseInt(str);
    }

    /**
     * Like toDayKey, the key follows the formatter's default zone rather than AppUtils.parisTimeZone().
     */
    public static int dayKeyOf(long timeMillis) {
        // The Paris-zone Calendar only wraps the instant. The formatter below decides the day.
        Calendar cal = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        cal.setTimeInMillis(timeMillis);
        String str = dayKeyFormat.format(cal.getTime());
        return Integer.parseInt(str);
    }


}
