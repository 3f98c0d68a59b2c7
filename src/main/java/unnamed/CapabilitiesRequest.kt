/*
 * Builds a GetCapabilities request for all categories and pulls two facts out of the reply. The
 * first is the relay output count, kept in relayOutputs. The second, only when setSkipMedia(false)
 * was called beforehand, is the media service path, written into the map passed to the
 * constructor. Because that map belongs to the caller, a path found here is visible to whoever
 * owns it. parseResponse scans the reply once with a pull parser, and toServicePath turns an XAddr
 * URL into a path plus query.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Reads the relay output count and, unless skipped, the media service path.
 */
internal class CapabilitiesRequest(map_service_path: HashMap<OnvifService, String>) : OnvifRequest {
    /**
     * Caller-owned map; only the media entry is written here, replacing any earlier value for that
     * key.
     */
    private val servicePaths = map_service_path
    var relayOutputs: Int = 0
        private set
    /**
     * Defaults to true, so the media path is read only after setSkipMedia(false) is called before
     * parseResponse.
     */
    private var skipMedia: Boolean = true

    fun setSkipMedia(skipMedia: Boolean) {
        this.skipMedia = skipMedia
    }

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetCapabilities
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetCapabilities xmlns=\"" + operation.service.namespace + "\">" +
                "<Category>All</Category>" +
                "</GetCapabilities>"
    }

    override fun parseResponse(response: String): Boolean {
        /* Parse xml response */
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            var eventType = parser.eventType
            if (skipMedia) {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && parser.name == "RelayOutputs") {
                        parser.next()
                        var text = parser.text
                        // An empty RelayOutputs element leaves the parser on its end tag, whose
                        // text is null, so the count falls back to 0. A non-numeric value throws
                        // NumberFormatException, which is not one of the two caught types and so
                        // reaches the caller.
                        if (text == null) text = "0"

                        relayOutputs = Integer.parseInt(text)
                    }

                    eventType = parser.next()
                }
            } else {
                // also read the media service path
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && parser.name == "RelayOutputs") {
                        parser.next()
                        var text = parser.text
                        if (text == null) text = "0"

                        relayOutputs = Integer.parseInt(text)
                    } else if (eventType == XmlPullParser.START_TAG && parser.name == "Media") {
                        // XAddr is read only when it is the next event after the Media start tag,
                        // whitespace aside. Any text or other element in between means the path is not read.
                        var next = parser.next()
                        while (next == XmlPullParser.TEXT && parser.isWhitespace) next = parser.next()
                        if (next == XmlPullParser.START_TAG && parser.name == "XAddr") {
                            parser.next()
                            val mediaXAddr = parser.text
                            // A MalformedURLException from toServicePath is an IOException, so it
                            // ends the parse with false.
                            servicePaths[OnvifService.media] = toServicePath(mediaXAddr)
                            AppUtils.logInfoTagged("ONVIF", "service " + OnvifService.media + "   => " + servicePaths[OnvifService.media])
                        }
                    }

                    eventType = parser.next()
                }
            }
            return true

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    private fun toServicePath(xaddr: String): String {
        var url: URL
        try {
            url = URL(xaddr)
        } catch (e: MalformedURLException) {
            // malformed xaddr: rebuild it with an http scheme from the ':' on
            val index = xaddr.indexOf(':', 0, false)
            if (index < 0) throw e
            url = URL("http" + xaddr.substring(index))
        }

        var path = url.path
        if (url.query != null) {
            path += "?" + url.query
        }
        return path
    }
}
