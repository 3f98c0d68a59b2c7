/*
 * Player events, named by tag; this file gives them no behavior.
 */
package unnamed

enum class PlayerEvent {
    VRP_FIRSTFRAME,
    PLP_BUILD_STARTING,
    PLP_PLAY_SUCCESSFUL,
    CP_ERROR_NODATA_TIMEOUT,
    CP_CONNECT_FAILED
}
