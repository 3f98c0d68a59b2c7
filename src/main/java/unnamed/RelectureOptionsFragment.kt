/*
 * Shows a help screen with a scaled alert image, a FAQ button and a help card, each opening a web
 * page through NotificationHelper and logging an AnalyticsEvents event. Unlike the QR code
 * fragment, it calls the hosting ViewStateListener on every device type: with true once the
 * activity exists, and on view destruction with whether the device is a smartphone in PAYSAGE
 * orientation. Back navigation from the toolbar goes to the activity's onBackPressed.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView

class RelectureOptionsFragment : BaseToolbarFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sauvegarde, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity as? ViewStateListener
        // No device check here, so every device type reports true.
        activity?.onVisibilityChanged(true)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageAlerte : AppCompatImageView = view.findViewById(R.id.fragment_sauvegarde_image)
        // The bitmap is decoded scaled through AppUtils instead of being loaded directly from the
        // drawable resource.
        val imageBitmapAlerte = AppUtils.decodeResourceScaled(resources, R.drawable.alerte_relecture, 500, null)
        imageAlerte.apply {
            setImageBitmap(imageBitmapAlerte)
        }
        val buttonAideFaq : Button = view.findViewById(R.id.fragment_sauvegarde_aide_button_faq)
        val cardViewAide100euro : CardView = view.findViewById(R.id.fragment_sauvegarde_aide_cardview)
        buttonAideFaq.apply {
            // The FAQ click opens the page first and logs the event second; the card below does
            // the same two calls in the opposite order.
            setOnClickListener {
                NotificationHelper.openUrl(activity as Activity?, "https://www.company.example/faq.php")
                AnalyticsEvents.logEvent(this@RelectureOptionsFragment.context, AnalyticsEvents.AIDE_FAQ)
            }
        }
        cardViewAide100euro.apply {
            setOnClickListener {
                AnalyticsEvents.logEvent(this@RelectureOptionsFragment.context, AnalyticsEvents.AIDE_100EURO)
                NotificationHelper.openUrl(activity as Activity?, "https://www.company.example/produits.php?id=6")
            }
        }
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = this.activity as? ViewStateListener
        // True only on a smartphone in PAYSAGE orientation; a tablet in either orientation reports
        // false.
        activity?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)
    }

    companion object{
        fun newInstance(): RelectureOptionsFragment {
            val relectureOptionsFragment = RelectureOptionsFragment()

            val args = Bundle()
            relectureOptionsFragment.arguments = args
            return relectureOptionsFragment
        }

        /**
         * The tag text differs from the class name and is the value exposed through the public tag
         * below.
         */
        private val TAG = "SauvegardeFragment"
        val tag = TAG
    }
}
