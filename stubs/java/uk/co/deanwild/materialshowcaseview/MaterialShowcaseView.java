/*
 * Stand-in for the showcase library uk.co.deanwild.materialshowcaseview, which no registry serves: a
 * plain overlay that dims the screen around its target view, outlines the target (a circle, or a
 * rectangle) and shows the content text; a tap dismisses it. Called members only, under the
 * library's names. With singleUse(id) a showcase shows until it is dismissed once: the dismissal
 * is kept in the preferences "material_showcaseview_prefs" as status_<id> = -1, which the app
 * reads back (PeripheralController.isTutorialDismissed).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private View target;
    private String singleUseId;
    private int delay = 0;
    private int maskColour = Color.argb(0xDD, 0x22, 0x22, 0x22);
    private boolean dismissOnTouch = false;
    private boolean dismissOnTargetTouch = false;
    private boolean rectangle = false;
    private boolean overNavigationBar = false;
    private final TextView contentView;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        int margin = (int) (24 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        addView(contentView, params);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        outline.setColor(Color.WHITE);
    }

    /**
     * Adds the overlay to the activity, after the delay. Returns false, showing nothing, when a
     * single-use showcase was already dismissed.
     */
    public boolean show(Activity activity) {
        if (singleUseId != null && activity.getSharedPreferences(PREFS, 0).getInt("status_" + singleUseId, 0) == -1) {
            return false;
        }
        ViewGroup parent = overNavigationBar ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        setVisibility(INVISIBLE);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        postDelayed(() -> setVisibility(VISIBLE), delay);
        return true;
    }

    /**
     * Forgets every dismissed single-use showcase, so each shows again.
     */
    public static void resetAll(Context context) {
        context.getSharedPreferences(PREFS, 0).edit().clear().apply();
    }

    /**
     * Dismisses the overlay; a single-use showcase is then kept as dismissed.
     */
    public void hide() {
        if (singleUseId != null) {
            getContext().getSharedPreferences(PREFS, 0).edit().putInt("status_" + singleUseId, -1).apply();
        }
        setVisibility(GONE);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    /** The target's bounds in this view's coordinates. */
    private Rect targetBounds() {
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(its);
        return new Rect(its[0] - mine[0], its[1] - mine[1], its[0] - mine[0] + target.getWidth(), its[1] - mine[1] + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text goes in the half of the screen away from the target.
        if (target != null) {
            LayoutParams params = (LayoutParams) contentView.getLayoutParams();
            int gravity = targetBounds().centerY() < (bottom - top) / 2 ? Gravity.BOTTOM : Gravity.TOP;
            if (params.gravity != gravity) {
                params.gravity = gravity;
                contentView.setLayoutParams(params);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path hole = new Path();
        if (target != null) {
            Rect bounds = targetBounds();
            if (rectangle) {
                hole.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
            } else {
                hole.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.max(bounds.width(), bounds.height()) / 2f + outline.getStrokeWidth(), Path.Direction.CW);
            }
        }
        canvas.save();
        canvas.clipOutPath(hole);
        canvas.drawColor(maskColour);
        canvas.restore();
        canvas.drawPath(hole, outline);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean onTarget = target != null && targetBounds().contains((int) event.getX(), (int) event.getY());
            if (dismissOnTouch || (dismissOnTargetTouch && onTarget)) hide();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentView.setText(text);
            return this;
        }

        /** Milliseconds between show and the overlay appearing. */
        public Builder setDelay(int delayMillis) {
            showcaseView.delay = delayMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            showcaseView.singleUseId = showcaseId;
            return this;
        }

        /** A tap anywhere dismisses the showcase. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** A tap on the target dismisses the showcase. */
        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            showcaseView.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        public Builder withRectangleShape() {
            showcaseView.rectangle = true;
            return this;
        }

        /** Covers the whole window, navigation bar included, instead of the activity's content. */
        public Builder renderOverNavigationBar() {
            showcaseView.overNavigationBar = true;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        public MaterialShowcaseView build() {
            return showcaseView;
        }
    }
}
