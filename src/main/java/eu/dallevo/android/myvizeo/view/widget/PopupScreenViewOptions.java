/*
 * Shows a non-focusable popup whose three inflated buttons report a tap to a
 * ScreenViewOptionsListener. Each showing sends an ACTION_SCREEN_VIEW_SHOW_POPUP broadcast with
 * isVisible true, and each dismiss() call sends one with isVisible false. dismiss() plays a
 * scale-down animation and removes the window only when it ends, using isDismissing to avoid
 * starting it twice; dismissImmediately skips the animation. In the content, a tapped button stays
 * while the other children animate out, and onOptionsHidden fires once they all finish. Attaching
 * to a window again restores every child and replays the drop-in layout animation.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppUtils;
import unnamed.NotificationHelper;
import unnamed.Orientation;

public class PopupScreenViewOptions extends PopupWindow {


    public interface ScreenViewOptionsListener {
        void onFirstOption();
        void onSecondOption();
        void onThirdOption();
        void onOptionsHidden();
    }

    /**
     * True from the start of the exit animation until dismissImmediately runs. A dismiss() call in
     * that span skips the animation and removes the window at once through super.dismiss().
     */
    private boolean isDismissing = false;

    public PopupScreenViewOptions(Context context, ScreenViewOptionsListener listener) {
        // The width is fixed at 160 dp (163 - 3); the window does not take focus.
        super(new ScreenViewOptionsContent(context, listener), AppUtils.dpToPx(context, 163 - 3), WindowManager.LayoutParams.WRAP_CONTENT, false);

        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        setOutsideTouchable(true);
        setFocusable(false);

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        setFocusable(false);
        update();
        // The visibility broadcast is sent before the popup is positioned, on every call.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isVisible", true);
        AppUtils.sendBroadcast(parent.getContext(), "ACTION_SCREEN_VIEW_SHOW_POPUP", null, bundle);


        if (getContentView() != null && getContentView().getAnimation() != null) {
            getContentView().clearAnimation();
        }

        // Same 160 dp as the constructor width; subtracting it from x puts the popup's right edge
        // on x.
        int w = AppUtils.dpToPx(getContentView().getContext(), 163 - 3);
        int h = AppUtils.dpToPx(getContentView().getContext(), 167);
        getContentView().measure(w, WindowManager.LayoutParams.WRAP_CONTENT);
        // Example: measured height 300 px, status bar 60 px. For y = 500 the top is at 200; for y
        // = 200 the top is the status bar height in portrait, else 0.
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
        if (Build.VERSION.SDK_INT >= 19) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0));
        }
    }

    /**
     * Removes the window without the animation and clears isDismissing, so a later dismiss()
     * animates again. It sends no broadcast itself; when reached through dismiss(), the broadcast
     * has already gone out.
     */
    public void dismissImmediately() {
        AppUtils.logInfo("forceDismiss");
        getContentView().clearAnimation();
        super.dismiss();
        isDismissing = false;
    }

    @Override
    public void dismiss() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isVisible", false);
        // Sent on every call, even when the popup is not showing or is already animating out.
        AppUtils.sendBroadcast(getContentView().getContext(), "ACTION_SCREEN_VIEW_SHOW_POPUP", null, bundle);
        if (!isDismissing && isShowing()) {
            isDismissing = true;
            Animation anim = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.scaledown);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // The window is removed on a later message instead of inside the animation
                    // callback.
                    new Handler().post(new Runnable() {
                        public void run() {
                            dismissImmediately();
                        }
                    });
                }


                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            getContentView().startAnimation(anim);
        } else {
            super.dismiss();
        }
    }

    static class ScreenViewOptionsContent extends LinearLayout {

        private ScreenViewOptionsListener listener;

        public ScreenViewOptionsContent(Context context, ScreenViewOptionsListener listener) {
            super(context);
            this.listener = listener;
            buildContent();
        }

        private void buildContent() {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot true, so the layout's top-level views become this
            // LinearLayout's children and are what animateOthersOut walks.
            li.inflate(R.layout.popup_menu_screen_view_options, this, true);
            setOrientation(VERTICAL);
            int padding = AppUtils.dpToPx(getContext(), 8);
            // Bottom padding is larger and clipping is off, so child animations and shadows can
            // draw outside their bounds.
            setPadding(padding, padding, padding, AppUtils.dpToPx(getContext(), 12));
            setClipChildren(false);
            setClipToPadding(false);

            final View numerique = findViewById(R.id.btn_pad_numerique);
            final View creer = findViewById(R.id.btn_creer_un_zoom);
            final View effacer = findViewById(R.id.btn_effacer_tous_les_zooms);

            // Each button notifies the listener first, then animates its siblings out.
            numerique.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFirstOption();
                    animateOthersOut(view);
                }
            });

            creer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSecondOption();
                    animateOthersOut(view);
                }
            });

            effacer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onThirdOption();
                    animateOthersOut(view);
                }
            });
        }

        /**
         * Counts finished sibling animations. With N children, N - 1 animate out; when the count
         * reaches N - 1 it resets to 0 and onOptionsHidden is posted. Example: 3 children, the
         * second end brings the count to 2, which equals 3 - 1.
         */
        int animatingCount = 0;
        private void animateOthersOut(final View me) {
            for (int i=0; i<getChildCount(); i++) {
                final View child = getChildAt(i);
                if (!me.equals(child)) {
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scaledown);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animatingCount++;
                            // INVISIBLE keeps the hidden views' space, so the tapped button does
                            // not move.
                            child.setVisibility(View.INVISIBLE);

                            if (animatingCount == getChildCount() - 1) {
                                animatingCount = 0;
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        listener.onOptionsHidden();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    child.startAnimation(anim);
                }
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Children may still be INVISIBLE from a previous animateOthersOut, so each one is
            // cleared and made visible before the popup shows again.
            for (int i=0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.clearAnimation();
                child.setVisibility(View.VISIBLE);
            }

            // The controller animates the children on the next layout pass after it is set.
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_from_top);
            setLayoutAnimation(controller);
        }
    }
}
