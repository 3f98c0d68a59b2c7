package unnamed

/**
 * A fragment that handles back before its activity does.
 */
interface BackInterceptable {
    /**
     * @return true when the fragment handled back, false to let the activity handle it.
     */
    fun onBackPressedIntercept(): Boolean
}
