/*
 * Shows a floating, non-focusable popup listing one button per PTZ channel, labelled with the
 * fisheye or canal string, with the currently selected channel marked by a check icon. A click
 * reports the channel's 1-based number to the listener, fades out every other button, and posts
 * onAnimationsFinished once the last of those fades ends. Closing is animated: dismiss() starts a
 * fade-out and, when it ends, posts dismissImmediately(), which does the real dismissal and clears
 * the dismissing flag. showAtLocation places the popup to the left of the given point, above it
 * when there is room.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.widget.NestedScrollView;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import unnamed.NotificationHelper;
import unnamed.Orientation;

public class PopupScreenViewOptionsPTZ_Fisheye extends PopupWindow
{

    public PopupScreenViewOptionsPTZ_Fisheye(Context context, int ptzCount, boolean isFishEye, Integer ptzID, PtzSelectionListener listener)
    {
        // The window is 200dp wide for fisheye and 170dp otherwise, by 320dp tall; showAtLocation
        // repeats these widths to offset the popup left of x, so both places must change together.
        super(new PtzContentView(context, ptzCount, isFishEye, ptzID, listener), AppUtils.dpToPx(context, isFishEye ? 200 : 170), AppUtils.dpToPx(context, 320), false);
        this.isFishEye = isFishEye;
        // fully transparent white
        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        // Outside-touchable lets touches beyond the popup arrive as ACTION_OUTSIDE in the
        // interceptor below, while the non-focusable window leaves input focus with the window
        // underneath.
        setOutsideTouchable(true);
        setFocusable(false);
        setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    // This goes through the overridden dismiss(), so an outside tap fades the
                    // popup rather than removing it at once.
                    dismiss();
                    return true;
                }
                return false;
            }
        });

    }

    static class PtzContentView extends NestedScrollView
    {
        private Integer ptzID;
        private PtzSelectionListener listener;
        private int ptzCount;
        private boolean isFishEye;
        // number of other buttons whose fade-out has finished
        int hiddenCount = 0;

        public PtzContentView(Context context, int ptzCount, boolean isFishEye, Integer ptzID, PtzSelectionListener listener)
        {
            super(context);
            this.listener = listener;
            this.ptzCount = ptzCount;
            this.isFishEye = isFishEye;
            this.ptzID = ptzID;
            buildContent();
        }

        private void buildContent()
        {
            AppUtils.logInfo("ContentView init  isFishEye=" + isFishEye + "   ptzID = " + ptzID);

            LinearLayout linearLayout = new LinearLayout(getContext())
            {

                // Runs each time the popup is shown, undoing the INVISIBLE state and animations
                // left by an earlier selection's fade-out, then reloading the layout animation so
                // the buttons slide in again.
                @Override
                protected void onAttachedToWindow()
                {
                    super.onAttachedToWindow();
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        View child = getChildAt(i);
                        child.clearAnimation();
                        child.setVisibility(VISIBLE);
                    }

                    LayoutAnimationController controller =
                            AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_from_top);
                    setLayoutAnimation(controller);
                }
            };

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            int padding = AppUtils.dpToPx(getContext(), 8);
            setPadding(padding, padding, padding, AppUtils.dpToPx(getContext(), 12));
            setClipChildren(false);
            setClipToPadding(false);

            // One params object is shared by every button: full width, 40dp tall, with a 4dp gap
            // below each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), 40));
            params.bottomMargin = AppUtils.dpToPx(getContext(), 4);

            // Channels are numbered from 1, so ptzCount of 3 yields buttons 1, 2 and 3; a count of
            // zero or less leaves the list empty.
            for (int i = 1; i <= ptzCount; i++)
            {
                Button ptzButton = new Button(getContext());
                ptzButton.setText("PTZ " + getContext().getString(isFishEye ? R.string.fisheye : R.string.canal) + " n°" + i);
                ptzButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_bouton_ptz));
                ptzButton.setTextColor(ContextCompat.getColor(getContext(), R.color.texte_bouton_ptz));
                ptzButton.setGravity(Gravity.CENTER_VERTICAL);
                ptzButton.setAllCaps(false);
                ptzButton.setElevation(AppUtils.dpToPx(getContext(), 8));
                ptzButton.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_bouton_ptz), 0, padding, 0);
                // Copied into a final local because the anonymous click listener cannot capture
                // the changing loop variable.
                final int index = i;
                ptzButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onPtzSelected(index);
                        hideOtherViews(v);
                    }
                });

                // A null ptzID means nothing is selected; otherwise the Integer is unboxed and
                // compared, so ptzID 2 puts the check icon at the right end of the second button.
                if (ptzID != null && ptzID == i)
                {
                    ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coche_ptz, 0);
                    ptzButton.setCompoundDrawablePadding(padding);
                }

                linearLayout.addView(ptzButton, params);
            }
            addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Fades each sibling of the clicked button and counts the end callbacks; with four
         * buttons, three fades start and the third one to finish triggers onAnimationsFinished.
         */
        private void hideOtherViews(final View v)
        {
            final ViewGroup parent = (ViewGroup) v.getParent();
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                final View child = parent.getChildAt(i);
                if (!v.equals(child))
                {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            hiddenCount++;
                            child.setVisibility(View.INVISIBLE);

                            if (hiddenCount == parent.getChildCount() - 1)
                            {
                                hiddenCount = 0;
                                // Posting defers the listener call to a later pass of the current
                                // thread's message loop, after this animation callback has
                                // returned.
                                new Handler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        listener.onAnimationsFinished();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });
                    child.startAnimation(animation);
                }
            }
        }
    }

    /**
     * Chooses between the 200dp and 170dp widths when positioning in showAtLocation.
     */
    private boolean isFishEye;
    /**
     * True from the start of the fade-out in dismiss() until dismissImmediately() finishes, so
     * repeated dismiss calls do not start a second fade.
     */
    private boolean dismissing = false;

    @Override
    public void showAtLocation(View view, int gravity, int x, int y)
    {
        super.setFocusable(false);
        super.update();

        // Clears a fade-out still attached from an earlier dismissal so it does not play on the
        // newly shown content.
        if (getContentView() != null && getContentView().getAnimation() != null)
        {
            getContentView().clearAnimation();
        }

        int w = AppUtils.dpToPx(getContentView().getContext(), 170);
        int wFisheye = AppUtils.dpToPx(getContentView().getContext(), 200);
        int offY = AppUtils.dpToPx(getContentView().getContext(), 167);
        int h = AppUtils.dpToPx(getContentView().getContext(), 320);

        // The pixel sizes are passed directly as measure specs; their mode bits are zero, i.e.
        // UNSPECIFIED, so the measured height is the content's natural height.
        getContentView().measure(isFishEye ? wFisheye : w, h);

        // The popup's bottom is placed at y when it fits below the status bar: with a 60px status
        // bar and 500px measured height, y=700 puts the top at 200, while y=400 pins the popup to
        // the top, below the status bar in portrait or at 0 in landscape.
        if(y > AppUtils.getStatusBarHeight(view.getResources()) + getContentView().getMeasuredHeight())
            super.showAtLocation(view, gravity, x -(isFishEye ? wFisheye : w), y - getContentView().getMeasuredHeight());
        else
            super.showAtLocation(view, gravity, x - (isFishEye ? wFisheye : w), (NotificationHelper.getOrientation(view.getContext()) == Orientation.PORTRAIT) ? AppUtils.getStatusBarHeight(view.getResources()) : 0);

        // In landscape the popup's content also hides the system bars.
        if (NotificationHelper.getOrientation(view.getContext()) == Orientation.PAYSAGE)
        {
            hideSystemBars(getContentView());
        }

        AppUtils.logInfoTagged("popup", "showAsDropDown  w=" + getContentView().getMeasuredWidth() + " h=" + getContentView().getMeasuredHeight());
    }

    public void hideSystemBars(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // immersive sticky fullscreen, navigation hidden
            view.setSystemUiVisibility(5894);
        }
    }

    /**
     * Clears any running fade, removes the window without animation, and resets the flag so the
     * next dismiss() animates again.
     */
    public void dismissImmediately()
    {
        AppUtils.logInfo("forceDismiss");
        getContentView().clearAnimation();
        super.dismiss();
        dismissing = false;
    }

    @Override
    public void dismiss()
    {
        // Only the first call on a showing popup animates; a call while the fade is running, or on
        // a hidden popup, goes straight to the immediate dismissal.
        if (!dismissing && isShowing())
        {
            dismissing = true;

            Animation animation = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The real dismissal runs on a later message loop pass, after this end
                    // callback has returned, rather than from inside the animation's own callback.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissImmediately();
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
            getContentView().startAnimation(animation);
        }
        else
        {
            super.dismiss();
        }
    }

    /**
     * onPtzSelected receives the 1-based channel number; onAnimationsFinished follows once the
     * other buttons have faded out.
     */
    public interface PtzSelectionListener
    {
        void onPtzSelected(int selectedPtz);

        void onAnimationsFinished();
    }
}
