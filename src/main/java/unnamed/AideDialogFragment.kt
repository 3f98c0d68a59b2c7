/*
 * Shows a help dialog with no title bar, a fixed size and a transparent background, whose title,
 * body text and optional video button come from its arguments Bundle. newInstance fills that
 * Bundle through create(), and onViewCreated reads it back, hiding whatever was not supplied; the
 * close button dismisses the dialog.
 */
package unnamed

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

class AideDialogFragment : DialogFragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must be requested before the dialog's content is set, which is why it is done on the new
        // dialog before returning it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {

            // Same 300 value for both sides, so the window is square; this runs in onStart because
            // the window size is applied once the dialog is being shown.
            val width = AppUtils.dpToPx(context, 300)
            val height = AppUtils.dpToPx(context, 300)
            dialog!!.window!!.setLayout(width, height)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_aide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing the window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        view.findViewById<View>(R.id.fragment_aide_fermer).setOnClickListener {
            dismiss()
        }

        // A help dialog made by newInstance shows its title and text, and a video button when it
        // was given a video.
        arguments?.getInt("titre")?.takeIf { it != 0 }?.let { view.findViewById<TextView>(R.id.fragment_aide_titre).setText(it) }
        // getInt gives 0 for a missing key, so the takeIf check leaves the layout's text alone for
        // a fragment built by create() alone.
        arguments?.getInt("texte")?.takeIf { it != 0 }?.let { view.findViewById<TextView>(R.id.fragment_aide_texte).setText(it) }
        val video = arguments?.getString("video")
        // getString gives null both when no video was passed to newInstance and when the key is
        // absent, and either case hides the button.
        view.findViewById<View>(R.id.fragment_aide_video).visibility = if (video == null) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.fragment_aide_video).setOnClickListener { AppUtils.openYoutubeVideo(context, video) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        const val TAG = "AideDialogFragment"

        fun create(): AideDialogFragment {
            val fragment = AideDialogFragment()
            val extras = Bundle()
            // An empty Bundle is attached here so newInstance can write into arguments with !!
            // without a null check.
            fragment.arguments = extras
            return fragment
        }

        fun newInstance(titre: Int, texte: Int, video: String? = null): AideDialogFragment {
            val fragment = create()
            fragment.arguments!!.putInt("titre", titre)
            fragment.arguments!!.putInt("texte", texte)
            fragment.arguments!!.putString("video", video)
            return fragment
        }
    }
}
