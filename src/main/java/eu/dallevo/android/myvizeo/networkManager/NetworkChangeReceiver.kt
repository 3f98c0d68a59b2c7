/*
 * Handles connectivity change broadcasts by first stopping network activity and then, on a mobile
 * or Wi-Fi connection, scheduling a relaunch one second later. The stop step disconnects
 * everything, marks the network unavailable and broadcasts refresh and loss actions. The relaunch
 * step reconnects each peripheral still in the disconnected state and broadcasts a list refresh.
 * It then posts a delayed resume broadcast and may start automatic login and sync.
 */
package eu.dallevo.android.myvizeo.networkManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.preference.PreferenceManager
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.DatabaseProvider
import unnamed.MediaSource
import unnamed.NotificationHelper
import unnamed.PtzGlobalState

class NetworkChangeReceiver : BroadcastReceiver() {

    /**
     * Posted one second after relaunch to broadcast that network activity can resume.
     */
    private class ReconnectRunnable(private val context: Context) : Runnable {
        override fun run() {
            AppUtils.logInfoTagged("NET", "ACTION_REPRISE_CHANGEMENT_RESEAU")
            AppUtils.sendBroadcast(context, "ACTION_REPRISE_CHANGEMENT_RESEAU", null, null)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        val type = NotificationHelper.getNetworkType(context)

        AppUtils.logInfoTagged("NET", "onReceive " + intent.action)
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            AppUtils.logInfoTagged("NET", "Changement de réseau...")
            // Services are stopped on every connectivity change, even when a network is present,
            // so relaunch always starts from a disconnected state.
            this.stopNetworkServices(context)

            if (type == NotificationHelper.TYPE_NONE) {
                AppUtils.logInfoTagged("NET", "PAS DE CONNEXION RESEAU")
            } else if (type == NotificationHelper.TYPE_MOBILE) {
                AppUtils.logInfoTagged("NET", "Connexion au réseau mobile")

                // The one-second delay lets the new connection settle before reconnecting.
                // Handler() posts to the looper of the thread running onReceive.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        relaunch(context)
                    }
                }, 1000)

            } else if (type == NotificationHelper.TYPE_WIFI) {
                AppUtils.logInfoTagged("NET", "Connexion au réseau WIFI")

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        relaunch(context)
                    }
                }, 1000)

            } else {
                AppUtils.logInfoTagged("NET", "RAS")
            }
        }
    }

    private fun stopNetworkServices(context: Context) {
        AppUtils.logInfoTagged("NET", "stopper")
        AppStarter.applyToAllWindows(context, false, true)
        AppStarter.disconnectAll(false)
        AppStarter.setNetworkAvailable(false)

        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
        AppUtils.sendBroadcast(context, "ACTION_ARRET_PERTE_RESEAU", null, null)
    }

    private fun relaunch(context: Context) {
        AppUtils.logInfoTagged("NET", "relancer")

        // Walks the collection by index from 0 to size-1 with valueAt. It skips null entries and
        // reconnects only those whose state is DECONNECTE.
        val peripheriques = PtzGlobalState.peripherals
        if (peripheriques != null) {
            var i = 0
            val size = peripheriques.size()
            while (i < size) {
                val peripherique = peripheriques.valueAt(i)
                if (peripherique != null && peripherique.connectionState == MediaSource.ConnectionState.DECONNECTE) {
                    AppStarter.connectPeripheral(context, peripherique, null)
                }
                i++
            }
        }

        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
        Handler().postDelayed(ReconnectRunnable(context), 1000)
        // Auto login and sync runs only when no current device is set, a user is stored, recording
        // is off and the preference is true. The preference counts as true when it is unset.
        if (PtzGlobalState.currentDevice == null //Si je ne suis connecté à aucun Dvr
            && DatabaseProvider.getChannelDao(context).loadUser() != null
            && !PtzGlobalState.isRecordingEnabled //Je ne suis pas en lecture de record
            && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "PREF_DEV_MVC_SYNCHRO_AUTO",
                true)
        )
            AppStarter.autoLoginAndSync(context)
    }
}
