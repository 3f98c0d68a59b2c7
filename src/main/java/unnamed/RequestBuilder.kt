/*
 * Builds the SOAP GetStreamUri call for one chosen profile and reads the stream address from the
 * reply. A caller selects a profile first, then sends buildRequestBody under soapAction, then
 * calls parseResponse. parseResponse stores the text of the first Uri element found by a
 * namespace-aware pull parser. The media2 property, true whenever the service map has a non-null
 * media2 entry, picks the namespace of both the action and the body, so the two always agree.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * GetStreamUri (RTSP) for the selected profile: the Media2 form when the device listed a Media2
 * service, else the Media (ver10) form, which is where OnvifDevice.buildUrl sends it.
 * parseResponse returns false when the reply holds no Uri.
 */
internal class RequestBuilder(map_service_path: HashMap<OnvifService, String>) : OnvifRequest {
    private val servicePaths = map_service_path
    private var profile: OnvifProfile? = null

    var streamUri: String = ""
        private set

    fun selectProfile(profile: OnvifProfile) {
        this.profile = profile
        // Clearing the URI keeps a reply without a Uri for this profile from returning the
        // previous profile's address as a success.
        streamUri = ""
    }

    private val media2: Boolean
        get() {
            return servicePaths[OnvifService.media2] != null
        }

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetStreamUri
        }

    override val soapAction: String
        get() {
            return (if (media2) OnvifService.media2 else OnvifService.media).namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return if (media2) {
            "<GetStreamUri xmlns=\"" + OnvifService.media2.namespace + "\">" +
                    "<Protocol>RTSP</Protocol>" +
                    "<ProfileToken>" + profile?.token + "</ProfileToken>" +
                    "</GetStreamUri>"
        } else {
            "<GetStreamUri xmlns=\"" + OnvifService.media.namespace + "\">" +
                    "<StreamSetup>" +
                    "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>" +
                    "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>" +
                    "</StreamSetup>" +
                    "<ProfileToken>" + profile?.token + "</ProfileToken>" +
                    "</GetStreamUri>"
        }
    }

    override fun parseResponse(response: String): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "Uri") {
                    // next() moves to the element's content; an empty Uri element yields no text,
                    // which becomes "" and makes the result false.
                    parser.next()
                    streamUri = parser.text?.trim() ?: ""
                    // Only the first Uri in the reply is read.
                    break
                }
                eventType = parser.next()
            }
            return streamUri.isNotEmpty()

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }
}
