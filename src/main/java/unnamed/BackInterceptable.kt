package unnamed

/**
 * A page that may use the back key itself (closing a sheet...) before the activity pops its page.
 */
interface BackInterceptable {
    /** True when the page used the back key. */
    fun interceptBackPress(): Boolean
}
