package eu.dallevo.android.myvizeo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;

/**
 * Classe qui prend en charge le lancement au démarrage du téléphone
 *
 */
public class BootReceiver extends BroadcastReceiver {

    private boolean bootHandled = false;

    private Context context;


    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        launchAtBoot(context, intent);

    }

    /**
     * Starts the splash screen only when the auto-start preference is true; the intent argument is
     * not read.
     */
    public static void launchAtBoot(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as false, so launching at boot stays off until the user
        // enables it.
        boolean prefBootValue = prefs.getBoolean("PREF_DEMARRAGE_AUTO", false);

        if (!prefBootValue) {

            return;
        }

        Intent i = new Intent(context, SplashScreenActivity.class);
        // Un receiver n'a pas de tâche : l'activité doit en démarrer une nouvelle
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }


}
