/*
 * Hosts ChangelogFragment in a bare AppCompatActivity whose content is a FrameLayout holding a
 * plain Fragment. The plain Fragment is then replaced by the changelog, added to the back stack
 * under its TAG. The test checks the action-bar title, the text shown, and that the toolbar's
 * navigation button pops back to the first fragment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The changelog page, put on the back stack over another page as the main screens show it: it
 * shows the changes, and its toolbar's navigation goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangelogFragmentTest {

    @Test
    public void theChangelogShowsTheChangesAndItsToolbarGoesBack() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout frames = new FrameLayout(activity);
        // Fragment transactions place fragments by container id, so the layout built in code needs
        // one.
        frames.setId(View.generateViewId());
        activity.setContentView(frames);
        Fragment previous = new Fragment();
        // commitNow puts the first fragment in place at once and without a back-stack entry, so a
        // pop can only return to it.
        activity.getSupportFragmentManager().beginTransaction().replace(frames.getId(), previous).commitNow();
        String tag = ChangelogFragment.Companion.getTAG();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(frames.getId(), ChangelogFragment.Companion.newInstance(), tag).addToBackStack(tag).commit();
        ShadowLooper.idleMainLooper();

        ChangelogFragment changelog = (ChangelogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Toolbar toolbar = (Toolbar) changelog.getViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.changelog_titre), activity.getSupportActionBar().getTitle().toString());
        // The toolbar from getViewById must be the same object as the one in the fragment's own
        // view.
        assertTrue(changelog.getView().findViewById(R.id.toolbar) == toolbar);
        // The second child of the fragment's root is the scroll container, whose first child holds
        // the changelog text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) changelog.getView()).getChildAt(1);
        assertEquals(activity.getString(R.string.changelog_texte), ((TextView) scroll.getChildAt(0)).getText().toString());

        // The navigation button is the toolbar's ImageButton child, so each such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        // After the pop the changelog is gone, and the container shows the very same first
        // fragment again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
        assertSame(previous, activity.getSupportFragmentManager().findFragmentById(frames.getId()));
    }
}
