package unnamed

/**
 * MODE of View.
 */
enum class ViewMode {

    /**
     * Declaration order fixes each mode's ordinal.
     */
    NORMAL,
    PRESET,
    ALARMES,
    REGLAGES,
}
