/*
 * Draws a horizontally scrolling timeline of recordings: a cursor fixed at the horizontal centre,
 * a dot every ten minutes with an HH:mm label, smaller dots between them, and a coloured bar for
 * each recording in the list. Dragging shifts the current time, a double tap steps through four
 * zoom levels and a pinch sets any scale from 0.2 to 4. Every time change goes through
 * setCurrentTime, which derives the ten-minute anchor and pixel offset that the draw helpers read,
 * then redraws and notifies the listener. setScale must run before drawing or dragging because
 * msPerPixel starts at zero; init does this through setZoom.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.AppUtils;
import unnamed.ColorCompat;
import unnamed.Event2;
import unnamed.NotificationHelper;
import unnamed.Orientation;
import unnamed.RecordMode;

public class TimeLineBar_old extends View {
    /**
     * Vertical pixel position of the recording bars, set in onMeasure from the orientation.
     */
    private int fileLineY;
    private int dotRadius, smallDotRadius;
    /**
     * Static, so the sample recordings in init are built at most once per process, and only if
     * this is set to true.
     */
    private static boolean sampleDataPending = false;

    private Handler handler;
    private List<Event2> files;
    /**
     * Shared by drawTicks, which moves it to each tick's time; setCurrentTime uses its own local
     * calendar instead.
     */
    private Calendar calendar;

    private Paint backgroundPaint;
    private Paint accentPaint;
    private Paint textPaint;
    private Paint minorTickPaint;
    private Paint cursorPaint;
    private Paint fileStrokePaint;
    private Paint dmStrokePaint;

    public TimeLineBar_old(Context context) {
        super(context);
        init();
    }

    public TimeLineBar_old(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineBar_old(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Callbacks for every time change and for every single-pointer touch event on the bar.
     */
    public interface TimeLineListener {
        void onTimeChanged(long currentTime);
        void onTimeLineTouch(View v, MotionEvent event);

    }

    /**
     * Time in epoch milliseconds under the centre cursor.
     */
    private long currentTime = 0;
    /**
     * currentTime rounded down to a whole ten minutes, the time of the major tick nearest left of
     * the cursor.
     */
    private long viewStartTime = 0;

    private boolean dragging = false;
    private TimeLineListener timeLineListener;

    private int tickSpacing = 0, minorTickSpacing = 0;

    private int strokeWidth = 0;

    /**
     * Milliseconds shown per pixel, set by setScale as ten minutes divided by tickSpacing.
     */
    private int msPerPixel = 0;

    /**
     * Pixels from the tick at viewStartTime to the cursor; the tick is drawn at the centre minus
     * this offset.
     */
    private long offset = 0;

    enum ZoomLevel {
        ZOOM_FIFTH(0.2), ZOOM_ONE(1.0), ZOOM_TWO(2.0), ZOOM_FOUR(4.0);

        double factor;
        ZoomLevel(double factor) {
            this.factor = factor;
        }
    }

    /**
     * Read from the static zoomLevel, which is initialised before any instance field; the level
     * persists across instances and pinches change scale but not zoomLevel.
     */
    private double scale = zoomLevel.factor;
    private static ZoomLevel zoomLevel = ZoomLevel.ZOOM_ONE;

    private SimpleDateFormat timeFormat;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Labels sit three quarters of the way down plus 6dp; in portrait the bars sit a quarter
        // of the way down, in landscape 4dp from the top.
        textBaselineY = (int) ((getMeasuredHeight() / 4.0) * 3) + AppUtils.dpToPx(getContext(), 6);

        if (NotificationHelper.getOrientation(getContext()) == Orientation.PORTRAIT) {
            fileLineY = (int) (getMeasuredHeight() / 4.0);
        } else {
            fileLineY = AppUtils.dpToPx(getContext(), 4);
        }
    }

    private int refreshDelayMs = 1000;

    /**
     * Builds the paints and sizes, wires the tap, pinch and drag gestures, applies the current
     * zoom and schedules the first time update.
     */
    private void init() {
        timeFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ColorCompat.getColor(getContext(), 2131034249));

        accentPaint = new Paint();
        accentPaint.setColor(ColorCompat.getColor(getContext(), 2131034277));
        accentPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ColorCompat.getColor(getContext(), 2131034257));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(AppUtils.dpToPx((Activity) getContext(), 12));
        textPaint.setTextAlign(Paint.Align.CENTER);

        minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorTickPaint.setColor(ColorCompat.getColor(getContext(), 2131034253));
        minorTickPaint.setStyle(Paint.Style.FILL);

        this.cursorPaint = new Paint();
        cursorPaint.setColor(ColorCompat.getColor(getContext(), 2131034257));
        cursorPaint.setStyle(Paint.Style.FILL);

        fileStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fileStrokePaint.setColor(ColorCompat.getColor(getContext(), 2131034294));
        fileStrokePaint.setStyle(Paint.Style.STROKE);
        fileStrokePaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        dmStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dmStrokePaint.setColor(ColorCompat.getColor(getContext(), 2131034295));
        dmStrokePaint.setStyle(Paint.Style.STROKE);
        dmStrokePaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 9));

        dotRadius = AppUtils.dpToPx(getContext(), 3);
        smallDotRadius = AppUtils.dpToPx(getContext(), 2);
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i("toto", "onSingleTapUp");
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i("toto", "onSingleTapConfirmed");
                return super.onSingleTapConfirmed(e);
            }

            // Cycles FIFTH, ONE, TWO, FOUR and back to FIFTH; each step resets scale to that
            // level's factor, discarding any pinch scale.
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Log.i("toto", "onDoubleTap");
                if(zoomLevel == ZoomLevel.ZOOM_FIFTH) {
                    setZoom(ZoomLevel.ZOOM_ONE);
                } else if (zoomLevel == ZoomLevel.ZOOM_ONE) {
                    setZoom(ZoomLevel.ZOOM_TWO);
                } else if (zoomLevel == ZoomLevel.ZOOM_TWO) {
                    setZoom(ZoomLevel.ZOOM_FOUR);
                } else if (zoomLevel == ZoomLevel.ZOOM_FOUR) {
                    setZoom(ZoomLevel.ZOOM_FIFTH);
                }
                return false;
            }
        };
        final GestureDetector gd = new GestureDetector(getContext(), listener);

        final ScaleGestureDetector gestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale accumulates across pinch events and is clamped, so a pinch factor of
                // 1.5 at scale 3.0 gives 4.5, stored as 4.0.
                scale *= detector.getScaleFactor();
                scale = Math.max(0.2f, Math.min(scale, 4.0f));
                setScale(scale);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
        gestureDetector.setQuickScaleEnabled(false);

        this.setOnTouchListener(new View.OnTouchListener() {
            float touchDownX;
            long startTime;
            float dragDistance;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gd.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                if (event.getPointerCount() == 1) {
                    if(timeLineListener != null) {
                        timeLineListener.onTimeLineTouch(view, event);
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        startTime = currentTime;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        dragging = true;
                        dragDistance = event.getX() - touchDownX;
                        // Dragging right moves to earlier times: at 3333 ms per pixel a 30 px drag
                        // right sets the time 99990 ms before the drag's start time.
                        long diff = (long) (dragDistance * msPerPixel);
                        setCurrentTime((startTime - diff));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (dragging) {
                            Math.abs(dragDistance);
                        }
                        dragging = false;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
                    touchDownX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                    startTime = currentTime;
                }


                return true;
            }
        });


        // Drives tickRunnable's repeated posts.
        handler = new Handler();
        setZoom(zoomLevel);
        // setCurrentTime only stores the time while the view is detached, so this posted call
        // repeats it later; a zero time means none was set yet and the clock time is used.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (currentTime == 0) {
                    setCurrentTime(System.currentTimeMillis());
                } else {
                    setCurrentTime(currentTime);
                }
            }
        });

        // Sample recordings for testing the display
        if (sampleDataPending) {
            sampleDataPending = false;

            // Three sample recordings: ten minutes from now, one minute starting in 15 minutes,
            // ten seconds starting in 31 minutes, the middle one in DM mode.
            Calendar startTime1 = Calendar.getInstance(AppUtils.parisTimeZone());
            Calendar endTime1 = Calendar.getInstance(AppUtils.parisTimeZone());
            endTime1.add(Calendar.MINUTE, 10);
            Event2 file1 = new Event2(startTime1, endTime1, 0, null, 1, RecordMode.NORMAL);

            Calendar startTime2 = Calendar.getInstance(AppUtils.parisTimeZone());
            startTime2.add(Calendar.MINUTE, 15);
            Calendar endTime2 = Calendar.getInstance(AppUtils.parisTimeZone());
            endTime2.add(Calendar.MINUTE, 15);
            endTime2.add(Calendar.SECOND, 60);
            Event2 file2 = new Event2(startTime2, endTime2, 0, null, 1, RecordMode.DM);

            Calendar startTime3 = Calendar.getInstance(AppUtils.parisTimeZone());
            startTime3.add(Calendar.MINUTE, 31);
            Calendar endTime3 = Calendar.getInstance(AppUtils.parisTimeZone());
            endTime3.add(Calendar.MINUTE, 31);
            endTime3.add(Calendar.SECOND, 10);
            Event2 file3 = new Event2(startTime3, endTime3, 0, null, 1, RecordMode.NORMAL);

            setFiles(Arrays.asList(file1, file2, file3));
        }
    }

    private int textBaselineY;

    /**
     * Drawing order puts the bars over the ticks and the cursor over everything; the helpers
     * receive half the width and height, the cursor's x and the dot row's y.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        float width = getWidth() / 2f, height = getHeight() / 2f;

        drawMinorTicks(canvas, width, height);

        drawTicks(canvas, width, height);

        drawFiles(canvas, width);

        // The cursor spans from the top to the vertical middle, where the tick dots sit.
        canvas.drawLine(width, 0, width, height, cursorPaint);
    }

    /**
     * Walks left from the tick at viewStartTime, then right from the next one, one ten-minute step
     * per tickSpacing pixels, until leaving the view.
     */
    private void drawTicks(Canvas canvas, float width, float height) {
        int i;
        i = 0;
        while (width - offset - (tickSpacing * i) > 0) {
            calendar.setTimeInMillis(viewStartTime - i * 600000);
            // Hour ticks use a different colour from the other ten-minute ticks; the colour is set
            // on textPaint, so the dot and its label share it.
            if (calendar.get(Calendar.MINUTE) == 0) {
                textPaint.setColor(ColorCompat.getColor(getContext(), 2131034277));
            } else {
                textPaint.setColor(ColorCompat.getColor(getContext(), 2131034257));
            }
            float posX = width - offset - (tickSpacing * i);
            canvas.drawCircle(posX, height, this.dotRadius, textPaint);
            // On n'affiche l'heure que si : * on est sur le graduation d'une heure
            //                               * le niveau de zoom n'est pas au plus faible
            if (calendar.get(Calendar.MINUTE) == 0 ||
                    !(calendar.get(Calendar.MINUTE) == 0) && !(zoomLevel == ZoomLevel.ZOOM_FIFTH)) {
                String text = timeFormat.format(calendar.getTime());
                canvas.drawText(text, posX, textBaselineY, textPaint);
            }
            i++;
        }
        i = 1;
        while (width - offset + (tickSpacing * i) < getWidth()) {
            float posX = width - offset + (tickSpacing * i);
            calendar.setTimeInMillis(viewStartTime + i * 600000);
            if (calendar.get(Calendar.MINUTE) == 0) {
                textPaint.setColor(ColorCompat.getColor(getContext(), 2131034277));
            } else {
                textPaint.setColor(ColorCompat.getColor(getContext(), 2131034257));
            }
            canvas.drawCircle(posX, height, this.dotRadius, textPaint);
            if (calendar.get(Calendar.MINUTE) == 0 ||
                    !(calendar.get(Calendar.MINUTE) == 0) && !(zoomLevel == ZoomLevel.ZOOM_FIFTH)) {
                String text = timeFormat.format(calendar.getTime());
                canvas.drawText(text, posX, textBaselineY, textPaint);
            }
            i++;
        }
    }

    /**
     * Minor dots are drawn every fifth of a tick spacing from the same anchor as the major ticks,
     * and hidden entirely at ZOOM_FIFTH.
     */
    private void drawMinorTicks(Canvas canvas, float width, float height) {
        int i;
        i = 0;
        if (zoomLevel != ZoomLevel.ZOOM_FIFTH) {
            while (width - offset - (minorTickSpacing * i) > 0) {
                canvas.drawCircle(width - offset - (minorTickSpacing * i), height, smallDotRadius, minorTickPaint);
                i++;
            }

            i = 1;
            while (width - offset + (minorTickSpacing * i) < getWidth()) {
                canvas.drawCircle(width - offset + (minorTickSpacing * i), height, smallDotRadius, minorTickPaint);
                i++;
            }
        }
    }

    /**
     * Draws each recording overlapping the visible span, which runs half a view width of pixels in
     * time either side of the cursor.
     */
    private void drawFiles(Canvas canvas, float width) {
        if (files != null) {
            long windowLength = (long) (msPerPixel * width);
            long startWindow = currentTime - windowLength;
            long endWindow = currentTime + windowLength;

            for (Event2 file : files) {
                // A recording qualifies if its start or its end falls strictly inside the window,
                // or it starts before and ends after it.
                if (file != null && (file.getStartTime().getTimeInMillis() > startWindow && file.getStartTime().getTimeInMillis() < endWindow
                        || file.getEndTime().getTimeInMillis() > startWindow && file.getEndTime().getTimeInMillis() < endWindow
                        || file.getStartTime().getTimeInMillis() < startWindow && file.getEndTime().getTimeInMillis() > endWindow)) {
                    // Pixel distances left of the cursor: with the cursor at 14:37:20 and 3333 ms
                    // per pixel, a start at 14:35:00 is 140000 / 3333 = 42 px left of centre.
                    long timeFromCursor = (long) ((double) (currentTime - file.getStartTime().getTimeInMillis()) / msPerPixel);
                    long timeUntilCursor = (long) ((double) (currentTime - file.getEndTime().getTimeInMillis()) / msPerPixel);

                    float startX = width - timeFromCursor;
                    float endX = width - timeUntilCursor;

                    // DM recordings get their own paint; every other mode uses the default bar
                    // paint.
                    Paint color = file.getRecordMode() == RecordMode.DM ? dmStrokePaint : fileStrokePaint;

                    canvas.drawLine(startX, fileLineY, endX, fileLineY, color);

                }

            }
        }
    }

    /**
     * Writes the static level, so it also applies to later instances.
     */
    private void setZoom(ZoomLevel zoomLevel) {
        this.zoomLevel = zoomLevel;
        setScale(zoomLevel.factor);
    }

    /**
     * Recomputes spacings from 60dp times the scale: if 60dp is 180 px at scale 1, ticks are 180
     * px apart, minor dots 36 px and msPerPixel is 600000 / 180 = 3333 by integer division.
     */
    private void setScale(double newScale) {
        scale = newScale;
        double baseSpacing = AppUtils.dpToPx((Activity) getContext(), 60) * newScale;
        tickSpacing = (int) AppUtils.roundDecimal(baseSpacing, 0);
        minorTickSpacing = (int) (AppUtils.roundDecimal(baseSpacing, 0) / 5.0);

        strokeWidth = AppUtils.dpToPx((Activity) getContext(), 2);
        accentPaint.setStrokeWidth(strokeWidth);
        textPaint.setStrokeWidth(strokeWidth);
        minorTickPaint.setStrokeWidth(strokeWidth);
        cursorPaint.setStrokeWidth(strokeWidth);

        msPerPixel = 600000 / tickSpacing;
        // Re-derives the offset under the new msPerPixel and redraws.
        setCurrentTime(currentTime);
    }

    /**
     * Always stores the time; the rest runs only once the view is attached.
     */
    public void setCurrentTime(final long time) {
        currentTime = time;
        if (!isAttachedToWindow()) return;

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        calendar.setTimeInMillis(time);
        double roundedMin = calendar.get(Calendar.MINUTE) / 10.0;
        // The cast applies before multiplying, so minute 37 gives 3.7, then 3, then 30: 14:37:20
        // anchors at 14:30:00.
        int min = (int) roundedMin * 10;
        viewStartTime = AppUtils.toTimeMillis(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), min, 0
        );

        // With the 14:30:00 anchor and 3333 ms per pixel, 14:37:20 gives 440000 / 3333 = 132 px.
        offset = (long) ((double) (time - viewStartTime) / msPerPixel);

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
                if (timeLineListener != null) {
                    timeLineListener.onTimeChanged(time);
                }
            }
        });

    }

    /**
     * Advances the time by one second each run and reposts itself every refreshDelayMs, so it
     * keeps running once posted.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            setCurrentTime(currentTime + 1000);
            handler.postDelayed(tickRunnable, refreshDelayMs);
        }
    };

    public void setTimeLineListener(TimeLineListener listener) {
        this.timeLineListener = listener;
    }

    /**
     * Resets the zoom to ZOOM_ONE, then stores the list and moves the cursor to the start of its
     * first element, in list order rather than earliest start.
     */
    public void setFiles(List<Event2> files) {
        this.setZoom(ZoomLevel.ZOOM_ONE);

        this.files = files;

        this.seekToFirstFile();
        invalidate();

    }

    public void seekToFirstFile() {
        if (this.files != null && !this.files.isEmpty()) {
            if (this.files.get(0) != null) {
                this.seekToFile(this.files.get(0));
            }
        }
    }

    /**
     * Returns a one-entry map for the first recording in list order that starts at or after the
     * current time, mapped to 0, or that contains it, mapped to the current time itself; null when
     * none matches or the list is empty.
     */
    public Map<Event2, Long> getMaVideo() {
        if (this.files != null && !this.files.isEmpty()) {
            for (int i = 0; i < this.files.size(); i++) {
                if (currentTime <= this.files.get(i).getStartTime().getTimeInMillis()) {
                    HashMap<Event2, Long> hashMap = new HashMap<>();
                    hashMap.put(this.files.get(i), 0L);
                    return hashMap;
                }
                else if (currentTime > this.files.get(i).getStartTime().getTimeInMillis() && currentTime < this.files.get(i).getEndTime().getTimeInMillis()) {
                    HashMap<Event2, Long> hashMap = new HashMap<>();
                    hashMap.put(this.files.get(i), currentTime);
                    return hashMap;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list's last element, or null for a null or empty list.
     */
    public Event2 getDernierFichier() {
        Event2 aRetourner = null;
        if (this.files != null && !this.files.isEmpty()) {
            int max = this.files.size() - 1;
            if (max >= 0) {
                aRetourner = this.files.get(max);
            }
        }
        return aRetourner;
    }

    public void seekToFile(Event2 file) {
        if (file != null) {
            this.setCurrentTime(file.getStartTime().getTimeInMillis());
        }
    }

    /**
     * Unlike setFiles, this replaces the list without resetting zoom, seeking or redrawing.
     */
    public void setListeRecherche(List<Event2> liste) {
        this.files = liste;
    }

    /**
     * Hands back the stored list itself when it is an ArrayList, so changes by the caller show in
     * this view; any other list is copied, and null gives null.
     */
    public ArrayList<Event2> getListeRecherche() {
        ArrayList<Event2> aRetourner = null;
        if (this.files instanceof ArrayList) {
            aRetourner = (ArrayList<Event2>) this.files;
        }
        else if (this.files != null) {
            aRetourner = new ArrayList<>(this.files);
        }
        return aRetourner;
    }


    public long getCurrentPosition() {
        return currentTime;
    }

}
