/*
 * Shows a focusable card popup with "add" and "manage" favourite entries above one row per saved
 * ChannelGroup. The card reads every group from the peripheral DAO when it is built and wires the
 * two fixed entries to the listener. Picking a group starts its playback through AppStarter, first
 * switching the screen layout when the group stores a layout different from the current one, then
 * calls onFavorisChosen. showAsDropDown measures the card and places it left of and above the
 * anchor.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.cardview.widget.CardView;

import java.util.List;

import eu.dallevo.android.myvizeo.R;
import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.ChannelGroup;
import unnamed.DatabaseProvider;
import unnamed.Disposition;
import unnamed.LectureFragment;
import unnamed.ScreenViewCache;

public class PopupMenuFavoris extends PopupWindow {

    public interface FavorisMenuListener {
        void onNewFavoris();

        void onManageFavoris();

        void onFavorisChosen();
    }

    public PopupMenuFavoris(Context context, FavorisMenuListener listener, LectureFragment model) {
        // The content is built here, so the favourites list is read once per popup instance. A new
        // PopupMenuFavoris is needed to show groups added since.
        super(new FavorisMenuContent(context, listener, model), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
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
        getContentView().measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The offsets place the card's right edge 56 dp right of the anchor's left edge and its
        // top 46 dp above the anchor's bottom.
        super.showAsDropDown(anchor, -getContentView().getMeasuredWidth() + AppUtils.dpToPx(getContentView().getContext(), 56), -AppUtils.dpToPx(getContentView().getContext(), 46));
        AppUtils.logInfo("showAsDropDown w=" +getContentView().getMeasuredWidth()+"     h="+getContentView().getMeasuredHeight());
        getContentView().setTranslationZ(AppUtils.dpToPx(getContentView().getContext(), 8));
    }

    static class FavorisMenuContent extends CardView {

        private final FavorisMenuListener listener;
        private final LectureFragment model;

        public FavorisMenuContent(Context context, FavorisMenuListener listener, LectureFragment model) {
            super(context);
            this.listener = listener;
            this.model = model;
            buildContent();
        }

        private void buildContent() {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.popup_menu_favoris, this, true);

            AppUtils.dpToPx(getContext(), 50);
            setRadius(AppUtils.dpToPx(getContext(), 6));

            // These views come from the popup_menu_favoris layout inflated just above, which
            // already holds the add and manage entries and the separators.
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_vertical);
            final View ajouterFav = findViewById(R.id.inc_ajouter);
            final View gererFav = findViewById(R.id.inc_gerer);
            final View separator3 = findViewById(R.id.separator_3);
            final View separator4 = findViewById(R.id.separator_4);
            ajouterFav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onNewFavoris();
                }
            });
            gererFav.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onManageFavoris();
                }
            });
            // The manage entry is made visible only while AppStarter.isAnyInProgress() is true;
            // otherwise it keeps the visibility set in the layout.
            if (AppStarter.isAnyInProgress()) {
                gererFav.setVisibility(VISIBLE);
            }

            // With an empty list the separators stay as inflated and only the fixed entries
            // appear. Otherwise both separators are shown and one row per group is appended.
            List<ChannelGroup> favoris = DatabaseProvider.getPeripheralDao(getContext()).selectAll();
            if (!favoris.isEmpty()) {
                separator3.setVisibility(VISIBLE);
                separator4.setVisibility(VISIBLE);
            }
            for (final ChannelGroup group : favoris) {

                MenuItem_Favoris itemFav = new MenuItem_Favoris(getContext());
                itemFav.setBackgroundSelectable();
                itemFav.setValue(group.getName(), R.drawable.ic_grille_personnalisee);
                itemFav.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.logInfo("dispo fav = "+group.getOptionalId());
                        // A null optional id means the group stores no layout, so playback starts
                        // in the current one. A non-null id is used as an index into
                        // Disposition.values(), and one outside that range throws.
                        if (group.getOptionalId() != null) {
                            Disposition dispo = Disposition.values()[group.getOptionalId()];
                            AppUtils.logInfo("disposition= "+dispo+"   AppModel.disposition="+ScreenViewCache.config);
                            // When the layout changes, the pager adapter is cleared and the layout
                            // switched first. Playback is then posted to the current thread's
                            // queue, so it runs after this click and after messages queued before
                            // it.
                            if (dispo != ScreenViewCache.config) {
                                model.clearPagerAdapter();
                                AppStarter.applyToAllWindows(getContext(), true, false);
                                AppStarter.changeDisposition(getContext(), dispo);
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppStarter.prepareFavoritesPlayback(getContext(), group.getGroupId());
                                    }
                                });
                            } else {
                                AppStarter.prepareFavoritesPlayback(getContext(), group.getGroupId());
                            }
                        } else {
                            AppStarter.prepareFavoritesPlayback(getContext(), group.getGroupId());
                        }
                        // Reached on every path, before any posted playback start has run.
                        listener.onFavorisChosen();
                    }
                });
                // Each group row fills the card's width and is appended after the inflated
                // entries.
                layout.addView(itemFav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            }
        }
    }
}
