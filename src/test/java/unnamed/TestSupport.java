package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;

/** What the tests that start the app share: a fresh database, a wait on the app's own threads, a list's row. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The process-wide database closed and opened again, with the key the app's start sets. */
    public static void reopenDatabase(Context context) {
        PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
        Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
        DatabaseProvider.initDatabase(context);
    }

    /** Waits for the condition up to 30 s, however busy the machine, running what the app posts to the main thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown row of a list whose text view `textId` reads `text`. */
    public static View row(Activity activity, int listId, int textId, String text) {
        ViewGroup list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
