package eu.dallevo.android.myvizeo.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.IBinder

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.receiver.BootReceiver
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity

import unnamed.Logger

/**
 * Foreground service whose only job is to keep a receiver for ACTION_DREAMING_STOPPED registered
 * while it runs.
 */
class ServiceRedemarrageAuto : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the receiver.
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        Logger.log(javaClass.simpleName + " onCreate")

        val notification: Notification = Notification.Builder(this)
            .setContentTitle(getText(R.string.app_name))
            .setContentText("Démarrage Auto de MyDallevo TV activé")
            .setSmallIcon(R.drawable.ic_notification_glyph)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, 2131165275))
            .setContentIntent(
                PendingIntent.getActivity(
                    this@ServiceRedemarrageAuto,
                    0,
                    Intent(this@ServiceRedemarrageAuto, SplashScreenActivity::class.java), 0
                )
            )
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setPriority(Notification.PRIORITY_MIN)
            .build()
        // Running in the foreground keeps the service alive. The minimum priority keeps its
        // notification unobtrusive.
        startForeground(1, notification)


        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED)

        // This receiver is registered at runtime, so the broadcast arrives only while this service
        // exists.
        this@ServiceRedemarrageAuto.registerReceiver(dreamHandler, intentFilter)
    }

    // Relaunches the app once the screensaver stops
    private val dreamHandler: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.log("Received service event: ${intent?.action}")
            // Any exception is logged and dropped, so a failed relaunch cannot crash the process
            // from inside the receiver.
            try {
                BootReceiver.launchAtBoot(context, intent)
            } catch (throwable: Exception) {
                Logger.log("erreur", throwable)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        Logger.log(javaClass.simpleName + " onDestroy")
        // This balances the registration in onCreate. Without it, the receiver would outlive the
        // destroyed service.
        unregisterReceiver(dreamHandler)
    }
}
