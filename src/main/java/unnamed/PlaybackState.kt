package unnamed

/**
 * La liste de tous les états possibles du player.
 */
enum class PlaybackState {
    /**
     * Declaration order fixes each state's ordinal.
     */
    ATTENTE,
    INITIALISE,
    CHARGEMENT,
    LECTURE,
    PAUSE,
    ARRET_EN_COURS,
    ECHEC,
    FANTOME
}
