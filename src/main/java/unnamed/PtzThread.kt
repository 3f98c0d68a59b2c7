/*
 * Sends directional commands for one channel from a background HandlerThread that wakes every 200
 * ms. Callers set direction, speed and isStopping from any thread, and the loop reads them and
 * calls MediaSource.startChannel. For playable sources the current direction is sent again on
 * every tick; for other sources a command goes out only when direction, stop flag or speed differs
 * from the last one sent. A stop request is sent once, then the direction is cleared if no caller
 * changed it meanwhile, and the flag is reset. start must come before anything is sent, and stop
 * ends the loop and drops the source and channel.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PtzThread(
    private val name: String?,
    private val context: Context
) {
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var peripheral: MediaSource? = null
    private var channel: Int? = null

    var direction: CompassDirection? = null
        /**
         * The setter locks on this, so a caller's change cannot interleave with the loop's
         * compare-and-clear after a stop.
         */
        @JvmName("putDirection") set(value) { synchronized(this) { field = value } }

    // Shared state for speed and stopping
    val speed = AtomicInteger(DEFAULT_INTERVAL)
    @get:JvmName("stopping") val isStopping = AtomicBoolean(false)

    //  État pour l'envoi séquentiel simple
    private var lastDirection: CompassDirection? = null
    /**
     * These record what change-only mode last sent. stop does not reset them, so after a restart
     * the same direction, speed and stop state is not sent again.
     */
    private var lastSpeed: Int = DEFAULT_INTERVAL
    private var lastStop: Boolean = false

    private val intervalMs = 200L

    /**
     * Démarre le thread et la boucle d'envoi PTZ.
     * * 1 : direction null, pas stop => envoyer rien
     * * 2 : direction X, pas stop => envoyer X
     * * 3 : si isStop, remettre à false => envoyer stop PUIS rien
     */
    fun start(peripherique_: MediaSource, channel: Int) {
        peripheral = peripherique_
        this.channel = channel

        // A second start reuses the thread and its running sendTask, which reposts itself, so only
        // the first start posts it.
        if (handlerThread == null) {
            handlerThread = HandlerThread(name).also { it.start() }
            handler = Handler(handlerThread!!.looper)
            handler?.postDelayed(sendTask, intervalMs)
        }
    }

    fun stop() {
        handlerThread?.let { thread ->
            handler?.removeCallbacksAndMessages(null)
            handler = null
            thread.quitSafely()
            handlerThread = null
        }
        peripheral = null
        channel = null
    }

    fun setDirection(direction: CompassDirection?) {
        this.direction = direction
    }

    fun getContext() = context
    fun isStopping() = isStopping

    /**
     * Tâche exécutée à intervalle régulier selon la source vidéo.
     */
    private val sendTask = object : Runnable {
        override fun run() {
            if (PeripheralFactory.isPlayable(peripheral)) {
                val sentDirection = direction
                if (sentDirection != null) {
                    AppUtils.logInfoTagged(
                        "ptz",
                        "envoi multiple,  direction = ${sentDirection}  isStop = ${isStopping.get()}"
                    )
                    // channel is null before start and after stop, and then nothing is sent.
                    channel?.let { peripheral?.startChannel(context, it, sentDirection, isStopping.get(), speed.get()) }
                }
                // envoi de l'arret et remise à nulle
                if (isStopping().get()) {
                    synchronized(this@PtzThread) {
                        // Clears only if no new direction arrived since this tick read it, so a
                        // direction set during the stop is kept.
                        if (direction == sentDirection) setDirection(null)
                    }
                    isStopping.set(false)
                }
            } else if (direction != null) {
                val currentDirection = direction
                val stop = isStopping().get()
                val currentSpeed = speed.get()
                if (lastDirection != currentDirection || lastStop != stop || lastSpeed != currentSpeed) {
                    AppUtils.logInfoTagged(
                        "ptz",
                        "envoi simple,  direction = ${currentDirection}    vitesse = ${currentSpeed}   isStop = ${stop}"
                    )
                    channel?.let { peripheral?.startChannel(context, it, currentDirection, stop, currentSpeed) }
                    lastDirection = currentDirection
                    lastStop = stop
                    lastSpeed = currentSpeed
                }
                if (stop) {
                    AppUtils.logInfoTagged(
                        "ptz",
                        "isStop = ${stop}  => je le remet a false"
                    )
                    synchronized(this@PtzThread) {
                        if (direction == currentDirection) setDirection(null)
                    }
                    isStopping.set(false)
                }
            }
            // Reposts itself unconditionally; the loop ends only when stop removes the pending
            // callback and nulls the handler.
            handler?.postDelayed(this , intervalMs)
        }
    }

    companion object {
        private const val DEFAULT_INTERVAL = 5
        fun getDefaultInterval() = DEFAULT_INTERVAL
    }

    /**
     * Equality and hashing use only name and context, so two instances with the same pair are
     * equal whatever their thread state; a null name hashes as 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtzThread) return false
        return name == other.name && context == other.context
    }
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + context.hashCode()
        return result
    }

    override fun toString(): String {
        return "ThreadPTZ(name=$name, context=$context)"
    }
}
