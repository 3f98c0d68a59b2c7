/*
 * Callback contract for events carrying a fragment, a tag and a flag, plus page lifecycle changes.
 */
package unnamed

import androidx.fragment.app.Fragment

interface FragmentEventListener {
    fun onFragmentEvent(fragment: Fragment, tag: String, flag: Boolean)
    fun onPageOpened()
    fun onPageClosed()
    fun onPageResumed()
    fun onPagePaused()
    fun onPageDestroyed()
}
