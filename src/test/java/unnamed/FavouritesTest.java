/*
 * Tests favourite groups: saving the cameras the live page plays under a name with
 * ClientFavorisFragment, renaming a group, rejecting a blank name and numbering new groups, then
 * opening and deleting a group from the favourites page and opening one from the live page's
 * favourites menu. Each test works on a database reopened with a fixed key, as DataLayerTest does.
 * Cameras travel as keys of the form device_channel_stream_screen, and a group is stored as one
 * row per key under one group id with the layout it was saved in. Opening a group sets the live
 * page layout and broadcasts the group's keys, which playedLists catches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.Manifest;
import android.app.Application;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.view.activities.MainActivity;
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;
import eu.dallevo.android.myvizeo.view.widget.MenuItem_Favoris;

/**
 * Favourite groups: one saved under a name from the cameras the live page plays (ClientFavorisFragment),
 * renamed, and the rules of what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The key must be on the database object before initDatabase opens the file.
        PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
        Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
        // Closes any connection an earlier test left, so initDatabase opens a new one with this
        // key.
        tearDown();
        DatabaseProvider.initDatabase(context);
        // The layout a group takes when saved with none given.
        ScreenViewCache.config = Disposition.MODE_4;
    }

    @After
    public void tearDown() {
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
    }

    /** The fragment in an activity of the app's theme, as the shell shows it. */
    private static ClientFavorisFragment show(ClientFavorisFragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the fragment's views inflate with the app's styles.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // commitNow attaches the fragment at once; idling the main looper then runs what its views
        // posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, ClientFavorisFragment.Companion.getTag()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static void save(ClientFavorisFragment fragment, String name) {
        EditText field = fragment.requireView().findViewById(R.id.client_favoris_nom);
        field.setText(name);
        fragment.requireView().findViewById(R.id.client_favoris_enregistrer).performClick();
        // The save runs on click; idling lets its posted work finish before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ChannelGroup> group(int id) {
        return DatabaseProvider.getPeripheralDao(context).selectByGroup(id);
    }

    @Test
    public void playingCamerasSavedAsANamedGroupThenRenamed() {
        // what the live page hands on: device_channel_stream_slot of each playing tile
        ArrayList<String> playing = new ArrayList<>(List.of("3_1_SECONDAIRE_0", "3_4_PRINCIPAL_1"));
        // A null group id makes a new group, and a null layout takes the current one, MODE_4.
        save(show(ClientFavorisFragment.Companion.newInstance(playing, null, null)), "Entrée");

        List<ChannelGroup> saved = DatabaseProvider.getPeripheralDao(context).selectAll();
        // Two rows of one group are one entry in selectAll.
        assertEquals(1, saved.size());
        int id = saved.get(0).getGroupId();
        List<ChannelGroup> rows = group(id);
        assertEquals(2, rows.size());
        assertEquals("Entrée", rows.get(0).getName());
        assertEquals(4, rows.get(1).getChannelNumber());
        assertEquals(StreamTier.PRINCIPAL, rows.get(1).getFlux());
        assertEquals(1, rows.get(1).getScreenId());
        // the group opens in the layout it was saved in
        assertEquals(Integer.valueOf(Disposition.MODE_4.ordinal()), rows.get(0).getOptionalId());

        // modified from the favourites page: the stored name is shown, and a new one replaces it
        ArrayList<String> keys = new ArrayList<>();
        // Rebuilds the keys in the same device_channel_stream_screen form the live page uses.
        for (ChannelGroup row : rows) keys.add(row.getPeripheralId() + "_" + row.getChannelNumber() + "_" + row.getFlux() + "_" + row.getScreenId());
        // Passing the group id edits that group instead of making one, and MODE_9 replaces the
        // stored layout.
        ClientFavorisFragment edit = show(ClientFavorisFragment.Companion.newInstance(keys, id, Disposition.MODE_9));
        assertEquals("Entrée", ((EditText) edit.requireView().findViewById(R.id.client_favoris_nom)).getText().toString());
        save(edit, "Parking");
        rows = group(id);
        assertEquals(2, rows.size());
        assertEquals("Parking", rows.get(0).getName());
        assertEquals("Parking", rows.get(1).getName());
        assertEquals(Integer.valueOf(Disposition.MODE_9.ordinal()), rows.get(1).getOptionalId());
        // Renaming rewrites the rows of the same group; no second group appears.
        assertEquals(1, DatabaseProvider.getPeripheralDao(context).selectAll().size());
    }

    @Test
    public void aGroupWithoutNameIsNotSavedAndANewGroupTakesTheNextNumber() {
        ArrayList<String> one = new ArrayList<>(List.of("5_2_SECONDAIRE_0"));
        ClientFavorisFragment fragment = show(ClientFavorisFragment.Companion.newInstance(one, null, null));
        // Two spaces count as no name: nothing is stored and the field shows the required-field
        // error.
        save(fragment, "  ");
        assertTrue(DatabaseProvider.getPeripheralDao(context).selectAll().isEmpty());
        assertEquals(context.getString(R.string.champ_obligatoire),
                ((EditText) fragment.requireView().findViewById(R.id.client_favoris_nom)).getError().toString());

        save(fragment, "Cour");
        // A second fragment with the same camera still makes a new group.
        save(show(ClientFavorisFragment.Companion.newInstance(one, null, null)), "Cour bis");
        List<ChannelGroup> groups = DatabaseProvider.getPeripheralDao(context).selectAll();
        assertEquals(2, groups.size());
        // The new group takes the highest group id plus 1.
        assertEquals(groups.get(0).getGroupId() + 1, groups.get(1).getGroupId());
        // the live group 0 is never taken by a saved one
        assertTrue(groups.get(0).getGroupId() > 0);
    }

    /** The favourites page in an activity of the app's theme. */
    private static FavorisFragment showList() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FavorisFragment fragment = FavorisFragment.Companion.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FavorisFragment.Companion.getTag()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static View rowView(FavorisFragment page, int position) {
        RecyclerView list = page.requireView().findViewById(R.id.recycler_view);
        // RecyclerView only makes its row views while laying out, so an explicit 720 by 1200
        // layout makes them exist before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.getChildAt(position);
    }

    /** The channel lists that the app asks the live page to play, as they are broadcast. */
    private List<ArrayList<String>> playedLists() {
        List<ArrayList<String>> played = new ArrayList<>();
        // The receiver is never unregistered; the returned list keeps filling with each later
        // broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The "list" extra holds the keys the live page is asked to play.
                played.add(intent.getStringArrayListExtra("list"));
            }
        }, new IntentFilter("ACTION_PREPARE_LANCER_DIRECT"));
        return played;
    }

    @Test
    public void aSavedGroupOpensInItsLayoutFromTheFavouritesPageAndIsDeleted() {
        ArrayList<String> playing = new ArrayList<>(List.of("3_1_SECONDAIRE_0", "3_4_PRINCIPAL_1"));
        save(show(ClientFavorisFragment.Companion.newInstance(playing, null, Disposition.MODE_2)), "Entrée");
        // A new array of 128 empty tiles for the live page.
        PtzGlobalState.companion.setChannels(new PlayerController[128]);
        List<ArrayList<String>> played = playedLists();

        FavorisFragment page = showList();
        View row = rowView(page, 0);
        assertEquals("Entrée", ((TextView) row.findViewById(R.id.item_favoris_nom)).getText().toString());
        // The row shows the group's name and its camera count, two here.
        assertEquals("2 caméras", ((TextView) row.findViewById(R.id.item_favoris_nombre)).getText().toString());
        row.findViewById(R.id.item_favoris_ouvrir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening applies the saved layout, MODE_2, before playing.
        assertEquals(Disposition.MODE_2, ScreenViewCache.config);
        // Exactly one broadcast carrying both keys in their saved order.
        assertEquals(List.of(List.of("3_1_SECONDAIRE_0", "3_4_PRINCIPAL_1")), played);

        rowView(page, 0).findViewById(R.id.item_favoris_supprimer).performClick();
        // The deletion is checked only after 300 ms of looper time, which it needs to finish.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(DatabaseProvider.getPeripheralDao(context).selectAll().isEmpty());
        // With no group left, the empty-list panel shows.
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.panel_vide).getVisibility());
    }

    @Test
    public void aSavedGroupOpensFromTheLivePagesFavouritesMenu() {
        save(show(ClientFavorisFragment.Companion.newInstance(new ArrayList<>(List.of("3_2_SECONDAIRE_0")), null, Disposition.MODE_1)), "Caisse");
        List<ArrayList<String>> played = playedLists();

        // the app as the user starts it: the launcher, then the live page
        AppStarter.initialized.set(false);
        // Lets the start reach the main screen, as in DevModeFragmentTest.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The start itself may broadcast lists; clearing keeps only what the menu's item sends.
        played.clear();
        try {
            main.get().findViewById(R.id.toolbarFavoris).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // The favourites menu is a popup window whose vertical layout holds one item per saved
            // group.
            ViewGroup menu = (ViewGroup) shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.layout_vertical);
            MenuItem_Favoris item = null;
            for (int i = 0; i < menu.getChildCount(); i++) {
                View child = menu.getChildAt(i);
                // Matches the item by its label text, "Caisse" here.
                if (child instanceof MenuItem_Favoris && "Caisse".contentEquals(((TextView) child.findViewById(R.id.label_textview)).getText())) {
                    item = (MenuItem_Favoris) child;
                }
            }
            item.performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(Disposition.MODE_1, ScreenViewCache.config);
            assertEquals(List.of(List.of("3_2_SECONDAIRE_0")), played);
        } finally {
            // Closing the screens and the start flag in finally keeps a failed check from leaving
            // a running app to the next test.
            main.pause().stop().destroy();
            splash.destroy();
            AppStarter.initialized.set(false);
        }
    }
}
