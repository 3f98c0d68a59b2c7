/*
 * Shows the cards of one device from PtzGlobalState.peripherals on a four-column leanback grid,
 * and starts LectureActivity with the favorites and layout that the clicked card implies. onCreate
 * registers a local receiver, reads the device id and calls fillCards, which rebuilds the whole
 * adapter from the device's current state. The receiver calls fillCards again on each refresh
 * broadcast, and onDestroy unregisters it. The adapter mixes two item types: a String for the
 * play-all card and an Int channel number for each channel card. Both onItemClicked and
 * ChannelPresenter branch on that type.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Picasso

import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.activities.LectureActivity

import java.io.File

/**
 * TV choice of what to play from the device of the activity's extra "idPeriph": a first card that
 * plays all its named channels, then a card per channel. A disconnected device is connected first;
 * the cards follow its state through ACTION_RAFRAICHIR_LIST_PERIPH.
 */
class SelectionLectureFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    /**
     * Holds a String for the play-all card and an Int channel number for every other card;
     * ChannelPresenter draws both kinds.
     */
    private val cards = ArrayObjectAdapter(ChannelPresenter())
    /**
     * Stays -1 when the extra is absent, so the device lookup fails and the grid stays empty.
     */
    private var idPeriph = -1

    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast can arrive after the fragment is detached, and fillCards calls
            // getString, which needs an attached fragment.
            if (isAdded) fillCards()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        idPeriph = activity?.intent?.getIntExtra("idPeriph", -1) ?: -1
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = 4 }
        adapter = cards
        onItemViewClickedListener = this
        // Registered before the early return below, so the unregister in onDestroy always has a
        // matching registration, even for an unknown device.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))

        // With no device under this id, the title stays unset and no cards are added.
        val peripheral = PtzGlobalState.peripherals[idPeriph] ?: return
        title = peripheral.config.name
        fillCards()
        // Only a DECONNECTE device is connected here. Until it reaches CONNECTE, fillCards leaves
        // the grid empty, and a later refresh broadcast fills it.
        if (peripheral.connectionState == MediaSource.ConnectionState.DECONNECTE) {
            AppStarter.connectPeripheral(requireContext(), peripheral, null)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver)
        super.onDestroy()
    }

    /**
     * The "all" card (a String) and one card per named channel (its number), once connected.
     */
    private fun fillCards() {
        // Clearing first makes each refresh replace the cards instead of appending. A device that
        // has dropped its connection ends with no cards at all.
        cards.clear()
        val peripheral = PtzGlobalState.peripherals[idPeriph] ?: return
        if (peripheral.connectionState != MediaSource.ConnectionState.CONNECTE) return
        cards.add(getString(R.string.selection_lecture_tout))
        // Without channel names, only the play-all card is shown.
        val names = peripheral.channelNames ?: return
        for (i in 0 until names.size()) {
            // Key 0 and unnamed channels get no card. Example: names {0:"A", 1:"B", 3:null, 5:"C"}
            // give the cards [all, 1, 5].
            if (names.keyAt(i) != 0 && names.valueAt(i) != null) cards.add(names.keyAt(i))
        }
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                               rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val context = requireContext()
        if (item is String) {
            // Every named channel of the device, in the smallest layout that holds them all.
            AppStarter.reloadConnectedFavorites(context, idPeriph)
            // The number of channel cards, leaving out the play-all card.
            val count = cards.size() - 1
            // Takes the first Disposition in declaration order whose screenCount is at least
            // count, so 3 channels pick the first value holding 3 or more screens. MODE_16 is used
            // when none is large enough.
            AppStarter.changeDisposition(context, Disposition.values().firstOrNull { it.screenCount >= count } ?: Disposition.MODE_16)
        } else if (item is Int) {
            // A favorite key joins device id and channel, so device 7, channel 5 gives "7_5".
            AppStarter.prepareFavorites(context, arrayListOf("${idPeriph}_$item"), false)
            AppStarter.changeDisposition(context, Disposition.MODE_1)
        } else return
        startActivity(Intent(context, LectureActivity::class.java))
    }

    /**
     * A channel card shows the channel's name and its last thumbnail (vignettes/<id>/<channel>.jpg).
     */
    inner class ChannelPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // attachToRoot is false because the grid attaches the card view itself.
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_view_parc, parent, false))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val title = viewHolder.view.findViewById<TextView>(R.id.layout_card_periph_text)
            val image = viewHolder.view.findViewById<ImageView>(R.id.layout_card_periph_img)
            if (item is String) {
                title.text = item
                image.setImageResource(R.drawable.moviecamera)
            } else if (item is Int) {
                // The name is looked up again at bind time, so a channel renamed or removed since
                // fillCards shows its current name or none.
                title.text = PtzGlobalState.peripherals[idPeriph]?.channelNames?.get(item)
                val f = File(FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/$idPeriph", false), "$item.jpg")
                // Picasso shows the frame drawable while the file loads. A channel with no
                // thumbnail file gets the same frame as a fixed image.
                if (f.exists()) Picasso.get().load(f).placeholder(R.drawable.icome_frame).into(image)
                else image.setImageResource(R.drawable.icome_frame)
            }
        }

        /**
         * Nothing to release: Picasso loads are not tracked per card.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }
}
