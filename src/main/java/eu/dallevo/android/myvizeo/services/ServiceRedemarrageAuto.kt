/*
 * Runs as a started, non-bindable service that stays in the foreground behind a minimum-priority
 * notification, and while alive hands every end-of-screensaver broadcast to
 * BootReceiver.launchAtBoot. onCreate first creates the notification channel, then builds the
 * notification, then calls startForeground, and last registers dreamHandler. onDestroy unregisters
 * dreamHandler, so the receiver is registered for exactly the lifetime of the service instance.
 * The service is started and stopped by AProposActivity.
 */
package eu.dallevo.android.myvizeo.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.receiver.BootReceiver
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity

import unnamed.AppUtils

class ServiceRedemarrageAuto : Service() {

    /**
     * Returning null means clients can only start and stop this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after killing its process, which
        // reruns onCreate and re-registers the receiver; the intent is not read here, so the null
        // intent of a restart does no harm.
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        AppUtils.logInfo(javaClass.simpleName + " onCreate")

        // Android 8 and later show a notification only in a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel("ServiceRedemarrageAuto", "ServiceRedemarrageAuto", NotificationManager.IMPORTANCE_MIN))
        }
        // The channel id must equal the one created just above on Android 8+, and tapping the
        // notification opens SplashScreenActivity.
        val notification: Notification = NotificationCompat.Builder(this, "ServiceRedemarrageAuto")
            .setContentTitle(getText(R.string.app_name))
            .setContentText("Démarrage Auto de MyDallevo TV activé")
            .setSmallIcon(R.drawable.ic_notification_glyph)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_demarrage_auto))
            .setContentIntent(
                PendingIntent.getActivity(
                    this@ServiceRedemarrageAuto,
                    0,
                    Intent(this@ServiceRedemarrageAuto, SplashScreenActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setPriority(Notification.PRIORITY_MIN)
            .build()
        // startForeground needs a non-zero id; 1 identifies this notification, which stays shown
        // until the service is destroyed.
        startForeground(1, notification)


        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED)

        // This is registered only after startForeground, and each instance runs onCreate once, so
        // the receiver is registered once and matches the single unregister in onDestroy.
        this@ServiceRedemarrageAuto.registerReceiver(dreamHandler, intentFilter)
    }

    // Relaunches the app once the screensaver stops
    private val dreamHandler: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppUtils.logInfo("Received service event: ${intent?.action}")
            // Any exception from the relaunch is logged rather than thrown, so one failed relaunch
            // cannot crash the process; the nullable context and intent are passed through
            // unchanged.
            try {
                BootReceiver.launchAtBoot(context, intent)
            } catch (throwable: Exception) {
                AppUtils.logException("erreur", throwable)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        AppUtils.logInfo(javaClass.simpleName + " onDestroy")
        // This pairs with the registerReceiver in onCreate, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(dreamHandler)
    }
}
