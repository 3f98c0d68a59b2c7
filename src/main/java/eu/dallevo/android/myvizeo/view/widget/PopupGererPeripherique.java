/*
 * Shows a small non-focusable popup holding one white, raised menu row for managing preferences,
 * and forwards that row's click to a GererPeripheriqueListener. The constructor builds the content
 * and makes a touch outside the window dismiss it. showAtLocation measures the content and places
 * the popup so its right edge sits at the given x: above the given y when there is room under the
 * status bar, otherwise pinned near the top. In landscape it also hides the system bars over the
 * content.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppUtils;
import unnamed.NotificationHelper;
import unnamed.Orientation;

public class PopupGererPeripherique extends PopupWindow {

    public interface GererPeripheriqueListener {
        void onItemSelected();
    }

    public PopupGererPeripherique(Context context, GererPeripheriqueListener listener) {
        // The width is fixed at 170 dp (204 - 34) and the height wraps the content; passing false
        // means the window does not take focus.
        super(new GererPeripheriqueContent(context, listener), AppUtils.dpToPx(context, 204 - 34), WindowManager.LayoutParams.WRAP_CONTENT, false);

        // A fully transparent background, so only the content view's own drawing is visible.
        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        setOutsideTouchable(true);
        setFocusable(false);

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE is delivered because outside touches are enabled above. Consuming
                // it closes the popup, while every other event returns false and reaches the
                // content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Focusability is forced off again on each showing, and update() applies that to a window
        // that is already showing.
        setFocusable(false);
        update();

        // Drops any animation left on the content from a previous showing before it is positioned
        // again.
        if (getContentView() != null && getContentView().getAnimation() != null) {
            getContentView().clearAnimation();
        }

        // This is the same 170 dp as the constructor width. Shifting x left by it puts the popup's
        // right edge on x.
        int w = AppUtils.dpToPx(getContentView().getContext(), 204 - 34);
        int h = AppUtils.dpToPx(getContentView().getContext(), 204 - 34 - 3);
        getContentView().measure(w, WindowManager.LayoutParams.WRAP_CONTENT);
        // Example: measured height 300 px, status bar 60 px. With y = 500 (> 360) the top goes to
        // 200, so the bottom meets y. With y = 200 the top is the status bar height in portrait
        // and 0 otherwise.
        if (y > getContentView().getMeasuredHeight() + AppUtils.getStatusBarHeight(parent.getResources())) {
            super.showAtLocation(parent, gravity, x - w, y - getContentView().getMeasuredHeight());
        } else {
            super.showAtLocation(parent, gravity, x - w, NotificationHelper.getOrientation(parent.getContext()) == Orientation.PORTRAIT ? AppUtils.getStatusBarHeight(parent.getResources()) : 0);
        }
        if (NotificationHelper.getOrientation(parent.getContext()) == Orientation.PAYSAGE) {
            hideSystemUi(getContentView());
        }

        AppUtils.logInfoTagged("popup", "showAsDropDown  w=" + getContentView().getMeasuredWidth() + " h=" + getContentView().getMeasuredHeight());
    }

    public void hideSystemUi(View v) {
        // These flags let the content lay out under the navigation and status bars and hide both;
        // sticky immersive mode lets a swipe show them only briefly.
        if (Build.VERSION.SDK_INT >= 19) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0));
        }
    }

    static class GererPeripheriqueContent extends LinearLayout {

        private GererPeripheriqueListener listener;

        public GererPeripheriqueContent(Context context, GererPeripheriqueListener listener) {
            super(context);
            this.listener = listener;
            buildContent();
        }

        private void buildContent() {
            setOrientation(VERTICAL);
            int padding = AppUtils.dpToPx(getContext(), 8);
            // The bottom padding is larger and clipping is off, so the row's 8 dp elevation shadow
            // can draw into the padding.
            setPadding(padding, padding, padding, AppUtils.dpToPx(getContext(), 12));
            setClipChildren(false);
            setClipToPadding(false);

            // Resolves the theme's touch-feedback drawable; the TypedArray is recycled once the
            // single value is read.
            int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            TypedArray ta = getContext().obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = ta.getDrawable(0 /* index */);
            ta.recycle();

            MenuItem_Favoris itemGererLesPreferences = new MenuItem_Favoris(getContext());
            itemGererLesPreferences.setValue(R.string.gerer_les_preferences, R.drawable.ic_add_favoris);
            itemGererLesPreferences.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            // View.setForeground exists only from API 23, so on older devices the row gets no
            // pressed feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemGererLesPreferences.setForeground(drawableFromTheme);
            }
            itemGererLesPreferences.setElevation(AppUtils.dpToPx(getContext(), 8));
            itemGererLesPreferences.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemSelected();
                }
            });

            // The row fills the popup's width at a fixed 40 dp height.
            addView(itemGererLesPreferences, new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), 40)));
        }
    }
}
