/*
 * Drives the replay page through a chain of calls: a camera choice goes through choisirCamera,
 * afficherCamera and nouvelleRecherche to rechercher. rechercher waits for the device to connect,
 * then searches the day's records; the search callbacks reach finRecherche, and lireSousCurseur
 * hands the record under the cursor to the replay tile. Local broadcast receivers live from
 * onCreate to onDestroy, so a camera sent while the page has no view is stored and shown when
 * onViewCreated rebuilds it. Asynchronous results are posted to one main-thread handler and
 * checked against the generation counter, which each new search and each view teardown raise. A
 * one-second poll, running only while resumed, keeps the timeline cursor on the device's playback
 * position.
 */
package unnamed

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView
import eu.dallevo.android.myvizeo.view.widget.TimeLineBar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The replay page: one camera (a device and its channel), its records of a day on the timeline, and a
 * replay tile that plays the record under the timeline's cursor from the cursor's time. The camera comes
 * from the camera selection (the menu or the tile's "+"), from the live page
 * (ACTION_RELECTURE_NOUVEAU_PERIPHERIQUE) or from an alarm link (handleIntent, then SearchHandler's
 * ACTION_RELECTURE_DEPUIS_LIEN_URI).
 */
class RelectureFragment : BaseToolbarFragment(), TimeLineBar.TimeLineListener {

    companion object {
        private const val TAG = "RelectureFragment"

        fun getTag(): String = TAG

        fun newInstance(): RelectureFragment = RelectureFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Search results, connection results, retries and the position poll all run through this
     * handler, so the fragment's state is touched on the main thread; onDestroyView clears its
     * pending work.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both formats use the Paris time zone, as rechercher does for its day bounds, so the date and
     * time buttons show the same day that is searched.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { timeZone = AppUtils.parisTimeZone() }
    private val heureFormat = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).apply { timeZone = AppUtils.parisTimeZone() }

    // The camera shown and the cursor's time; they outlive the view while the page is in the back stack.
    private var peripherique: MediaSource? = null
    /**
     * Channel index, passed to connect and used as the key of channelNames; null until a camera is
     * chosen, and while it is null afficherCamera and rechercher do nothing.
     */
    private var canal: Int? = null
    /**
     * Only the selection result changes the tier; a camera from a broadcast reuses the last one.
     */
    private var flux: StreamTier = StreamTier.SECONDAIRE
    /**
     * Kept equal to the timeline's time by afficherTemps, and used in its place when there is no
     * view, for instance when choisirCamera runs while the page is in the back stack.
     */
    private var curseur: Long = System.currentTimeMillis()

    private var screenView: MyDallevoScreenView? = null
    private var timeLine: TimeLineBar? = null
    /**
     * Each asynchronous callback captures this value and is ignored if it has changed: a search
     * started at 3 whose results arrive after the user picked a new date (now 4) adds nothing to
     * the timeline.
     */
    private var generation = 0
    /**
     * Day keys searched since the last nouvelleRecherche; lireSousCurseur searches a day missing
     * here without clearing the set, so records of days searched before stay on the timeline.
     */
    private val joursRecherches = HashSet<Int>()
    /**
     * Set by the current search's onError and reset at the start of each rechercher, so
     * finRecherche shows nothing more after an error.
     */
    private var erreurRecherche = false
    private var searchHandler: SearchHandler? = null

    private val nouveauPeripheriqueReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "ACTION_RELECTURE_NOUVEAU_PERIPHERIQUE") {
                // A camera from the live page starts at the present time and is searched without
                // being played.
                choisirCamera(intent.getIntExtra("idPeriph", -1), intent.getIntExtra("canal", -1), System.currentTimeMillis(), false)
            }
        }
    }

    /**
     * SearchHandler found the device of an alarm link: its channel is replayed from the alarm's time.
     */
    private val lienUriReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "ACTION_RELECTURE_DEPUIS_LIEN_URI") {
                // The link's device is found, so the remaining retries of SearchHandler are
                // cancelled before the camera is chosen.
                searchHandler?.removeCallbacksAndMessages(null)
                val date = intent.getSerializableExtra("date") as Date
                // lire is true: the record at the alarm's time plays as soon as the day's search
                // ends.
                choisirCamera(intent.getIntExtra("id_periph", -1), intent.getIntExtra("canal", -1), date.time, true)
            }
        }
    }

    /**
     * The "+" of the replay tile: the camera selection, for replay.
     */
    private val plusLectureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "ACTION_PLUS_LECTURE" && intent.getBooleanExtra("isRelecture", false)) {
                ouvrirSelection()
            }
        }
    }

    /**
     * A double tap on the replay tile moves the playback by "value" seconds (negative: back).
     */
    private val avanceReculeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "ACTION_RELECTURE_AVANCE_RECULE_EN_SECONDE") {
                val timeLine = timeLine ?: return
                // value is in seconds: -10 moves the cursor 10 000 ms back, then playback restarts
                // there, after a search first if the move crossed into a day not yet searched.
                timeLine.setCurrentTime(timeLine.currentPosition + intent.getIntExtra("value", 0) * 1000L)
                lireSousCurseur()
            }
        }
    }

    /**
     * While the tile replays, the cursor follows the device's playback position.
     */
    private val suiviPosition = object : Runnable {
        override fun run() {
            val sv = screenView
            // Only a tile in LECTURE state with a playback id is followed; a missing position
            // counts as 0.
            if (sv != null && sv.etat == PlaybackState.LECTURE && sv.id_lecture != null) {
                timeLine?.seekToVideoOffset(sv.model_video, sv.peripherique?.getPosition(sv.id_lecture) ?: 0)
            }
            // The runnable reschedules itself every 1000 ms until onPause removes it or
            // onDestroyView clears the handler.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here rather than with the view keeps the receivers active while the page
        // sits in the back stack without a view; they are unregistered in onDestroy.
        val lbm = LocalBroadcastManager.getInstance(requireContext())
        lbm.registerReceiver(nouveauPeripheriqueReceiver, IntentFilter("ACTION_RELECTURE_NOUVEAU_PERIPHERIQUE"))
        lbm.registerReceiver(lienUriReceiver, IntentFilter("ACTION_RELECTURE_DEPUIS_LIEN_URI"))
        lbm.registerReceiver(avanceReculeReceiver, IntentFilter("ACTION_RELECTURE_AVANCE_RECULE_EN_SECONDE"))
        lbm.registerReceiver(plusLectureReceiver, IntentFilter("ACTION_PLUS_LECTURE"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_relecture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sv = MyDallevoScreenView(requireContext(), 0)
        sv.isRelecture = true
        view.findViewById<FrameLayout>(R.id.fragment_relecture_screen).addView(sv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        screenView = sv

        val tl = view.findViewById<TimeLineBar>(R.id.fragment_relecture_timeline)
        // The timeline starts at the stored cursor, so a page coming back from the back stack
        // resumes at the same time.
        tl.setCurrentTime(curseur)
        tl.setTimeLineListener(this)
        timeLine = tl

        view.findViewById<Button>(R.id.fragment_relecture_button_date).setOnClickListener { choisirDate() }
        view.findViewById<Button>(R.id.fragment_relecture_button_heure).setOnClickListener { choisirHeure() }
        view.findViewById<Button>(R.id.fragment_relecture_button_precedent).setOnClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_PRECEDANT)
            tl.getVideoAvantCurseur()?.let {
                tl.seekToVideo(it)
                lireSousCurseur()
            }
        }
        view.findViewById<Button>(R.id.fragment_relecture_button_suivant).setOnClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_SUIVANT)
            tl.getVideoApresCurseur()?.let {
                tl.seekToVideo(it)
                lireSousCurseur()
            }
        }
        afficherTemps(curseur)

        // A camera chosen earlier, even while there was no view, is reconnected and its day
        // searched again, without playback.
        if (peripherique != null) afficherCamera(false)

        // An alarm link that started the page is handled once, then removed from the activity.
        if (savedInstanceState == null && activity?.intent?.action == Intent.ACTION_VIEW) {
            handleIntent(activity?.intent)
            // A view rebuilt from the back stack also gets a null savedInstanceState; with the
            // intent cleared, it does not handle the same link again.
            activity?.intent = null
        }
    }

    override fun onResume() {
        super.onResume()
        handler.post(suiviPosition)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(suiviPosition)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending retries and polls; raising generation also discards results already queued
        // by device threads, which would otherwise run against a view that is gone.
        handler.removeCallbacksAndMessages(null)
        generation++
        screenView?.stopWithThread(true)
        // With both references null, any late callback that reaches for the view finds nothing and
        // returns.
        screenView = null
        timeLine = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The link retries may outlive the view, so they are cancelled only here, together with
        // the receivers registered in onCreate.
        searchHandler?.removeCallbacksAndMessages(null)
        val lbm = LocalBroadcastManager.getInstance(requireContext())
        lbm.unregisterReceiver(nouveauPeripheriqueReceiver)
        lbm.unregisterReceiver(lienUriReceiver)
        lbm.unregisterReceiver(avanceReculeReceiver)
        lbm.unregisterReceiver(plusLectureReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_relecture, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_relecture_camera) {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_RELECTURE_SELECTIONNER_CAM)
            ouvrirSelection()
            return true
        }
        if (item.itemId == R.id.menu_relecture_sauvegarde) {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_RELECTURE_SAUVEGARDE)
            (activity as? FragmentEventListener)?.onFragmentEvent(RelectureOptionsFragment.newInstance(), RelectureOptionsFragment.tag, true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * One camera with records to replay, the one shown being excluded.
     */
    private fun ouvrirSelection() {
        val selection = ArrayList<String>()
        // The shown camera goes as "dbId_canal", for example "7_2".
        if (peripherique != null && canal != null) selection.add("${peripherique!!.config.dbId}_$canal")
        val intent = Intent(context, SelectionCameraActivity::class.java)
        intent.putExtra("typeSelection", SelectionCameraActivity.TypeSelection.SIMPLE)
        intent.putExtra("selection", selection)
        intent.putExtra("isRelecture", true)
        startActivityForResult(intent, 3)
    }

    /**
     * The selection's key is "device_channel_stream_index", device and channel padded to four digits.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val cle = data?.getStringArrayListExtra("result")?.firstOrNull()
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && cle != null) {
            // Example: "0012_0003_SECONDAIRE_0" gives device 12, channel 3 and tier SECONDAIRE;
            // the index part is not read.
            val parties = cle.split("_")
            flux = StreamTier.valueOf(parties[2])
            // The new camera is shown at the time already on the timeline, and only searched, not
            // played.
            choisirCamera(parties[0].toInt(), parties[1].toInt(), timeLine?.currentPosition ?: curseur, false)
        }
    }

    /**
     * An alarm link camviewer3://alarmEvent?id=<device model>&cameraID=<channel>&date=<yyyy-MM-dd HH:mm:ss>
     * (NotificationHelper.buildAlarmEventIntent): SearchHandler looks for the device among the connected
     * ones, each second for 15 s, as the devices may still be connecting.
     */
    override fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "camviewer3" || uri.host != "alarmEvent") return
        val id = uri.getQueryParameter("id") ?: return
        val camera = uri.getQueryParameter("cameraID")?.toIntOrNull() ?: return
        val date = uri.getQueryParameter("date") ?: return
        AppUtils.logInfoTagged("UI", "$TAG lien alarme $id canal $camera $date")
        searchHandler?.removeCallbacksAndMessages(null)
        val sh = SearchHandler(requireContext(), id, camera, date, Looper.getMainLooper())
        // 0..15 is inclusive: 16 attempts, at 0, 1000, …, 15 000 ms.
        for (i in 0..15) sh.sendEmptyMessageDelayed(0, i * 1000L)
        searchHandler = sh
    }

    /**
     * Shows a camera of a device at a time: its records of that day are searched, and with lire the record
     * under that time is played once they are known.
     */
    private fun choisirCamera(idPeriph: Int, canal: Int, time: Long, lire: Boolean) {
        val p = PtzGlobalState.peripherals.get(idPeriph) ?: return
        peripherique = p
        this.canal = canal
        curseur = time
        // Without a view only the fields are stored; onViewCreated shows the camera when the view
        // returns.
        if (timeLine != null) {
            timeLine!!.setCurrentTime(time)
            afficherTemps(time)
            afficherCamera(lire)
        }
    }

    private fun afficherCamera(lire: Boolean) {
        val p = peripherique ?: return
        val c = canal ?: return
        val nomCanal = p.channelNames?.get(c) ?: c.toString()
        view?.findViewById<TextView>(R.id.fragment_relecture_text_camera)?.text = getString(R.string.relecture_camera, p.config.name, nomCanal)
        // The tile connects with the current tier before the records are searched.
        screenView?.connect(p, c, flux)
        nouvelleRecherche(lire)
    }

    private fun nouvelleRecherche(lire: Boolean) {
        val timeLine = timeLine ?: return
        AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_NOUVELLE_RECHERCHE)
        // Raising generation drops the previous search's results and waits; clearing the days
        // makes every day, the current one included, be searched again.
        generation++
        joursRecherches.clear()
        afficherVide(null)
        timeLine.startSearch()
        rechercher(timeLine.currentPosition, lire)
    }

    /**
     * Searches the records of the day of time, once the device is connected (the timeline shows the
     * reconnection meanwhile). Each record is added to the timeline, keyed by its day.
     */
    private fun rechercher(time: Long, lire: Boolean) {
        val p = peripherique ?: return
        val c = canal ?: return
        val timeLine = timeLine ?: return
        // Connected: search now. Disconnected: connect, then retry. Any other state: check again
        // after 1000 ms. Both waits show the reconnection on the timeline.
        when (p.connectionState) {
            MediaSource.ConnectionState.CONNECTE -> timeLine.setReconnexion(false)
            MediaSource.ConnectionState.DECONNECTE -> {
                timeLine.setReconnexion(true)
                val genAttente = generation
                PeripheralController.connectPeripheral(context, p, object : ResultCallback4<Any>() {
                    override fun onResult(result: Any?, source: Int) {
                        // The retry runs only for the same device object, and only when no newer
                        // search started meanwhile.
                        handler.post { if (peripherique === p && genAttente == generation) rechercher(time, lire) }
                    }

                    override fun onError(error: String?) {
                        handler.post {
                            // This path checks only that the device is still the one displayed,
                            // not generation.
                            if (peripherique === p) {
                                this@RelectureFragment.timeLine?.setReconnexion(false)
                                this@RelectureFragment.timeLine?.stopLoadingAnimation()
                                afficherVide(error ?: getString(R.string.msg_periph_disconnected))
                            }
                        }
                    }
                })
                return
            }
            else -> {
                timeLine.setReconnexion(true)
                val genAttente = generation
                // Polls each second until the state settles; a new search or the view's teardown
                // ends the polling.
                handler.postDelayed({ if (genAttente == generation) rechercher(time, lire) }, 1000)
                return
            }
        }

        // Day bounds in Paris time: a time of 14:32:10 gives 00:00:00.000 to 23:59:59.000 of that
        // day, the end copying the start's zero milliseconds.
        val debut = GregorianCalendar(AppUtils.parisTimeZone())
        debut.timeInMillis = time
        debut.set(Calendar.HOUR_OF_DAY, 0)
        debut.set(Calendar.MINUTE, 0)
        debut.set(Calendar.SECOND, 0)
        debut.set(Calendar.MILLISECOND, 0)
        val fin = debut.clone() as Calendar
        fin.set(Calendar.HOUR_OF_DAY, 23)
        fin.set(Calendar.MINUTE, 59)
        fin.set(Calendar.SECOND, 59)
        // The day is marked before the results arrive, so moving the cursor within it meanwhile
        // does not start a second search.
        joursRecherches.add(TimeLineBar.timeToDayKey(time))
        erreurRecherche = false

        // Results may come from the search's thread; they are shown on the main thread, and those of a
        // camera or day that the user has left since are dropped.
        val gen = generation
        p.searchRecords(requireContext().applicationContext, c, debut, fin, object : ExtendedCallback<Void>() {
            override fun onData(result: Void?) {}

            override fun onDeviceInfo(event: Event2) {
                handler.post { if (gen == generation) this@RelectureFragment.timeLine?.addVideo(event) }
            }

            override fun onIntResult(count: Int) {
                // count reaches finRecherche, which decides between the empty state, playback and
                // cursor placement.
                handler.post { if (gen == generation) finRecherche(count, lire) }
            }

            override fun onError(error: String?) {
                handler.post {
                    if (gen == generation) {
                        erreurRecherche = true
                        this@RelectureFragment.timeLine?.stopLoadingAnimation()
                        afficherVide(error)
                    }
                }
            }
        })
    }

    private fun finRecherche(count: Int, lire: Boolean) {
        val timeLine = timeLine ?: return
        timeLine.stopLoadingAnimation()
        if (erreurRecherche) return
        // The empty message shows only when this search returned 0 and PtzGlobalState.recordings
        // is null or empty.
        if (count == 0 && (PtzGlobalState.recordings?.size() ?: 0) == 0) {
            afficherVide(getString(R.string.relecture_aucun_enregistrement))
            return
        }
        // lire is set for alarm links and for searches started by lireSousCurseur, so playback
        // resumes once the day's records are on the timeline.
        if (lire) {
            lireSousCurseur()
        } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_RELECTURE_PLACEMENT_AUTO", false)) {
            // The cursor is placed on the record under it, else the one before, else the one after.
            if (timeLine.getVideoSousCurseur() == null) {
                timeLine.seekToVideo(timeLine.getVideoAvantCurseur() ?: timeLine.getVideoApresCurseur())
            }
        }
    }

    /**
     * Plays the record under the cursor from the cursor's time, or else the next record from its start.
     */
    private fun lireSousCurseur() {
        val timeLine = timeLine ?: return
        val sv = screenView ?: return
        if (peripherique == null) return
        // A cursor on a day not yet searched first searches that day with lire set, and playback
        // waits for finRecherche.
        if (!joursRecherches.contains(TimeLineBar.timeToDayKey(timeLine.currentPosition))) {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_RECHERCHE_COMPLEMENTAIRE)
            rechercher(timeLine.currentPosition, true)
            return
        }
        // Devices play to the second: a record with less than a second left gives way to the next one.
        val video = timeLine.getVideoSousCurseur()?.takeIf { it.dateFin!!.timeInMillis - timeLine.currentPosition >= 1000 }
                ?: timeLine.getVideoApresCurseur()?.also { timeLine.seekToVideo(it) }
        // Example: with the cursor at 09:59:59.400 in a record ending 10:00:00.000, 600 ms remain,
        // so the next record is used and the cursor is moved to it; null means no record under or
        // after the cursor.
        if (video == null) {
            afficherVide(getString(R.string.relecture_aucune_video))
            return
        }
        afficherVide(null)
        AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_LIRE)
        // The device plays a record from its start date: the copy starts at the cursor.
        val aLire = video.clone() as Event2
        // Example: for a record from 10:00 to 10:20 and a cursor at 10:05:30, playback starts at
        // 10:05:30; a cursor before the record's start gives the record's start.
        aLire.dateDebut!!.timeInMillis = Math.max(timeLine.currentPosition, video.dateDebut!!.timeInMillis)
        sv.model_video = aLire
        sv.stop2()
    }

    private fun choisirDate() {
        AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_DATE)
        val cal = GregorianCalendar(AppUtils.parisTimeZone())
        cal.timeInMillis = timeLine?.currentPosition ?: curseur
        val dialog = DatePickerDialog(requireContext(), { _, annee, mois, jour ->
            AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_VALIDER_CHG_DATE)
            // Only the date changes; the time of day is kept, and the month is 0-based as in
            // Calendar.
            cal.set(annee, mois, jour)
            deplacerCurseur(cal.timeInMillis)
            // A new day needs a new search, which does not start playback.
            nouvelleRecherche(false)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dialog.setOnCancelListener { AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_ANNULER_CHG_DATE) }
        dialog.show()
    }

    private fun choisirHeure() {
        AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_HEURE)
        val cal = GregorianCalendar(AppUtils.parisTimeZone())
        cal.timeInMillis = timeLine?.currentPosition ?: curseur
        val dialog = TimePickerDialog(requireContext(), { _, heure, minute ->
            AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_VALIDER_CHG_HEURE)
            cal.set(Calendar.HOUR_OF_DAY, heure)
            cal.set(Calendar.MINUTE, minute)
            // Seconds and milliseconds are zeroed: picking 14:05 gives 14:05:00.000 on the same
            // day.
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            deplacerCurseur(cal.timeInMillis)
            lireSousCurseur()
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true)
        dialog.setOnCancelListener { AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_ACTION_ANNULER_CHG_HEURE) }
        dialog.show()
    }

    private fun deplacerCurseur(time: Long) {
        timeLine?.setCurrentTime(time)
        afficherTemps(time)
    }

    private fun afficherTemps(time: Long) {
        // curseur is updated even without a view, so the time survives until the view returns.
        curseur = time
        val v = view ?: return
        v.findViewById<Button>(R.id.fragment_relecture_button_date).text = dateFormat.format(Date(time))
        v.findViewById<Button>(R.id.fragment_relecture_button_heure).text = heureFormat.format(Date(time))
    }

    /**
     * The empty state: why nothing is shown (no camera, no record, an error), or nothing with null.
     */
    private fun afficherVide(texte: String?) {
        val t = view?.findViewById<TextView>(R.id.fragment_relecture_text_vide) ?: return
        t.text = texte
        t.visibility = if (texte == null) View.GONE else View.VISIBLE
    }

    override fun onTouchReleased() {
        // Letting go of the timeline plays from where the cursor stopped.
        lireSousCurseur()
    }

    override fun onTouch(view: View, event: MotionEvent) {}

    override fun onTimeChanged(timeInMillis: Long) {
        // While the cursor moves, the date and time buttons follow it.
        afficherTemps(timeInMillis)
    }

    override fun onDragStart() {
        AnalyticsEvents.logEvent(context, AnalyticsEvents.RELECTURE_TIMELINE_DRAG)
    }

    override fun onDragStop() {}
}
