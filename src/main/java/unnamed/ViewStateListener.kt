/*
 * Callback for view visibility changes and refresh requests.
 */
package unnamed

interface ViewStateListener {
    fun onVisibilityChanged(isVisible: Boolean)
    fun onRefresh()
}
