/*
 * Fragment that shows the fragment_changelog layout under the inherited toolbar and hands the
 * navigation click to the activity's back handling instead of the base refresh.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.HashMap

class ChangelogFragment : BaseToolbarFragment() {

    companion object {
        val TAG = "ChangelogFragment"

        fun newInstance(): ChangelogFragment = ChangelogFragment().apply {
            arguments = Bundle()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_changelog, container, false)






    /**
     * With no attached activity the ?. call yields null and the elvis returns Unit, so the click
     * does nothing.
     */
    override fun onNavigationClick() = activity?.onBackPressed() ?: Unit
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Because this override replaces the base one, the base onDestroyView call also clears this
     * cache.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun getViewById(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var id = viewCache!![resId]
        if (id == null) {
            val root = view ?: return null
            id = root.findViewById<View>(resId)
            viewCache!![resId] = id
        }
        return id
    }



    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
