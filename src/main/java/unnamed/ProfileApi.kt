/*
 * Asks an ONVIF device for its video sources and keeps each source's token. The SOAP action and
 * body are built from the operation's service namespace. parseResponse walks the reply with a
 * namespace-aware pull parser and collects every VideoSources token into channels, in reply order.
 * It also gives the caller's shared map an empty profile list for any token the map lacks, and
 * leaves lists already there untouched.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * GetVideoSources: one channel per video source token. Each token is also entered, in device
 * order, as a key of the caller's profile map, which ProfilesRequest then fills.
 */
internal class ProfileApi(map_source_profile: HashMap<String, ArrayList<OnvifProfile>>) : OnvifRequest {
    private val sourceProfiles = map_source_profile

    /**
     * Rebuilt by each parseResponse; a token repeated in the reply appears twice here.
     */
    val channels = ArrayList<String>()

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetVideoSources
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetVideoSources xmlns=\"" + operation.service.namespace + "\"/>"
    }

    override fun parseResponse(response: String): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            // Namespace-aware parsing makes parser.name the local name, so a prefixed VideoSources
            // tag still matches.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            channels.clear()
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "VideoSources") {
                    val token = parser.getAttributeValue(null, "token")
                    if (token != null) {
                        channels.add(token)
                        if (sourceProfiles[token] == null) {
                            sourceProfiles[token] = ArrayList()
                        }
                    }
                }
                eventType = parser.next()
            }
            // True once the document end is reached, even when the reply held no VideoSources at
            // all.
            return true

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }
}
