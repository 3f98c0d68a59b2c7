/*
 * Holds application-wide mutable state in a companion object, so every caller shares one copy:
 * media sources and recording lists keyed by int in SparseArrays, the selected device and channel,
 * the playback mode, flags and a buffer.
 */
package unnamed

import android.util.SparseArray

open class PtzGlobalState {
    companion object companion {
        val peripherals = SparseArray<MediaSource>(10)

        var deviceConfig: DeviceType? = null
        var channels: Array<PlayerController>? = null
        var currentDevice: UserAccount? = null
        var isRecordingEnabled: Boolean = false
        var isPaused: Boolean = false
        var isMuted: Boolean = false
        var isDebug: Boolean = false
        var selectedChannel: Int? = null
        var playbackMode: ViewMode = ViewMode.NORMAL
        var buffer: ByteArray? = null
        var recordings: SparseArray<ArrayList<Event2>>? = null
        var lastTimestamp: Long? = null
    }
}
