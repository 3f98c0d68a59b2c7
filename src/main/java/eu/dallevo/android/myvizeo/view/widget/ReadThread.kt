/*
 * Background thread that opens a screen view's stream. run sets CHARGEMENT, waits for the device
 * to connect and validates the view. It then runs ReadTask, either posted to the UI handler for
 * media-player video views or directly on this thread; a failure here sets ECHEC unless the view
 * is in ATTENTE. The device seen at start is kept so that this thread and its tasks can detect a
 * device swap, and the companion lets ReadCallback and CaptureTask reuse the same checks.
 */
package eu.dallevo.android.myvizeo.view.widget

import eu.dallevo.android.myvizeo.R

import unnamed.MediaSource
import unnamed.PeripheralFactory
import unnamed.PlaybackState.ARRET_EN_COURS
import unnamed.PlaybackState.ATTENTE
import unnamed.PlaybackState.CHARGEMENT
import unnamed.PlaybackState.ECHEC
import unnamed.PlaybackState.LECTURE
import unnamed.AppUtils

internal class ReadThread(val view: MyDallevoScreenView) : Thread() {

    /**
     * Captured at the start of run; validateReadState compares it by identity with the view's
     * current device.
     */
    private var peripherique: MediaSource? = null
    private var lectureStarted = false
    private val readTask = ReadTask(this)
    private val captureTask = CaptureTask(this)

    override fun run() {
        peripherique = view.peripherique
        // A stop already requested ends the thread before CHARGEMENT is set, except for replay
        // views, which go on.
        if (view.privateEtat == ARRET_EN_COURS && !view.isRelecture) {
            AppUtils.logInfoTagged("screen_" + view.realIndex, " Dev: Demande d'arret ")
            return
        }
        view.updateState(CHARGEMENT)

        try {
            var tentative = 0
            // Wait for the device to connect, at most 3 retries of 5 s each
            while (view.peripherique != null && peripherique == view.peripherique) {
                if (view.peripherique!!.connectionState == MediaSource.ConnectionState.CONNECTE || tentative >= 3) {
                    break
                }
                tentative++
                AppUtils.logInfoTagged("screen_" + view.realIndex, " n'est pas connecté , nouvelle tentative dans 5s ...")
                try {
                    // An interrupted sleep is swallowed, so an interruption only shortens one wait
                    // and the loop continues.
                    sleep(5000)
                } catch (e: Exception) {
                }
            }

            // Passing true makes a view already in LECTURE fail here, so a running stream is not
            // started again.
            validateReadState(true)

            // When the task is posted, failures inside ReadTask do not reach the catch block
            // below.
            if (PeripheralFactory.isMediaPlayer(view.videoView)) {
                view.uiHandler.post(readTask)
            } else {
                readTask.run()
            }

        } catch (e: Exception) {
            AppUtils.logErrorTagged("screen_" + view.realIndex, " Lecture impossible : ${e.message}")
            e.printStackTrace()

            // A view that has been put back to ATTENTE is not shown as failed.
            if (view.privateEtat != ATTENTE)
                view.updateState(ECHEC)
        }
    }

    fun getCaptureTask(): Runnable {
        return captureTask
    }

    @Throws(Exception::class)
    private fun validateReadState(checkLecture: Boolean) {
        if (view.peripherique == null) {
            throw Exception("Dev: Peripherique null")
        }
        if (peripherique !== view.peripherique) {
            throw Exception("Dev: Peripherique différent détecté")
        }

        if (view.peripherique!!.connectionState != MediaSource.ConnectionState.CONNECTE) {
            throw Exception(view.resources.getString(R.string.media_source_disconnected))
        }

        if (checkLecture && view.privateEtat == LECTURE) {
            throw Exception("Dev: Lecture en cours...")
        }
        // The device and connection checks come first, so a disconnected device reports the
        // user-facing string resource, while the later failures carry developer messages.
        if (view.canal == null || view.flux == null || view.videoView == null) {
            throw Exception("Dev: Interruption")
        }
        if (view.context == null) {
            throw Exception("Dev: Activité arreté")
        }
    }

    // Accessors for the read and capture tasks
    companion object {
        fun setLectureStarted(thread: ReadThread, started: Boolean) {
            thread.lectureStarted = started
        }

        fun validateReadStateOf(thread: ReadThread, checkLecture: Boolean) {
            thread.validateReadState(checkLecture)
        }
    }

}
