package unnamed

/**
 * MODE of PTZ.
 */
enum class PtzMode {

    /**
     * Declaration order fixes each mode's ordinal.
     */
    NORMAL,
    PTZ,
    ZOOM,
    PTZ_ZOOM
}
