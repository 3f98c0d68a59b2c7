/*
 * Provides a shared UTF-8 charset and one date formatter for XML timestamps, set to UTC.
 */
package unnamed

import java.nio.charset.Charset
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.SimpleTimeZone

class XmlFormats {
    companion object {
        private val utf8Charset = Charset.forName("UTF-8")
        val dateFormat: SimpleDateFormat
        init {
            dateFormat = DateFormat.getInstance() as SimpleDateFormat
            // The 'Z' is a quoted literal, so it only matches the output because the time zone set
            // below is UTC.
            dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            dateFormat.timeZone = SimpleTimeZone(0, "UTC")
        }

        val charset: Charset
            get() = utf8Charset

    }
}
