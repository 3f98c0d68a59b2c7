/*
 * Sends GetProfiles and files every profile whose video encoder is not JPEG into the caller's map
 * from video source token to profile list, counting how many it adds. An outer loop finds each
 * Profiles element, reads its token attribute, then walks its children until the matching end tag.
 * Nested loops scan VideoSourceConfiguration for SourceToken and VideoEncoderConfiguration for
 * Encoding. The three collected values are cleared after each profile, so one profile's data never
 * carries into the next.
 */
package unnamed

import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Collects the non-JPEG profiles, grouped by video source token.
 */
internal class ProfilesRequest internal constructor(map_source_profile: HashMap<String, ArrayList<OnvifProfile>>) : OnvifRequest {
    /**
     * Caller-owned map; lists are created on first use and only appended to here.
     */
    private val sourceProfiles = map_source_profile
    /**
     * Number of profiles added by parseResponse, summed over all calls on this instance.
     */
    var count: Int = 0
        private set

    override val operation: OnvifOperation
        get() {
            return OnvifOperation.GetProfiles
        }

    override val soapAction: String
        get() {
            return operation.service.namespace + "/" + operation
        }

    override fun buildRequestBody(): String {
        return "<GetProfiles xmlns=\"" + operation.service.namespace + "\"/>"
    }

    override fun parseResponse(response: String): Boolean {
        /* Parse xml response */
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            parser.setInput(StringReader(response))
            var eventType = parser.eventType
            var name: String? = null
            var vSource: String? = null
            var encoding: String? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "Profiles") {
                    // Read on the start tag, where the pull parser exposes attributes.
                    val token = parser.getAttributeValue(null, "token")

                    // Check for each tag content and store it
                    while (eventType != XmlPullParser.END_TAG || parser.name != "Profiles") {
                        if (eventType == XmlPullParser.START_TAG && parser.name == "Name") {
                            parser.next()
                            name = parser.text
                        } else if (eventType == XmlPullParser.START_TAG && parser.name == "VideoSourceConfiguration") {
                            // each profile references single video source
                            while (eventType != XmlPullParser.END_TAG || parser.name != "VideoSourceConfiguration") {
                                if (eventType == XmlPullParser.START_TAG && parser.name == "SourceToken") {
                                    parser.next()
                                    vSource = parser.text
                                }
                                eventType = parser.next()
                            }
                        } else if (eventType == XmlPullParser.START_TAG && parser.name == "VideoEncoderConfiguration") {
                            // If several Encoding elements appear inside this block, the last
                            // one's text is kept.
                            while (eventType != XmlPullParser.END_TAG || parser.name != "VideoEncoderConfiguration") {
                                if (eventType == XmlPullParser.START_TAG && parser.name == "Encoding") {
                                    parser.next()
                                    encoding = parser.text
                                }
                                eventType = parser.next()
                            }
                        }

                        eventType = parser.next()
                    }

                    // A profile lacking a token, a Name or a SourceToken is dropped, while a
                    // missing Encoding still counts as non-JPEG. Example: token p1, Name main,
                    // SourceToken vs0 and Encoding H264 append OnvifProfile(main, p1) to the vs0
                    // list and raise count to 1; Encoding jpeg would skip it.
                    if (token != null && name != null && vSource != null) {
                        if (encoding == null || !encoding.equals("JPEG", ignoreCase = true)) {
                            var profiles = sourceProfiles[vSource]
                            if (profiles == null) {
                                profiles = ArrayList()
                                sourceProfiles[vSource] = profiles
                            }

                            profiles.add(OnvifProfile(name, token))
                            count++
                        }
                    }

                    // Reset so a later profile without these children is not filled with this
                    // one's values.
                    name = null
                    vSource = null
                    encoding = null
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
}
