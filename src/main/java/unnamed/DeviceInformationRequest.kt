/*
 * Builds an empty GetDeviceInformation request and reads five text fields from the reply in one
 * pull-parser pass; only model and firmwareVersion can be read from outside. Each field ends up
 * holding the text of the last matching element. A field keeps its previous value when the reply
 * lacks that element, so a reused instance can mix results from two replies.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal class DeviceInformationRequest : OnvifRequest {
    private var manufacturer: String? = null
    var model: String? = null
        private set
    var firmwareVersion: String? = null
        private set
    private var serialNumber: String? = null
    private var hardwareId: String? = null

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetDeviceInformation
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetDeviceInformation xmlns=\"" + operation.service.namespace + "\">" +
                "</GetDeviceInformation>"
    }

    override fun parseResponse(response: String): Boolean {
        /* Parse xml response */
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "Manufacturer") {
                    // Advancing one event lands on the element's text; for an empty element it
                    // lands on the end tag instead, and the field becomes null.
                    parser.next()
                    manufacturer = parser.text
                } else if (eventType == XmlPullParser.START_TAG && parser.name == "Model") {
                    parser.next()
                    model = parser.text
                } else if (eventType == XmlPullParser.START_TAG && parser.name == "FirmwareVersion") {
                    parser.next()
                    firmwareVersion = parser.text
                } else if (eventType == XmlPullParser.START_TAG && parser.name == "SerialNumber") {
                    parser.next()
                    serialNumber = parser.text
                } else if (eventType == XmlPullParser.START_TAG && parser.name == "HardwareId") {
                    parser.next()
                    hardwareId = parser.text
                }

                eventType = parser.next()
            }
            // Returns true whenever the XML is well formed, even if none of the five elements
            // appeared.
            return true

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Reached only after a parser or I/O exception, whose stack trace is printed.
        return false
    }
}
