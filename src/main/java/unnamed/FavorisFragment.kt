/*
 * Lists the favorite groups read from the peripheral DAO in a RecyclerView and shows an animated
 * empty-state panel when there are none. The inner adapter fills each row with the group name and
 * camera count, and wires three actions: open the group for playback, edit it through
 * ClientFavorisFragment, or delete it. The add button starts SelectionCameraActivity with request
 * code 3. onActivityResult then turns a non-empty multiple-favorites selection into a
 * ClientFavorisFragment, pushed through the host's FragmentEventListener. The three lateinit views
 * are assigned in onViewCreated, and updateEmptyView, removeFavoris and the adapter all read them
 * afterwards.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity
import java.util.ArrayList

class FavorisFragment : BaseToolbarFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var panelVide: View
    private lateinit var imageVide: LottieAnimationView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_favoris, container, false)
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    /**
     * Tells a host that implements ViewStateListener that the view is visible as soon as the
     * fragment is created; onDestroyView reports a different value when the view goes away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? ViewStateListener)?.onVisibilityChanged(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recycler_view)

        // The next line casts this result to ArrayList, so the runtime list must be an ArrayList.
        // The adapter keeps this same instance and removes from it in removeItem.
        val favorisList = DatabaseProvider.getPeripheralDao(context).selectAll()

        recyclerView.adapter = MyFavorisApdapter(favorisList as ArrayList<ChannelGroup>)
        recyclerView.addItemDecoration(
            GridSpacingDecoration(AppUtils.dpToPx(context!!, 16), 1)
        )

        panelVide = view.findViewById(R.id.panel_vide)
        imageVide = view.findViewById(R.id.image_vide)
        imageVide.setOnTouchListener(LottieTouchListener())

        view.findViewById<View>(R.id.fab_add).setOnClickListener { launchCamera() }

        // Runs last because it reads the adapter and both empty-state views assigned above.
        updateEmptyView()
    }

    /**
     * Visibility is reported as true only when the device config is SMARTPHONE and the orientation
     * is PAYSAGE; in every other case it is false.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        (activity as? ViewStateListener)?.onVisibilityChanged(
            PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE
                    && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE
        )

        imageVide.cancelAnimation()
    }

    /**
     * Decides from the adapter's current list size. INVISIBLE, not GONE, keeps the views' layout
     * space. Example: after the last row is deleted the size is 0, so the panel appears and the
     * animation plays again.
     */
    fun updateEmptyView(){
        if((recyclerView.adapter as MyFavorisApdapter).liste.isEmpty()){
            imageVide.visibility = View.VISIBLE
            panelVide.visibility = View.VISIBLE
            imageVide.playAnimation()
        }else{
            imageVide.cancelAnimation()
            imageVide.visibility = View.INVISIBLE
            panelVide.visibility = View.INVISIBLE
        }
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    inner class MyFavorisApdapter(val liste: ArrayList<ChannelGroup>) :
        RecyclerView.Adapter<FavorisHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavorisHolder {
            val inflater =
                context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return FavorisHolder(inflater.inflate(R.layout.item_favoris, parent, false))
        }

        override fun onBindViewHolder(holder: FavorisHolder, position: Int) {
            val favoris = liste[position]
            // The camera count is queried from the DAO on every bind, so each row that scrolls
            // into view makes its own database call.
            val peripherals = DatabaseProvider.getPeripheralDao(context)
                .countByGroupId(favoris.groupId)

            with(holder) {

                nameView?.text = favoris.name

                // ── Comptage des caméras ──────────────────────────────────
                countView?.text = ("$peripherals " + getString(R.string.camera) +
                        (if (peripherals > 1) "s" else ""))
                        .toLowerCase()

                iconView?.setImageResource(R.drawable.logo_big)
                iconView?.imageTintList =
                    ContextCompat.getColorStateList(context!!, R.color.colorPrimary)

                // ── Tap sur l'icône : ouvre le favori ────────────────────
                actionView?.setOnClickListener {
                    (activity as? FragmentEventListener)?.onPageOpened()
                    activity?.applicationContext
                    // Posting defers the work to a later main-looper message, so it runs after
                    // onPageOpened has returned.
                    Handler().post {
                        // optionalId is used as an index into Disposition.values(); a value
                        // outside that range throws when indexed.
                        if (favoris.optionalId != null) {
                            val disposition =
                                Disposition.values()[favoris.optionalId!!]
                            AppUtils.logInfo("disposition= $disposition   ScreenViewCache.config=${ScreenViewCache.config}")
                            // When the group's stored layout differs from the current
                            // ScreenViewCache.config, the steps run in order: clear the
                            // LectureFragment pager, reset all windows, switch the disposition,
                            // then prepare playback.
                            if (disposition != ScreenViewCache.config) {
                                (fragmentManager
                                    ?.findFragmentByTag(LectureFragment.TAG) as LectureFragment?)
                                    ?.clearPagerAdapter()
                                AppStarter.applyToAllWindows(context, true, false)
                                AppStarter.changeDisposition(context, disposition)
                                // Posted again so that playback is prepared one message later,
                                // after changeDisposition has returned.
                                Handler().post {
                                    AppStarter.prepareFavoritesPlayback(
                                        context, favoris.groupId
                                    )
                                }
                            } else {
                                // The layout already matches, so playback is prepared directly
                                // without resetting any windows.
                                AppStarter.prepareFavoritesPlayback(context, favoris.groupId)
                            }
                        } else {
                            AppStarter.prepareFavoritesPlayback(context, favoris.groupId)
                        }
                    }

                }

                // ── Bouton de modification ────────────────────────────────
                showButton?.setOnClickListener {
                    // Opens the edit screen for this group; showGroupFavoris rebuilds its entries
                    // from the database.
                    showGroupFavoris(favoris.groupId, position)
                }
                showButton.setText(R.string.modifier)

                // ── Bouton supprimer ───────────────────────────────────────
                deleteButton?.setOnClickListener {
                    removeFavoris(favoris.groupId, favoris)
                }
            }
        }

        override fun getItemCount() = liste.size

        /**
         * Finds the item by equality through indexOf. A group not in the list gives -1 and nothing
         * changes. Otherwise the one row is removed and the removal is notified at that index.
         */
        fun removeItem(favoris: ChannelGroup) {
            val index = liste.indexOf(favoris)
            AppUtils.logInfo("supprimer  position =$index    ")
            if (index >= 0) {
                liste.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private fun launchCamera() {
        // Stops the empty-state animation before leaving for the selection screen.
        imageVide.cancelAnimation()
        // Request code 3 must match the check in onActivityResult. The extras start an empty
        // multiple-favorites selection, and isNouveau=true marks it as a new group.
        startActivityForResult(
            Intent(context, SelectionCameraActivity::class.java).apply {
                putExtra("typeSelection",
                    SelectionCameraActivity.TypeSelection.MULTIPLE_FAVORIS)
                putExtra("selection",
                    ArrayList<ChannelGroup>())
                putExtra("isRelecture", false)
                putExtra("isNouveau", true)
            },
            3
        )
    }

    /**
     * Encodes each entry as peripheralId_channelNumber_flux_screenId; for example, peripheral 12,
     * channel 2, flux 0, screen 1 gives "12_2_0_1". The disposition comes from the first entry
     * with a non-null optionalId, and stays null if no entry has one.
     */
    private fun showGroupFavoris(groupId: Int, position: Int) {
        val displayFavorisList = DatabaseProvider.getPeripheralDao(context)
            .selectByGroup(groupId)

        var disposition: Disposition? = null
        val favorisList: ArrayList<String> = ArrayList()
        for (displayFavoris in displayFavorisList) {
            favorisList.add(
                "${displayFavoris.peripheralId}_${displayFavoris.channelNumber}_${displayFavoris.flux}_${displayFavoris.screenId}"
            )

            //get disposition
            if(disposition == null && displayFavoris.optionalId != null){
                disposition = Disposition.values()[displayFavoris.optionalId!!]
            }

        }

        (activity as? FragmentEventListener)?.onFragmentEvent(
            ClientFavorisFragment.newInstance(favorisList as ArrayList<String>, groupId, disposition),
            ClientFavorisFragment.tag,
            true
        )
    }

    /**
     * The row is removed only if removeFavoriteGroup returns more than 0. The empty-state check
     * then runs 250 ms after the removal is notified.
     */
    private fun removeFavoris(groupId: Int, favoris: ChannelGroup) {
        val toDelete = AppStarter.removeFavoriteGroup(context, groupId)
        if (toDelete > 0) {
            (recyclerView.adapter as MyFavorisApdapter).removeItem(favoris)
            Handler().postDelayed({ updateEmptyView() }, 250)
        }
    }

    companion object {
        /**
         * Used as the log prefix in onActivityResult and exposed through the tag getter.
         */
        private var TAG = "FavorisFragment"

        fun newInstance(): FavorisFragment =
            FavorisFragment().apply { arguments = Bundle() }

        val tag: String get() = TAG
    }

    /**
     * Reacts only to request code 3 with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppUtils.logInfoTagged(
            "UI",
            "$TAG onActivityResult requestCode = $requestCode    resultCode = $resultCode"
        )
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // The "result", "typeSelection" and "isNouveau" extras are all required; if any one is
            // missing, the `!!` throws.
            val selection: ArrayList<String> = data?.extras?.getStringArrayList("result")!!
            val typeSelection =
                data!!.extras?.getSerializable("typeSelection")!! as SelectionCameraActivity.TypeSelection
            val isNouveau = data.extras?.getBoolean("isNouveau")!!

            // An empty selection, or any other selection type, is ignored.
            if (typeSelection == SelectionCameraActivity.TypeSelection.MULTIPLE_FAVORIS && selection.isNotEmpty()) {
                // A new group is created with a null id. Otherwise the existing group id is read
                // from "id_groupe_favoris" so that group can be edited.
                if (isNouveau) {
                    (activity as? FragmentEventListener)?.onFragmentEvent(
                        ClientFavorisFragment.newInstance(selection, null, null),
                        ClientFavorisFragment.tag,
                        true
                    )
                } else {
                    val groupId =
                        data.extras?.getInt("id_groupe_favoris")!!

                    (activity as? FragmentEventListener)?.onFragmentEvent(
                        ClientFavorisFragment.newInstance(selection, groupId, null),
                        ClientFavorisFragment.tag,
                        true
                    )
                }
            }
        }
    }
}
