/*
 * Checks the automatic start from end to end under Robolectric. The PREF_DEMARRAGE_AUTO preference
 * decides whether a boot broadcast launches SplashScreenActivity. The About screen's switch both
 * writes that preference and starts or stops ServiceRedemarrageAuto, whose receiver relaunches the
 * app when the screensaver stops. setUp wipes the default preferences, so each test starts with
 * the setting off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import eu.dallevo.android.myvizeo.services.ServiceRedemarrageAuto;
import eu.dallevo.android.myvizeo.view.activities.AProposActivity;
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;

/**
 * The automatic start: set on the TV About screen, it starts the app at boot (BootReceiver, from the
 * manifest) and keeps a service that starts it again when the screensaver stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so a receiver that runs right after reads the cleared
        // values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    private Intent boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper; without idling it, the boot receiver would
        // not have run yet.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the queued intent and gives null when nothing was
        // started, which the negative test relies on.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void withAutoStartSetABootStartsTheApp() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEMARRAGE_AUTO", true).commit();
        Intent started = boot();
        assertNotNull(started);
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver, outside any activity, needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutAutoStartABootStartsNothing() {
        assertNull(boot());
    }

    @Test
    public void theAboutSwitchSetsAutoStartAndItsServiceRestartsTheAppAfterTheScreensaver() {
        AProposActivity about = Robolectric.buildActivity(AProposActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.activity_apropos_version_code)).getText().toString());
        SwitchCompat autoStart = about.findViewById(R.id.activity_apropos_version_switch_demarrage_auto);
        assertFalse(autoStart.isChecked());
        autoStart.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEMARRAGE_AUTO", false));

        // Robolectric only records the start request, so the test builds the service itself from
        // that very intent.
        Intent asked = shadowOf(context).getNextStartedService();
        assertEquals(ServiceRedemarrageAuto.class.getName(), asked.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        ServiceController<ServiceRedemarrageAuto> service = Robolectric.buildService(ServiceRedemarrageAuto.class, asked).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The service runs in the foreground, and its notification uses a channel named after the
        // service.
        assertEquals("ServiceRedemarrageAuto", foreground.getChannelId());

        // Stopping the screensaver reaches the receiver the running service keeps, which launches
        // the splash screen again.
        context.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());

        // switched off: the service is stopped and a boot starts nothing
        autoStart.performClick();
        // Robolectric records stopService without destroying the service, so destroy is called by
        // hand before the boot check.
        assertEquals(ServiceRedemarrageAuto.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(boot());
    }
}
