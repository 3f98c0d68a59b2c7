/*
 * Builds a one-off RtspMediaSource from the dialog's arguments, shows its player view inside an
 * AlertDialog, connects and then starts playback of channel 1. The dialog text starts at
 * "connecting" and is replaced by "OK" on the first frame or by the failure text on a playback
 * error. Closing the dialog closes that channel again through the source kept in a field.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Tests one URL of a generic RTSP/HLS device: plays it with the login and password of the form
 * and says whether a first picture came.
 */
class TestRtspDialogFragment : DialogFragment() {

    /**
     * Kept only so that onDismiss can close the channel that onCreateDialog opened.
     */
    private var source: RtspMediaSource? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing url becomes an empty string, which is then used as both address fields of the
        // config.
        val url = requireArguments().getString("url") ?: ""
        val site = SiteConfig(Generation.GENERIQUE, DeviceType2.IP_CAMERA, "", null, null, 0,
                requireArguments().getString("identifiant") ?: "", requireArguments().getString("mdp") ?: "", url, url, null)
        val source = RtspMediaSource(site)
        this.source = source
        // Created before the dialog so that it can be the dialog's content and the target of
        // startPlayback.
        val player = source.createView(requireContext(), true)
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(url)
                .setMessage(R.string.connexion_en_cours)
                .setView(player)
                .setPositiveButton(R.string.bouton_ok, DismissListener)
                .create()
        source.connect(requireContext(), true, object : BaseCallback<Any>() {
            override fun onData(result: Any?) {
                // The player reports from its own thread: the answer is shown on the main thread.
                source.startPlayback(requireContext(), 1, StreamTier.PRINCIPAL, player, object : TypedCallback<Any>() {
                    override fun onData(result: Any?) {}

                    override fun onFinish() {
                        // No isAdded check is needed here, because setting a literal needs no
                        // resources.
                        player.post { dialog.setMessage("OK") }
                    }

                    override fun onError(error: String?) {
                        // getString needs an attached fragment, and the dialog may already be gone
                        // when the error arrives.
                        player.post { if (isAdded) dialog.setMessage(getString(R.string.echec)) }
                    }
                })
            }

            // A failed connection leaves the "connecting" message in place.
            override fun onError(error: String?) {}
        })
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closes the same channel 1 that playback used. context may be null here if the fragment
        // is already detached.
        source?.closeChannel(context, 1)
    }

    companion object {
        private const val TAG = "TestRtspDialogFragment"

        fun getTag(): String = TAG

        /**
         * Null identifiant or mdp are stored as null and read back as empty strings in
         * onCreateDialog.
         */
        fun newInstance(url: String, identifiant: String?, mdp: String?): TestRtspDialogFragment {
            val fragment = TestRtspDialogFragment()
            fragment.arguments = Bundle().apply {
                putString("url", url)
                putString("identifiant", identifiant)
                putString("mdp", mdp)
            }
            return fragment
        }
    }
}
