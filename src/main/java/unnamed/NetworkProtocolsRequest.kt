/*
 * Sends GetNetworkProtocols and turns each NetworkProtocols element of the reply into a
 * NetworkProtocol entry in the public protocols map, keyed by protocol name. An outer loop finds
 * each such element. An inner loop then reads its Name, Enabled and Port children until the
 * matching end tag.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal class NetworkProtocolsRequest : OnvifRequest {
    val protocols = HashMap<String, NetworkProtocol>()

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetNetworkProtocols
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetNetworkProtocols xmlns=\"" + operation.service.namespace + "\">" +
                "</GetNetworkProtocols>"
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
                if (eventType == XmlPullParser.START_TAG && parser.name == "NetworkProtocols") {
                    // Defaults used when a child is missing; an absent Name keys the entry by the
                    // empty string.
                    var name = ""
                    var enabled = false
                    var port = 0

                    // Check for each tag content and store it
                    while (eventType != XmlPullParser.END_TAG || parser.name != "NetworkProtocols") {
                        if (eventType == XmlPullParser.START_TAG && parser.name == "Name") {
                            parser.next()
                            name = parser.text
                        } else if (eventType == XmlPullParser.START_TAG && parser.name == "Enabled") {
                            parser.next()
                            // toBoolean is true only for "true" in any letter case; other text,
                            // such as "1", gives false.
                            enabled = parser.text.toBoolean()
                        } else if (eventType == XmlPullParser.START_TAG && parser.name == "Port") {
                            parser.next()
                            // A non-numeric port throws NumberFormatException, which is not one of
                            // the two caught types and so reaches the caller.
                            port = Integer.parseInt(parser.text)
                        }

                        eventType = parser.next()
                    }

                    // A repeated name replaces the earlier entry, so the last element with that
                    // name wins.
                    protocols[name] = NetworkProtocol(name, enabled, port)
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
     * Holds one protocol's name, enabled flag and port.
     */
    internal class NetworkProtocol(private val name: String, val enabled: Boolean, val port: Int)
}
