/*
 * Network callback that stops and restarts peripheral connections as the system reports networks
 * lost and gained. onLost records the lost network's handle and stops connections. onAvailable
 * compares that handle with the current one, stops again when they differ, then makes the new
 * network current and restarts. Restarting reconnects disconnected peripherals, broadcasts a list
 * refresh, sends a delayed resume broadcast and may start an automatic login and sync.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build.VERSION_CODES.M
import android.os.Handler
import android.preference.PreferenceManager
import java.util.HashMap

/**
 * Network.getNetworkHandle, used below, needs API level M (23).
 */
@TargetApi(M)
data class NetworkChangeCallback(var context: Context?) : ConnectivityManager.NetworkCallback() {

    private var currentNetworkHandle: Long? = null
    /**
     * Handle of the last network reported lost, set to the current handle once onAvailable has
     * stopped connections for it.
     */
    private var lastNetworkHandle: Long? = null
    private val statusByNetwork = HashMap<Long, Boolean>()



    private fun stopConnection() {
        AppUtils.logInfoTagged("NET", "stopper")

        PeripheralController.applyToAllWindows(context, false, true)
        PeripheralController.disconnectAll(false)


        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)


        AppUtils.sendBroadcast(context, "ACTION_ARRET_PERTE_RESEAU", null, null)
    }


    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
    }


    private fun restartNetwork() {
        AppUtils.logInfoTagged("NET", "relancer")

        if (PtzGlobalState.peripherals != null) {
            // Goes through the peripherals by index and reconnects only entries whose state is
            // DECONNECTE; null entries are skipped.
            for (i in 0 until PtzGlobalState.peripherals!!.size()) {
                val peripheral = PtzGlobalState.peripherals!!.valueAt(i)
                if (peripheral != null && peripheral.connectionState == MediaSource.ConnectionState.DECONNECTE) {
                    PeripheralController.connectPeripheral(context, peripheral, null)
                }
            }
        }

        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)

        // Handler() binds to the calling thread's Looper, so the resume broadcast runs on that
        // thread 1000 ms later.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                AppUtils.logInfoTagged("NET", "ACTION_REPRISE_CHANGEMENT_RESEAU")
                AppUtils.sendBroadcast(context, "ACTION_REPRISE_CHANGEMENT_RESEAU", null, null)
            }
        }, 1000)

        // Auto login and sync runs only when there is no current device, a user is stored,
        // recording is off and PREF_DEV_MVC_SYNCHRO_AUTO (default true) is set.
        if (PtzGlobalState.currentDevice == null &&
            DatabaseProvider.getChannelDao(context).loadUser() != null &&
            !PtzGlobalState.isRecordingEnabled &&
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true)) {
            PeripheralController.autoLoginAndSync(context)
        }
    }




    override fun onLost(network: Network) {
        super.onLost(network)
        lastNetworkHandle = network.networkHandle
        AppUtils.logInfoTagged("NET", "onLost $network")
        stopConnection()
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        AppUtils.logInfoTagged("NET", "onLinkPropertiesChanged $network     addr=" + linkProperties?.linkAddresses)
    }


    override fun onUnavailable() {
        super.onUnavailable()
        AppUtils.logInfo("")
        AppUtils.logInfoTagged("NET", "onUnavailable")
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        AppUtils.logInfoTagged("NET", "onLosing $network     maxMsToLive=$maxMsToLive")
    }


    override fun onAvailable(network: Network) {
        super.onAvailable(network)

        AppUtils.logInfoTagged("NET", "onAvailable   $network")


        // A different network was lost since the last connection: stop everything first
        if (lastNetworkHandle != currentNetworkHandle) {
            AppUtils.logInfoTagged("NET", "numero_connexion_stopper different   $lastNetworkHandle")
            stopConnection()
            lastNetworkHandle = currentNetworkHandle
        }

        // Example: the current handle is 100 and network 100 is lost, so the last handle becomes
        // 100; onAvailable for 200 then skips the extra stop and sets the current handle to 200.
        // On the first onAvailable both handles are null, so nothing is stopped.
        currentNetworkHandle = network.networkHandle
        restartNetwork()
    }


    fun clearContext() {
        // After this, later callbacks pass null as the context to every call that takes one.
        context = null
    }
}
