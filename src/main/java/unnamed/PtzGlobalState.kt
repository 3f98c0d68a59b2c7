package unnamed

import android.util.SparseArray

/**
 * Process-wide state in a companion object, shared by every caller with no synchronization; values
 * survive until overwritten.
 */
class PtzGlobalState {
    companion object {
        /**
         * The same instance is always returned, so callers mutate shared state directly. The
         * capacity 10 is only an initial size, not a limit.
         */
        private val peripherals = SparseArray<MediaSource>(10)

        private var deviceConfig: DeviceType? = null
        fun setDeviceConfig(value: DeviceType?) {
            deviceConfig = value
        }

        fun setRecordings(value: SparseArray<ArrayList<Event2>>?) { recordings = value }
        fun setPlaybackMode(value: ViewMode) { playbackMode = value }
        fun setChannels(value: Array<PlayerController>?) { channels = value }
        fun setCurrentDevice(value: UserAccount?) { currentDevice = value }
        fun setRecordingEnabled(value: Boolean) { recordingEnabled = value }
        fun setPaused(value: Boolean) { paused = value }
        fun setMuted(value: Boolean) { muted = value }
        fun setDebug(value: Boolean) { debug = value }
        fun setSelectedChannel(value: Int?) { selectedChannel = value }
        fun setLastTimestamp(value: Long?) { lastTimestamp = value }
        fun setBuffer(value: ByteArray?) { buffer = value }

        private var channels: Array<PlayerController>? = null
        private var currentDevice: UserAccount? = null
        private var recordingEnabled: Boolean = false
        private var paused: Boolean = false
        private var muted: Boolean = false
        private var debug: Boolean = false
        private var selectedChannel: Int? = null
        /**
         * Starts as NORMAL, so it is never null, unlike the other state here.
         */
        private var playbackMode: ViewMode = ViewMode.NORMAL
        private var buffer: ByteArray? = null
        private var recordings: SparseArray<ArrayList<Event2>>? = null
        private var lastTimestamp: Long? = null

        fun getPeripherals(): SparseArray<MediaSource> = peripherals
        fun getDeviceConfig(): DeviceType? = deviceConfig
        fun getChannels(): Array<PlayerController>? = channels
        fun getCurrentDevice(): UserAccount? = currentDevice
        fun isRecordingEnabled(): Boolean = recordingEnabled
        fun isPaused(): Boolean = paused
        fun isMuted(): Boolean = muted
        fun isDebug(): Boolean = debug
        fun getSelectedChannel(): Int? = selectedChannel
        fun getPlaybackMode(): ViewMode = playbackMode
        fun getBuffer(): ByteArray? = buffer
        fun getRecordings(): SparseArray<ArrayList<Event2>>? = recordings
        fun getLastTimestamp(): Long? = lastTimestamp
    }
}
