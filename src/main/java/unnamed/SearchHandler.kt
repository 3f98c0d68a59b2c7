/*
 * Turns a deep-link request, held as an id, a channel and a date string, into an
 * ACTION_RELECTURE_DEPUIS_LIEN_URI broadcast once a matching peripheral is known. The date is
 * parsed once at construction; each handled message, whatever its content, scans
 * PtzGlobalState.peripherals for a G2018VideoDevice whose model name equals the id. The context is
 * held weakly and checked again before every use, so the handler never keeps it alive.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchHandler(context: Context, id: String, private val canal: Int, private val dateString: String, looper: Looper) : Handler(looper)
{
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private var id: String ? = id
    private val date : Date

    init {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Parsing uses the yyyy-MM-dd HH:mm:ss pattern; text that does not match throws
        // ParseException from the constructor.
        date = simpleDateFormat.parse(dateString)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        AppUtils.logInfoTagged("UI", " handleMessage 1")
        if(contextRef.get() != null)
        {
            val peripherals: SparseArray<MediaSource>? = PtzGlobalState.peripherals
            if(peripherals != null)
            {
                var ds = peripherals.size()
                peripherals.let{
                    (0 until ds).forEach{
                        val idPerph = peripherals.keyAt(it)
                        val amediaSource = peripherals.valueAt(it)
                        val context = contextRef.get()
                        if (amediaSource is G2018VideoDevice && context != null && amediaSource.getModelName(context) == id) {
                            if (contextRef.get() != null) {
                                AppUtils.logInfoTagged("UI", " handleMessage 2")
                                val args = Bundle()
                                args.putString("id", id)
                                args.putSerializable("date", date)
                                args.putInt("id_periph", idPerph)
                                args.putInt("canal", canal)
                                AppUtils.sendBroadcast(contextRef.get(), "ACTION_RELECTURE_DEPUIS_LIEN_URI", null, args)
                                // Clearing id after the broadcast means any later comparison, in
                                // this loop or in a later message, is made against null.
                                id = null
                            }
                        }
                    }
                }
            }
        }
    }
}
