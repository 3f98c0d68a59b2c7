package unnamed

/**
 * One player's control surface. A stream is connected with a StreamTier that setFlux2 can change
 * during playback. screenId may be null. etat reports the current PlaybackState.
 */
interface PlayerController  {

    /**
     * Connexion au flux
     */
    fun connect(
        mediaSource: MediaSource,
        screenId: Int?,
        streamTier: StreamTier
    )

    /**
     * Pour modifier le flux au vol. (pendant la lecture)
     */
    fun setFlux2(flux: StreamTier)

    /**
     * Permet d'activer / désactiver l'enrégistrement vidéo de ce player.
     */
    fun setRecording(enable: Boolean)

    /**
     * Permet de stoper le lecture.
     */
    fun stop2()

    /**
     * Permet de forcer le redémarrage de la lecture actuelle.
     */
    fun start2()

    /**
     * Just stop the player.
     */
    fun close()

    /**
     * Set volume state of Player (OFF/ON)
     */
    fun setVolumeState(on: Boolean, overrideWaitAndRetrieveEffect: Boolean)

    /**
     * Manage fullscreen mode.
     */
    fun setFullscreen(fullscreen: Boolean)

    /**
     * Etat actuel du player
     */
    val etat: PlaybackState
}
