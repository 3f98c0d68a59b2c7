/*
 * Handles the outcome of the stream start begun by ReadTask and moves the screen view through its
 * states. onData stores the session object returned by the device and applies sound and
 * microphone. onFinish promotes the view to LECTURE and starts a snapshot thread, or stops the
 * view if a stop was requested meanwhile. onError marks ECHEC unless the view is stopping or idle.
 */
package eu.dallevo.android.myvizeo.view.widget

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException

import unnamed.AppUtils
import unnamed.PlaybackState.ARRET_EN_COURS
import unnamed.PlaybackState.ATTENTE
import unnamed.PlaybackState.CHARGEMENT
import unnamed.PlaybackState.ECHEC
import unnamed.PlaybackState.INITIALISE
import unnamed.PlaybackState.LECTURE
import unnamed.PtzGlobalState
import unnamed.TypedCallback

internal class ReadCallback(private val task: ReadTask): TypedCallback<Any>() {

    override fun onFinish() {

        val view = task.readThread.view
        val debugTAG = "screen_" + view.realIndex + "_debug"
        AppUtils.logInfoTagged(debugTAG, "screen_" + view.realIndex + " FLUX OK ,  isModeControle ${PtzGlobalState.isDebug}" +
                " , c'est moi ? ${PtzGlobalState.selectedChannel != null && PtzGlobalState.selectedChannel == view.realIndex}")
        // There are three cases: the debug flag is set and selectedChannel equals this view's
        // realIndex; the flag is set for another or no channel; or the flag is clear. Only the
        // first and third cases can reach LECTURE.
        if (PtzGlobalState.isDebug &&
                PtzGlobalState.selectedChannel != null && PtzGlobalState.selectedChannel == view.realIndex){
            if(view.privateEtat == ARRET_EN_COURS) {
                AppUtils.logErrorTagged(debugTAG, "screen_" + view.realIndex + "  sortie 1")
                view.stopWithThread(false)
                // The view is stopped first, then ViewDetachedException propagates out of onFinish
                // to its caller.
                throw ViewDetachedException()
            }
            // The state becomes LECTURE before the capture thread starts, because CaptureTask only
            // takes a snapshot if it still finds LECTURE.
            ReadThread.setLectureStarted(task.readThread, true)
            view.updateState(LECTURE)

            // Replays get no snapshot. Passing false means an existing LECTURE state is not an
            // error here, and a failed check is only logged.
            if(!view.isRelecture) {
                try {
                    ReadThread.validateReadStateOf(task.readThread, false)
                    Thread(task.readThread.getCaptureTask()).start()
                }
                catch (e: Exception) {
                    AppUtils.logErrorTagged("screen_" + view.realIndex, " Lecture success mais : $e")
                }
            }
        }
        else if(PtzGlobalState.isDebug) {
            // With the flag set for another channel, a view that is loading or stopping is
            // stopped; any other state is only logged.
            if(view.privateEtat == ARRET_EN_COURS || view.privateEtat == CHARGEMENT) {
                AppUtils.logErrorTagged(debugTAG, "screen_" + view.realIndex + "  sortie 2")
                view.stopWithThread(false)
                throw ViewDetachedException()
            }
            AppUtils.logErrorTagged(debugTAG, "screen_" + view.realIndex + "  sortie 3 ")
        }
        else {
            if(view.privateEtat == ARRET_EN_COURS) {
                AppUtils.logErrorTagged(debugTAG, "screen_" + view.realIndex + "  sortie 4")
                // In a replay, stopWithThread is skipped, but the exception is still thrown.
                if(!view.isRelecture) {
                    view.stopWithThread(false)
                }
                throw ViewDetachedException()
            }
            else if(view.privateEtat == CHARGEMENT) {
                ReadThread.setLectureStarted(task.readThread, true)
                view.updateState(LECTURE)
                if(!view.isRelecture) {
                    try {
                        ReadThread.validateReadStateOf(task.readThread, false)
                        Thread(task.readThread.getCaptureTask()).start()
                    }
                    catch (e: Exception) {
                        AppUtils.logErrorTagged("screen_" + view.realIndex, " Lecture success mais : $e")
                    }
                }
            }
            else AppUtils.logErrorTagged(debugTAG, "screen_" + view.realIndex + "  sortie 5")
        }
    }

    override fun onData(objet: Any) {
        val view = task.readThread.view
        // CaptureTask later passes this object to takeSnapshot as id_lecture.
        view.id_lecture = objet
        // Sound and microphone flags already set on the view are applied only now, after
        // id_lecture is stored.
        if(view.isSonActif) view.applySon(true)
        if(view.isMicroActif) view.applyMicro(true)
    }

    override fun onError(raison: String) {
        val view = task.readThread.view
        // A failure reported while the view is stopping, initialised or waiting does not overwrite
        // that state with ECHEC.
        if(view.privateEtat != ARRET_EN_COURS
                && view.privateEtat != INITIALISE
                && view.privateEtat != ATTENTE
                ) {
            view.updateState(ECHEC)
        }
    }

}
