/*
 * Base fragment that, once its view exists, finds the toolbar view, makes it the host
 * AppCompatActivity's support action bar and sends its navigation click to an overridable hook.
 * Subclasses override onNavigationClick, onBackPressed and handleIntent as needed. getViewById
 * keeps found views in a map, and onDestroyView empties that map so that later lookups search the
 * new view.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import java.util.HashMap

abstract class BaseToolbarFragment : Fragment() {

    protected var toolbar: Toolbar? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so getView() is non-null and the toolbar lookup can succeed;
        // passing true always requests an options menu.
        setupToolbar(true)
    }
    protected open fun setupToolbar(showBack: Boolean) {
        toolbar = getView()?.findViewById(R.id.toolbar)
        setupNavigation()
        setHasOptionsMenu(showBack)
    }


    open fun setupNavigation() {
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@BaseToolbarFragment.onNavigationClick()
            }
        })
    }


    /**
     * A dialog that took the activity's action bar (the type picker) is gone: this page's toolbar
     * becomes the action bar again.
     */
    open fun onDialogDismissed() {
        setupNavigation()
    }

    protected open fun onNavigationClick() {
        // Default click: a host activity that implements ViewStateListener is asked to refresh,
        // and any other activity makes the click a no-op.
        val vsl1 = activity as? ViewStateListener
        vsl1?.onRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        clearViewCache()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    open fun handleIntent(intent: Intent?) {
    }


    private var viewCache: HashMap<Int, View?>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }

    open fun onBackPressed(event: Boolean): Boolean {
        return false
    }

    open fun getViewById(ressourceId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // A cached null counts as a miss, so an id missing from the layout is searched again on
        // each call; with no view yet, nothing is cached and null is returned.
        var v = viewCache!![ressourceId]
        if (v == null) {
            val root = view ?: return null
            v = root.findViewById<View>(ressourceId)
            viewCache!![ressourceId] = v
        }
        return v }






}
