/*
 * Shows a focusable card popup for choosing the screen layout (Disposition). The card puts the
 * current layout's icon alone on the first row, then lays out the other layouts from a
 * device-dependent list two per row. Tapping any icon applies that layout through AppStarter, then
 * calls the listener's onDismiss and onItemSelected in that order. showAsDropDown measures the
 * card first and then offsets it left of and above the anchor.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;

import androidx.cardview.widget.CardView;

import java.util.List;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.DeviceType;
import unnamed.Disposition;
import unnamed.PtzGlobalState;
import unnamed.ScreenViewCache;

public class PopupMenuAffichage extends PopupWindow {

    public interface MenuAffichageListener {
        void onItemSelected();

        void onDismiss();
    }

    public PopupMenuAffichage(Context context, MenuAffichageListener listener) {
        // Both dimensions wrap the card. Passing true makes the window focusable, so it takes
        // input focus while shown.
        super(new MenuAffichageContent(context, listener), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        // An 8 dp elevation gives the card a shadow over the transparent background.
        setElevation(AppUtils.dpToPx(getContentView().getContext(), 8));
        setOutsideTouchable(true);
        setFocusable(true);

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
    public void showAsDropDown(View anchor) {
        // Measures before showing so the card's width is known when computing the horizontal
        // offset.
        getContentView().measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Example at density 2 with a 200 px wide card: x offset = -200 + 94 (47 dp) = -106. The
        // card's right edge lands 94 px right of the anchor's left edge, and its top rises 88 px
        // (44 dp) above the anchor's bottom.
        super.showAsDropDown(anchor, -getContentView().getMeasuredWidth() + AppUtils.dpToPx(getContentView().getContext(), 51 - 4), -AppUtils.dpToPx(getContentView().getContext(), 44));
        getContentView().setTranslationZ(AppUtils.dpToPx(getContentView().getContext(), 8));
    }

    /**
     * Every icon click goes through here, so changing how a layout is applied only needs this one
     * call.
     */
    private static void applyDisposition(Context ctx, Disposition disposition) {
        AppStarter.changeDisposition(ctx, disposition);
    }

    static class MenuAffichageContent extends CardView {

        MenuAffichageListener listener;

        public MenuAffichageContent(Context context, MenuAffichageListener listener) {
            super(context);
            this.listener = listener;
            buildContent();
        }

        private void buildContent() {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot true, so R.id.layout_vertical is found below as a
            // descendant of this card.
            li.inflate(R.layout.popup_menu_affichage, this, true);

            // Each icon cell is a 44 dp square; lpBoutons is shared by every icon and the leading
            // Space.
            int itemWH = AppUtils.dpToPx(getContext(), 44);
            setRadius(AppUtils.dpToPx(getContext(), 6));

            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_vertical);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpBoutons = new LinearLayout.LayoutParams(itemWH, itemWH);

            LinearLayout firstRow = new LinearLayout(getContext());
            firstRow.setOrientation(LinearLayout.HORIZONTAL);

            // An empty cell first, so the current layout's icon lines up with the right-hand
            // column of the rows below.
            firstRow.addView(new Space(getContext()), lpBoutons);
            firstRow.addView(createItemView(ScreenViewCache.config), lpBoutons);

            layout.addView(firstRow, lp);

            List<Disposition> dispos;

            // Smartphones and other device types are offered different sets of layouts.
            if (PtzGlobalState.companion.getDeviceConfig() == DeviceType.SMARTPHONE) {
                dispos = Disposition.getModesGroupZeroOrTwo();
            } else {
                dispos = Disposition.getModesGroupOneOrTwo();
            }

            // the other dispositions, two per row
            LinearLayout secondRow = null;
            // b is true while the current row holds one icon. Example: [A, B(current), C, D] makes
            // rows A C and D, because skipping B leaves the pairing intact.
            boolean b = false;
            for (int i = 0; i < dispos.size(); i++) {
                final Disposition disposition = dispos.get(i);
                if (disposition == ScreenViewCache.config) continue;

                if (!b) {
                    b = true;
                    secondRow = new LinearLayout(getContext());
                    secondRow.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(secondRow, lp);

                    View view = createItemView(disposition);
                    secondRow.addView(view, lpBoutons);
                } else {
                    b = false;
                    secondRow.addView(createItemView(disposition), lpBoutons);
                }
            }

            // Requests a new layout so the rows added after inflation are measured.
            requestLayout();
        }

        private View createItemView(final Disposition disposition) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(disposition.iconRes);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The tag keeps the icon's Disposition on the view, alongside the one captured by the
            // click listener.
            imageView.setTag(disposition);

            // A borderless ripple from the theme, resolved for each icon.
            int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
            TypedArray ta = getContext().obtainStyledAttributes(attrs);
            Drawable selectableBackground = ta.getDrawable(0 /* index */);
            ta.recycle();
            imageView.setBackground(selectableBackground);

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup does not dismiss itself here; closing it is left to the listener's
                    // onDismiss, which runs after the layout has been applied.
                    applyDisposition(getContext(), disposition);
                    listener.onDismiss();
                    listener.onItemSelected();
                }
            });
            return imageView;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            }
        }
    }
}
