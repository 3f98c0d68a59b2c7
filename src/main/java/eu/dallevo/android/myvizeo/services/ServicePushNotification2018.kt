/*
 * Runs as a foreground service that keeps alerts active in the background. On creation it posts a
 * notification and starts a background thread. That thread runs a task immediately and then every
 * minute while the alerts preference is on. The task reconnects disconnected G2018VideoDevice
 * peripherals and reopens the channel on connected ones. A local broadcast receiver turns
 * ACTION_NOTIFICATION_2018 intents into alarm notifications. onDestroy stops the task loop, stops
 * the thread and unregisters the receiver, reversing what onCreate set up.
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
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity

import java.text.SimpleDateFormat
import java.util.Date

import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.G2018VideoDevice
import unnamed.MediaSource
import unnamed.NotificationHelper
import unnamed.PtzGlobalState

class ServicePushNotification2018 : Service() {
    // <editor-fold desc="Fields">

    var task: Runnable? = null
        private set
    var handler: Handler? = null
        private set
    private var handlerThread: HandlerThread? = null

    // </editor-fold>

    // <editor-fold desc="Service lifecycle">
    override fun onBind(intent: Intent?): IBinder? {
        // Returns null, so clients cannot bind; the service is only started.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        AppUtils.logInfo(javaClass.simpleName + " onCreate")

        // Noification foreground (ANDROID >= 8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification must have a channel, so the channel is created before the
            // foreground notification is built.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "ServicePushNotification2018"
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT)

            notificationManager.createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Notification 2018 activé")
                .setSmallIcon(R.drawable.ic_notification_glyph)
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, SplashScreenActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .build()
            // Notification id 1 is the foreground notification for the life of the service; both
            // API branches use the same id.
            startForeground(1, notification)
        } else {
            val notification = Notification.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Notification 2018 activé")
                .setSmallIcon(R.drawable.ic_notification_glyph)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_notification_large))
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, SplashScreenActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setPriority(Notification.PRIORITY_MIN)
                .build()
            startForeground(1, notification)
        }
        handlerThread = HandlerThread("ServicePushNotification2018")
        // The thread must be started before its looper is read on the next line, because a thread
        // that has not started has no looper yet.
        handlerThread?.start()

        // Posting to this handler runs the task on the background thread, not the main thread.
        handler = Handler(handlerThread!!.looper)
        task = object : Runnable {
            override fun run() {
                // Each pass first ensures the app is started without UI, then checks the
                // preference again. Turning PREF_DEV_ALERTES_42 off therefore ends the loop at the
                // next pass.
                AppUtils.logError(this@ServicePushNotification2018.javaClass.simpleName + " run task")
                AppStarter.startWithoutUi(applicationContext)
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@ServicePushNotification2018)

                if (sharedPreferences.getBoolean("PREF_DEV_ALERTES_42", false)) {
                    // Only G2018VideoDevice entries are acted on; other media sources are skipped.
                    val peripheralsSize = PtzGlobalState.peripherals.size()
                    for (i in 0 until peripheralsSize) {
                        val eventSource = PtzGlobalState.peripherals.valueAt(i) as MediaSource?

                        // Le g2018 est déconnecté on reconnecte
                        if (eventSource is G2018VideoDevice) {
                            // DECONNECTE leads to a full reconnect. CONNECTE leads to reopening
                            // the channel. Any other state, such as a connection still in
                            // progress, is left alone.
                            if (eventSource.connectionState === MediaSource.ConnectionState.DECONNECTE) {
                                AppStarter.connectPeripheral(this@ServicePushNotification2018, eventSource, null)
                                // Le g2018 est connecté on l'initialise à nouveau
                            } else {
                                if (eventSource.connectionState === MediaSource.ConnectionState.CONNECTE) {
                                    eventSource.openChannel(applicationContext, null)
                                }
                            }
                        }
                    }
                    // The task reschedules itself 60 * 1000 = 60000 ms later. The reschedule sits
                    // inside the preference check, so when the preference is off nothing is
                    // queued.
                    handler?.postDelayed(task!!, (60 * 1000).toLong())
                }
            }
        }

        // The first pass runs as soon as the thread handles it, with no initial delay.
        handler?.post(task!!)
        // REG BR
        LocalBroadcastManager.getInstance(this).registerReceiver(br_action_notification_2018, IntentFilter("ACTION_NOTIFICATION_2018"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending runs, including the queued 60-second reschedule, are cleared before the thread
        // quits. Without this, a queued pass could still fire after the service is gone.
        handler?.removeCallbacksAndMessages(null)
        handlerThread?.quitSafely()

        // UNREG BR
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_action_notification_2018)
        AppUtils.logInfo(javaClass.simpleName + " onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // sets everything up again.
        return Service.START_STICKY
    }
    // </editor-fold>

    // <editor-fold desc="Receivers">
    private val br_action_notification_2018 =
        object : BroadcastReceiver() {
            // Missing int extras fall back to -1, including when the intent itself is null. The
            // notification body is the text and the locale-formatted date joined by ", ". For
            // example, text "Mouvement" gives "Mouvement, " followed by the formatted date.
            // id_notif becomes the notification id, so a later alarm with the same id replaces the
            // earlier one.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action.equals("ACTION_NOTIFICATION_2018")) {
                    val alarmType: String? = intent?.getStringExtra("alarm_type")
                    val text: String? = intent?.getStringExtra("text")
                    val type1 = intent?.getIntExtra("type1", -1) ?: -1
                    val type2 = intent?.getIntExtra("type2", -1) ?: -1
                    val idUnit: String? = intent?.getStringExtra("id")
                    val idAlarm = intent?.getIntExtra("id_notif", -1) ?: -1
                    val channel = intent?.getIntExtra("canal", -1) ?: -1
                    val date = intent?.getSerializableExtra("date") as Date?

                    val dtFormat = SimpleDateFormat.getInstance()
                    val dateStr = dtFormat.format(date)

                    val openAlarmeEvent = NotificationHelper.buildAlarmEventIntent(idUnit, channel, type1, type2, date)
                    NotificationHelper.showNotification(context, NotificationHelper.ChannelType.ALARME, idAlarm, alarmType, "$text, $dateStr", null, true, openAlarmeEvent)
                }
            }
        }
    // </editor-fold>
}
