/*
 * Maps a site configuration's generation and technology to a concrete MediaSource and to a
 * DevicePreset, turns numeric codes into enum values, and decides whether a replay has reached the
 * end of its event. It also wraps two player views, SurfaceViewG2018 and the library MediaPlayer,
 * behind helpers typed as plain View. These helpers use safe casts, so a view of the other kind or
 * null yields null, false or no call instead of an exception. Player notification codes are
 * translated into PlayerEvent, and the library's status callback is bridged back through
 * StatusCallback.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.view.TextureView
import android.view.View
import eu.dallevo.android.lib.SurfaceViewG2018
import java.nio.ByteBuffer
import java.util.Calendar
import veg.mediaplayer.sdk.MediaPlayer
import veg.mediaplayer.sdk.MediaPlayerConfig

class PeripheralFactory {
    companion object companion {
        /**
         * The outer when is an expression with no else, so every Generation value needs a branch
         * here. Pairs without a handler give null, e.g. G2008 with NVR or G2016 with DVR, while
         * GENERIQUE and ONVIF ignore the technology entirely.
         */
        fun createPeripheral(model: SiteConfig): MediaSource? {
            return when (model.peripheralType) {
                Generation.G2008 -> when (model.technology) {
                    DeviceType2.DVR -> Dvr2008Handler(model)
                    else -> null
                }
                Generation.G2013 -> when (model.technology) {
                    DeviceType2.DVR -> DvrChannelNames(model)
                    DeviceType2.NVR -> NvrChannelNames(model)
                    DeviceType2.IP_CAMERA -> Camera2013Handler(model)
                    else -> null
                }
                Generation.G2016 -> when (model.technology) {
                    DeviceType2.NVR -> NvrPlayerSource(model)
                    DeviceType2.IP_CAMERA -> IpCameraPlayer(model)
                    else -> null
                }
                Generation.G2018 -> when (model.technology) {
                    DeviceType2.NVR -> G2018VideoDevice(model)
                    DeviceType2.IP_CAMERA -> NvrDeviceSource(model)
                    else -> null
                }
                Generation.GENERIQUE -> RtspMediaSource(model)
                Generation.ONVIF -> OnvifPlayer(model)
            }
        }

        /**
         * Converts both raw codes with the enums' fromCode before delegating, so any code that
         * fromCode turns into null follows the null rules of the overload below.
         */
        fun playerModelFor(peripheral: Int, deviceType: Int): DevicePreset? {
            return playerModelFor(Generation.fromCode(peripheral), DeviceType2.fromCode(deviceType))
        }

        fun playerModelFor(peripheral: Generation?, deviceType: DeviceType2?): DevicePreset? {

            // A null generation gives null at once; a null device type falls to the else branches,
            // except for GENERIQUE and ONVIF, which do not look at it.
            if (peripheral == null) return null
            return when (peripheral) {
                // Unlike createPeripheral, G2008 with NVR yields a preset (HD200) even though no
                // MediaSource is built for that pair.
                Generation.G2008 -> when (deviceType) {
                    DeviceType2.DVR -> DevicePreset.EHxxx
                    DeviceType2.NVR -> DevicePreset.HD200
                    else -> null
                }

                Generation.G2013 -> when (deviceType) {
                    DeviceType2.DVR -> DevicePreset.SDxxx
                    DeviceType2.NVR -> DevicePreset.HDxxx
                    DeviceType2.IP_CAMERA -> DevicePreset.Camera_IP_2013
                    else -> null
                }

                Generation.G2016 -> when (deviceType) {
                    DeviceType2.NVR -> DevicePreset.HD4xx_HD6xx
                    DeviceType2.IP_CAMERA -> DevicePreset.Camera_IP_2016
                    else -> null
                }

                Generation.G2018 -> when (deviceType) {
                    DeviceType2.NVR -> DevicePreset.HD5xx_HD7xx
                    DeviceType2.IP_CAMERA -> DevicePreset.Camera_IP_2018
                    else -> null
                }

                Generation.GENERIQUE -> DevicePreset.RTSP_HLS
                Generation.ONVIF -> DevicePreset.ONVIF
            }
        }

        /**
         * Codes 0 to 3 map to G2008, G2013, G2016 and G2018 in that order, -1 to GENERIQUE and -2
         * to ONVIF; any other code gives null.
         */
        fun typeFromCode(type: Int): Generation? {
            return when (type) {
                0 -> Generation.G2008
                1 -> Generation.G2013
                2 -> Generation.G2016
                3 -> Generation.G2018
                -2 -> Generation.ONVIF
                -1 -> Generation.GENERIQUE
                else -> null
            }
        }

        /**
         * For G2008 and the S3 player, port is used as an absolute position in milliseconds; for
         * G2013, G2016 and the S2 player it is an offset added to the event start. Both sides are
         * truncated to whole seconds, and the replay counts as finished once the position reaches
         * the end. Example: start 10 000 ms, port 5 000, end 15 000 ms gives 15 >= 15, so true. A
         * null event or an unmatched case uses 0 and 1, so it always returns false. In the matched
         * branches a null dateDebut or dateFin throws through the !! operators.
         */
        fun isRecordingFinished(event2: Event2?, port: Long): Boolean {
            val start: Long
            val end: Long
            when (event2?.source?.type) {
                Generation.G2008 -> {
                    start = port / 1000L
                    end = event2!!.dateFin!!.timeInMillis / 1000L
                }

                Generation.G2013,
                Generation.G2016,
                -> {
                    start = (event2!!.dateDebut!!.timeInMillis + port) / 1000L
                    end = event2.dateFin!!.timeInMillis / 1000L
                }

                Generation.G2018 -> {
                    when (G2018VideoDevice.playerType) {
                        G2018VideoDevice.PlayerType.S2 -> {
                            start = (event2!!.dateDebut!!.timeInMillis + port) / 1000L
                            end = event2.dateFin!!.timeInMillis / 1000L
                        }
                        G2018VideoDevice.PlayerType.S3 -> {
                            start = port / 1000L
                            end = event2!!.dateFin?.timeInMillis!! / 1000L
                        }
                        else -> {
                            start = 0
                            end = 1
                        }
                    }
                }
                else -> {
                    start = 0
                    end = 1
                }
            }
            AppUtils.logInfoTagged("isFinFichierRelecture", "$start >= $end    ${start >= end}")
            return start >= end
        }

        /**
         * False for null and for the four listed source classes; every other MediaSource counts as
         * playable. PtzThread uses this to choose between resending a direction on every tick and
         * sending only on change.
         */
        fun isPlayable(peripheral: MediaSource?): Boolean {
            return peripheral != null
                    && peripheral !is HikvisionCamera
                    && peripheral !is G2016Device
                    && peripheral !is UnsupportedDevice
                    && peripheral !is OnvifPlayer
        }

        fun isSurfaceView(view: View?): Boolean {
            return view is SurfaceViewG2018
        }

        fun getBitmap(view: View?): Bitmap? {
            return (view as? SurfaceViewG2018)?.getBitmap()
        }

        fun setReplayDates(view: View?, start: Calendar?, end: Calendar?) {
            (view as? SurfaceViewG2018)?.setDateRelecture(start, end)
        }

        fun getChannelNumber(view: View?): Int? {
            return (view as? SurfaceViewG2018)?.getNumCanal()
        }

        fun getStreamType(view: View?): Int? {
            return (view as? SurfaceViewG2018)?.getTypeFlux()
        }

        fun isMediaPlayer(view: View?): Boolean {
            return view is MediaPlayer
        }

        fun updateView(view: View?) {
            (view as? MediaPlayer)?.UpdateView()
        }

        fun usesTextureView(): Boolean {
            return MediaPlayer.USE_TEXTUREVIEW
        }

        fun getTextureView(view: View?): TextureView? {
            return (view as? MediaPlayer)?.getTextureView()
        }

        /**
         * The config is typed Any but hard-cast to MediaPlayerConfig, so any other type throws
         * ClassCastException. Because of the safe call, the cast and the adapter are evaluated
         * only when the view is a MediaPlayer.
         */
        fun openPlayer(view: View?, mediaPlayerConfig: Any, callback: StatusCallback) {
            (view as? MediaPlayer)?.Open(
                mediaPlayerConfig as MediaPlayerConfig,
                MediaCallbackAdapter(callback),
            )
        }

        fun createPlayerView(context: Context): View {
            return MediaPlayer(context, true)
        }

        /**
         * Does nothing for a view that is not a MediaPlayer, such as a SurfaceViewG2018.
         */
        fun destroyView(view: View) {
            (view as? MediaPlayer)?.onDestroy()
        }

        /**
         * Returns g2016 only for G2016; every other generation, including G2018, gets fallback.
         * Example: (G2013, 3, 7) returns 7.
         */
        fun selectByType(type_Peripherique: Generation, g2016: Int, fallback: Int): Int {
            return when (type_Peripherique) {
                Generation.G2016 -> g2016
                else -> fallback
            }
        }

        fun playerEventFromCode(eventCode: Int): PlayerEvent? {
            // A null lookup becomes 0, which equals none of the constants below, so an unknown
            // code yields null. Only these five notify codes are mapped.
            val code = MediaPlayer.PlayerNotifyCodes.forValue(eventCode) ?: 0
            return when {
                code == MediaPlayer.PlayerNotifyCodes.VRP_FIRSTFRAME -> PlayerEvent.VRP_FIRSTFRAME
                code == MediaPlayer.PlayerNotifyCodes.PLP_BUILD_STARTING -> PlayerEvent.PLP_BUILD_STARTING
                code == MediaPlayer.PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL -> PlayerEvent.PLP_PLAY_SUCCESSFUL
                code == MediaPlayer.PlayerNotifyCodes.CP_ERROR_NODATA_TIMEOUT -> PlayerEvent.CP_ERROR_NODATA_TIMEOUT
                code == MediaPlayer.PlayerNotifyCodes.CP_CONNECT_FAILED -> PlayerEvent.CP_CONNECT_FAILED
                else -> null
            }
        }

        /**
         * Forwards the library's status value to StatusCallback and passes its int reply back
         * unchanged.
         */
        private class MediaCallbackAdapter(
            private val callback: StatusCallback,
        ) : MediaPlayer.MediaPlayerCallback {
            override fun Status(statut: Int): Int {
                return callback.onStatus(statut)
            }

            override fun OnReceiveData(
                pFrame: ByteBuffer?,
                nSize: Int,
                nVideoTimeStamp: Long,
            ): Int {
                // Received frames are dropped, and 0 is returned for every frame.
                return 0
            }
        }
    }
}
