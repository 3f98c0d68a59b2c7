/*
 * Drives the app under Robolectric the way a user and the system would. It picks screen qualifiers
 * for the device kind and launches the manifest's launcher activity. It keeps its own back stack
 * of activity controllers, with the intent and request code each activity was started with; the
 * three deques are pushed and popped together. settle moves time forward in 50 ms slices; after
 * each slice follow starts services and in-app activities, grants permission requests and unwinds
 * finished activities, and surfaces gives shown TextureViews a surface. play runs each step on
 * views found by id name or text across every window root, and report prints them and saves a PNG.
 */
package eu.dallevo.android.myvizeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start under Robolectric, its host here; not a test (left out of the test run).
 * Starts the launcher of the manifest for -Ddevice=phone|tablet|tv, follows the activities and services the
 * app starts, and plays the steps of -Dsteps (separated by ';', or @file with one step a line):
 * tap:ID|"text", long:ID|"text", double:ID|"text", type:ID=text, back, key:KEYCODE_X, wait:MS, link:URI. Permission requests are answered
 * as a user allowing them.
 * After each step it prints the visible views and writes target/run/NN.png.
 * mvn -q test -Prun -Ddevice=phone -Dsteps='wait:2000;tap:"Périphériques"'
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * The top entry is the foreground activity: start pushes onto it and follow pops finished
     * activities off it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Kept in step with stack, so that a finished activity's start intent can be handed back with
     * its result.
     */
    private final Deque<Intent> startIntents = new ArrayDeque<>();
    /**
     * -1 marks an activity started without asking for a result; on finish, no result is delivered
     * for it.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * Numbers the screenshots 00, 01, and so on, in the order they are written.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        String device = System.getProperty("device", "phone");
        // tv gets a landscape television mdpi screen, tablet a large xhdpi portrait one, and any
        // other value a phone size.
        RuntimeEnvironment.setQualifiers(device.equals("tv") ? "w960dp-h540dp-land-television-mdpi"
                : device.equals("tablet") ? "w800dp-h1280dp-xhdpi" : "w360dp-h640dp-xhdpi");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // as the system does at the app's start
        Intent launcher = new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName())
                .addCategory(device.equals("tv") ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first matching activity is the one launched; naming its class makes the intent
        // explicit, which start needs.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        start(launcher, -1);
        settle(200);
        report("start");
        for (String step : steps()) {
            play(step.trim());
            settle(200);
            report(step);
        }
    }

    /**
     * A value starting with '@' names a file read one step per line; otherwise the value is split
     * on ';'.
     */
    private List<String> steps() throws Exception {
        String steps = System.getProperty("steps", "");
        List<String> list = new ArrayList<>();
        if (steps.startsWith("@")) {
            list.addAll(Files.readAllLines(new File(steps.substring(1)).toPath()));
        } else {
            for (String s : steps.split(";")) list.add(s);
        }
        // Drops blank entries, so "wait:2000;" or a file's empty lines give no empty step.
        list.removeIf(s -> s.trim().isEmpty());
        return list;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        // Every caller gives an explicit component: the launcher and link intents get
        // setClassName, and follow checks the component first.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // the activity it covers goes to the background, as on a device
        if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
        // setup takes the new activity through creation to resumed and visible before it is
        // pushed.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        startIntents.push(intent);
        requestCodes.push(requestCode);
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper for ms of app time (real time too, for the app's own threads), following starts and finishes. */
    private void settle(long ms) throws Exception {
        // With ms at 200, t takes the values 0, 50, 100, 150 and 200, so five slices (about 250
        // ms) pass.
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Following after each slice means an activity the app just started is built before
            // the next slice runs its messages.
            follow();
            // Run every slice, so a TextureView that becomes shown partway through a wait still
            // gets its surface.
            for (View root : roots()) surfaces(root);
        }
    }

    /** The system gives a shown TextureView its surface when it first draws it (Robolectric draws none). */
    private static void surfaces(View v) {
        // A view that already has a surface is skipped, and a TextureView's children are never
        // searched.
        if (v instanceof TextureView && v.isShown() && !((TextureView) v).isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(surface);
            TextureView.SurfaceTextureListener listener = ((TextureView) v).getSurfaceTextureListener();
            // The listener is told the view's current size, as the system would do on its first
            // draw.
            if (listener != null) listener.onSurfaceTextureAvailable(surface, v.getWidth(), v.getHeight());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // Drains every service start the app has queued; only services of this package are built
        // and started, and the others are dropped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                System.out.println("== service " + cls.getSimpleName());
            }
        }
        // Every activity on the stack is checked, not just the top, since a covered activity can
        // also start one.
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(c.get()).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("== start " + next.intent.getComponent().getShortClassName());
                    start(next.intent, next.requestCode);
                    // Returns right after the push, because the stack being iterated has changed;
                    // any further starts are picked up on the next slice.
                    return;
                }
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    // the system's permission dialog, answered as a user allowing them
                    String[] asked = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                    // each asked permission is reported as granted.
                    int[] granted = new int[asked.length];
                    // Also grants them on the application, so later permission checks by the app
                    // pass.
                    shadowOf(app).grantPermissions(asked);
                    System.out.println("== permissions granted " + String.join(", ", asked));
                    c.get().onRequestPermissionsResult(next.requestCode, asked, granted);
                    continue;
                }
                // Intents meant for other apps, such as a browser or settings, are only logged.
                System.out.println("== outside intent " + next.intent);
            }
        }
        // Unwinds every finishing activity from the top, but never pops the bottom one, so the
        // stack is never left empty.
        while (stack.size() > 1 && top().isFinishing()) {
            ShadowActivity finished = shadowOf(top());
            Intent startIntent = startIntents.pop();
            int requestCode = requestCodes.pop();
            // The intent and request code are popped with the controller, keeping the three deques
            // aligned.
            stack.pop().pause().stop().destroy();
            System.out.println("== finish, back to " + top().getClass().getSimpleName());
            // the activity below comes back to the foreground, getting the result before it resumes
            stack.peek().restart();
            // Only an activity started for a result (code 0 or more) gets the finished one's
            // result code and data.
            if (requestCode >= 0) {
                shadowOf(top()).receiveResult(startIntent, finished.getResultCode(), finished.getResultIntent());
            }
            stack.peek().resume();
        }
    }

    private void play(String step) throws Exception {
        System.out.println("== step " + step);
        // The verb is everything before the first colon; "back" has no colon and gets an empty
        // argument, while "type:name=a:b" keeps "name=a:b" whole.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            // The click goes to the view or its nearest clickable ancestor, the view a finger's
            // touch would reach.
            case "tap": clickable(find(arg)).performClick(); break;
            case "long": longPress(find(arg)); break;
            case "double": doubleTap(find(arg)); break;
            case "type": {
                int eq = arg.indexOf('=');
                // Splits at the first '=', so the typed text may itself contain '='; a step with
                // no '=' makes substring throw.
                TextView field = (TextView) find(arg.substring(0, eq));
                field.requestFocus();
                field.setText(arg.substring(eq + 1));
                break;
            }
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            // Takes either a number or a name such as KEYCODE_ENTER.
            case "key": key(arg.matches("\\d+") ? Integer.parseInt(arg) : KeyEvent.keyCodeFromString(arg)); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "link": {
                // a link opened from outside (a notification's, a browser's): the activity that the manifest names
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                Application app = RuntimeEnvironment.getApplication();
                // The activity the manifest declares for a browsable VIEW of this URI; its class
                // name makes the link explicit.
                ActivityInfo info = app.getPackageManager().resolveActivity(link, 0).activityInfo;
                link.setClassName(app, info.name);
                // an activity shown on top that is not launched anew (singleTop...) gets it as a new intent
                if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && top().getClass().getName().equals(info.name)) {
                    stack.peek().newIntent(link);
                } else {
                    start(link, -1);
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A finger held on the view's centre past the long-press time, as a user does. */
    private void longPress(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // settle runs the looper while the finger is held, so the long-press callback posted on
        // the down fires, with 200 ms to spare.
        settle(ViewConfiguration.getLongPressTimeout() + 200);
        // The up keeps the down time t, so the two events form one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Two taps 150 ms apart (app time) on the view's centre, as a finger does. The clock moves on without running
     * the looper, whose animation frames each move it here, and could take the second tap past the double-tap time.
     */
    private static void doubleTap(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        for (int tap = 0; tap < 2; tap++) {
            // The clock moves only before the second tap, putting exactly 150 ms between the taps.
            if (tap > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(150));
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Each tap's down and up share one time.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private void key(int code) {
        long t = SystemClock.uptimeMillis();
        // The last root is the topmost window, a dialog or pop-up when one is shown.
        View root = roots().get(roots().size() - 1);
        // a key with nothing focused focuses the window's first focusable view, as the system does
        if (root.findFocus() == null) root.requestFocus();
        // If the window does not take the down, the activity gets both the down and the up, so its
        // own key handling (back included) sees the whole press.
        if (!root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))) {
            top().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            top().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        } else {
            root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        }
    }

    private static View clickable(View v) {
        View c = v;
        // Climbs while the view is neither clickable nor long-clickable and still has a View
        // parent, stopping at the window root.
        while (c != null && !c.isClickable() && !c.isLongClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        // Falls back to the view itself when nothing on the way up is clickable.
        return c != null && (c.isClickable() || c.isLongClickable()) ? c : v;
    }

    /** The shown view with this id name, or whose text is "text", searched from the top window down. */
    private View find(String what) {
        List<View> roots = roots();
        // Searching from the last root down means a dialog's view wins over one with the same name
        // behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), what);
            if (v != null) return v;
        }
        throw new IllegalStateException("no view " + what + " on " + top().getClass().getSimpleName());
    }

    private View find(View v, String what) {
        // A hidden view and its whole subtree are skipped.
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched last to first, before the group itself, so the deepest match
            // that is drawn on top wins.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        if (what.startsWith("\"")) {
            // All quotes are stripped, and the rest must equal the TextView's text or the content
            // description exactly.
            String text = what.replace("\"", "");
            CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
            return shown != null && text.equals(shown.toString()) ? v : null;
        }
        return what.equals(idName(v)) ? v : null;
    }

    private static String idName(View v) {
        // A view with no id has no name; an id with no resource entry makes the lookup throw,
        // which also gives null.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The window root views, activity first, then dialogs and pop-ups. */
    @SuppressWarnings("unchecked")
    private List<View> roots() {
        try {
            // WindowManagerGlobal's private mViews holds each window's root view; the list is
            // copied, so removing hidden roots leaves the framework's list intact.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> list = new ArrayList<>((List<View>) views.get(instance));
            list.removeIf(v -> !v.isShown());
            // When no root is shown, the top activity's decor view is used, so callers always get
            // at least one root.
            if (list.isEmpty()) list.add(top().getWindow().getDecorView());
            return list;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(String step) throws Exception {
        System.out.println("== " + top().getClass().getSimpleName() + " after " + step);
        for (View root : roots()) {
            print(root, 1);
        }
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        View decor = top().getWindow().getDecorView();
        // A screenshot is taken only once the decor has a size; every root is drawn in turn onto
        // one bitmap, so dialogs land over the activity.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View root : roots()) {
                root.draw(canvas);
            }
            File dir = new File("target/run");
            dir.mkdirs();
            // "%02d" names the files 00.png, 01.png and so on, and shot only advances when a file
            // is written.
            File png = new File(dir, String.format("%02d.png", shot++));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + png);
        }
    }

    private void print(View v, int depth) {
        if (!v.isShown()) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        // Only views with an id name or non-empty text get a line, but the children of every shown
        // view are still visited.
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName()
                    + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + (v instanceof EditText ? text : text.toString().replace('\n', ' ')) + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }
}
