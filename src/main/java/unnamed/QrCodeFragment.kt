/*
 * Shows an account QR code bitmap in a fragment whose toolbar handling depends on
 * PtzGlobalState.deviceConfig. On a smartphone the base toolbar is set up and the hosting
 * ViewStateListener is told about visibility changes; on other devices the toolbar's parent is
 * hidden and the listener is not called. The bitmap comes from
 * PeripheralController.createAccountQrCode when the view is created.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar

class QrCodeFragment : BaseToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mvc_qrcode, container, false)
    }

    override fun setupToolbar(orientationIsPortrait: Boolean) {
        // Other device types skip the base toolbar setup; their toolbar container is hidden in
        // onViewCreated instead.
        if(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE)
            super.setupToolbar(orientationIsPortrait)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val image : ImageView? = view.findViewById(R.id.fragment_aide_image)
        val bitmapQrCode = PeripheralController.createAccountQrCode(context, 250)
        // A null bitmap or a layout without the image view leaves the image as inflated.
        if(bitmapQrCode != null &&  image != null)
            image.setImageBitmap(bitmapQrCode)

        if(PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            val toolbar: Toolbar? = view.findViewById(R.id.toolbar)
            // The whole parent is set to GONE, not just the toolbar, and nothing happens if either
            // lookup gives null.
            val parent = toolbar?.parent
            (parent as? View)?.visibility = View.GONE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            val activity = this.activity as? ViewStateListener
            activity?.onVisibilityChanged(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            val activity = this.activity as? ViewStateListener
            // Inside this branch the device check is already true, so the value is just whether
            // the orientation is PAYSAGE: a smartphone in PAYSAGE passes true, in any other
            // orientation false.
            activity?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)
        }
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    companion object {
        /**
         * Un TAG spécifique à ce type de Fragment (et généralement unique)
         */
        private val TAG = "MVCQrCodeFragment"
        val tag = TAG

        /**
         * Arguments are an empty Bundle, so nothing is passed to the fragment through them.
         */
        fun newInstance(): QrCodeFragment {
            val castInsightsFragment = QrCodeFragment()

            val args = Bundle()
            castInsightsFragment.arguments = args
            return castInsightsFragment
        }
    }
}
