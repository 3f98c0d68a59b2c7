/*
 * Sends GetServices without capabilities. For each Namespace element in the reply whose text
 * equals a known OnvifService namespace, it stores that service's path in the caller's map.
 * readXAddr scans forward from the namespace to the next XAddr, and toServicePath reduces that URL
 * to a path plus query, as in CapabilitiesRequest. Namespaces not listed in OnvifService are
 * ignored.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import java.net.MalformedURLException
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal class ServicesRequest(map_service_path: HashMap<OnvifService, String>) : OnvifRequest {
    /**
     * Shared with the caller; entries found here replace earlier ones for the same service.
     */
    val servicePaths = map_service_path

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetServices
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetServices xmlns=\"" + operation.service.namespace + "\">" +
                "<IncludeCapability>false</IncludeCapability>" +
                "</GetServices>"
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
                if (eventType == XmlPullParser.START_TAG && parser.name == "Namespace") {
                    parser.next()
                    val currentNamespace = parser.text

                    // Namespaces in the enum are distinct, so at most one service matches each
                    // Namespace element.
                    for (service in OnvifService.values()) {
                        if (service.namespace == currentNamespace) {
                            // readXAddr moves the parser forward, and the outer loop resumes after
                            // the XAddr text it consumed.
                            val xaddr = readXAddr(parser)
                            servicePaths[service] = toServicePath(xaddr)
                            AppUtils.logInfoTagged("ONVIF", "service " + service + "   => " + servicePaths[service])
                        }
                    }
                }

                eventType = parser.next()
            }
            return true

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Same conversion as in CapabilitiesRequest: path plus any query after a '?'. A string with
     * no ':' that URL rejects fails the parse.
     */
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

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readXAddr(parser: XmlPullParser): String {
        var eventType = parser.eventType
        // The scan stops only at the first XAddr start tag or at the end of the document, so it
        // returns the next XAddr found anywhere later in the reply.
        while (eventType != XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG && parser.name == "Service") {
            if (eventType == XmlPullParser.START_TAG && parser.name == "XAddr") {
                parser.next()
                return parser.text
            }
            eventType = parser.next()
        }
        // With no XAddr found, toServicePath gets the empty string, which URL rejects and which
        // has no ':'. The MalformedURLException is therefore rethrown, and parseResponse returns
        // false.
        return ""
    }
}
