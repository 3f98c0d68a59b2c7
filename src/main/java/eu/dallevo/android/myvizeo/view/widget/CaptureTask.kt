/*
 * Runs on its own thread once playback starts. After a 2.5 s wait it rechecks through ReadThread
 * that the device is unchanged and connected and that the view still has a channel, stream and
 * video view. Only if the view is still in LECTURE does it ask the device for a snapshot, which is
 * delivered to CaptureCallback.
 */
package eu.dallevo.android.myvizeo.view.widget

import unnamed.AppUtils
import unnamed.PlaybackState.LECTURE

internal class CaptureTask(val readThread: ReadThread) : Runnable {

    override fun run() {
        AppUtils.logInfoTagged("screen_" + readThread.view.realIndex, " je capture l'image mais fo ke jattende 2s ")
        // Blocking is acceptable because ReadCallback always starts this task on a new Thread.
        Thread.sleep(2500)
        AppUtils.logInfoTagged("screen_" + readThread.view.realIndex, " je capture l'image let's go ")
        try {
            ReadThread.validateReadStateOf(readThread, false)
            if (readThread.view.privateEtat == LECTURE) {
                AppUtils.logInfoTagged("screen_" + readThread.view.realIndex, " appel de la fonction de capture ")
                readThread.view.peripherique?.takeSnapshot(readThread.view.context, readThread.view.id_lecture, readThread.view.canal!!, readThread.view.videoView, CaptureCallback(this))
            }
        }
        catch (e: Exception) {
            // A failed check or snapshot call is only logged; the view state is left unchanged.
            AppUtils.logErrorTagged("screen_" + readThread.view.realIndex, " Impossible de capturer : $e")
        }
    }
}
