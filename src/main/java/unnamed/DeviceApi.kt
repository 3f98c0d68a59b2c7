/*
 * Builds the ONVIF GetSystemDateAndTime request and reads its SOAP reply into a UTC Calendar kept
 * in deviceTime. The caller sends buildRequestBody under soapAction, then passes the reply text to
 * parseResponse. deviceTime stays null until a parse succeeds.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * GetSystemDateAndTime: reads the device clock (UTCDateTime) so that the WS-Security Created time
 * can be shifted to it. parseResponse returns false when the reply has no complete UTCDateTime.
 */
internal class DeviceApi : OnvifRequest {
    var deviceTime: Calendar? = null
        private set

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetSystemDateAndTime
        }

    override val soapAction: String
        get() {
            // The action is the service namespace, a "/", then the operation's name.
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetSystemDateAndTime xmlns=\"" + operation.service.namespace + "\"/>"
    }

    override fun parseResponse(response: String): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            // Year, Month, Day, Hour, Minute, Second, in the order of the field names below
            val names = listOf("Year", "Month", "Day", "Hour", "Minute", "Second")
            // -1 marks a field not yet seen, so any missing field fails the check after the loop.
            val values = IntArray(names.size) { -1 }
            var inUtc = false
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "UTCDateTime") {
                    inUtc = true
                } else if (eventType == XmlPullParser.END_TAG && parser.name == "UTCDateTime") {
                    inUtc = false
                } else if (inUtc && eventType == XmlPullParser.START_TAG && parser.name in names) {
                    val index = names.indexOf(parser.name)
                    // Steps to the element's text node; if a field appears twice, the later value
                    // overwrites the earlier one.
                    parser.next()
                    values[index] = Integer.parseInt(parser.text.trim())
                }
                eventType = parser.next()
            }
            if (values.any { it < 0 }) {
                return false
            }
            val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
            calendar.clear()
            // Calendar months start at 0, so a reply Month of 3 is set as 2. clear() runs first so
            // that milliseconds and other fields start at zero.
            calendar.set(values[0], values[1] - 1, values[2], values[3], values[4], values[5])
            deviceTime = calendar
            return true

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // Malformed XML, read errors and non-numeric fields all end here, leaving deviceTime
        // unchanged.
        return false
    }
}
