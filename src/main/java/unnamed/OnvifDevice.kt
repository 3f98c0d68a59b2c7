/*
 * Represents one ONVIF device by its address, port and credentials, and holds its per-device
 * state: a map from service to URL path, a map from video source to profiles, and a map from
 * profile to RTSP URI. buildUrl and buildServiceUrl turn a service into a full HTTP endpoint from
 * servicePaths, and SoapEnvelope uses them for every request. The same servicePaths and profiles
 * map objects are passed to the helper objects at construction, so all of them share one copy.
 * resolveStreamUris reads profiles and the RTSP entry of streamingHelper.protocols, and writes its
 * results into streamUris.
 */
package unnamed

import java.util.regex.Pattern

internal class OnvifDevice(private val ip: String,private val port: Int, val login: String,  val mdp: String) {

    /**
     * Resolves the endpoint from the service of the request's operation. A media2 request falls
     * back to the media path when no media2 path is registered.
     */
    fun buildUrl( onvif_FunctionInterface: OnvifRequest) : String{
        var namespace = onvif_FunctionInterface.operation.service
        if (namespace == OnvifService.media2 && (servicePaths[namespace]) == null ) namespace = OnvifService.media

        return "http://$ip:$port${servicePaths[namespace]}"

    }

    /**
     * Resolves the endpoint the same way as buildUrl, but from a service given directly, for
     * callers that have no OnvifRequest object.
     */
    fun buildServiceUrl(service: OnvifService): String{
        var namespace = service
        if (namespace == OnvifService.media2 && servicePaths[namespace] == null ) namespace = OnvifService.media


        return "http://$ip:$port${servicePaths[namespace]}"

    }


    /**
     * Declared before the helpers below because Kotlin runs property initializers in order. If it
     * were moved after them, those helpers would be constructed before the map exists.
     */
    val servicePaths = HashMap<OnvifService, String>() // key = service ONVIF, value = chemin ONVIF

    /**
     * Only the device service path is known up front. buildUrl reads whatever the map holds at
     * call time.
     */
    init {
        servicePaths[OnvifService.device]   ="/onvif/device_service"
    }

    /////Services ONVIF://////

    val deviceHelper = DeviceApi()

    val eventHelper = ServicesRequest( servicePaths )

    val imagingHelper = CapabilitiesRequest( servicePaths  )

    val deviceInfoHelper = DeviceInformationRequest( )

    val streamingHelper = NetworkProtocolsRequest( )

    /////Profils ONVIF////

    val profiles = LinkedHashMap<String, ArrayList<OnvifProfile>>()  //key = videosource token & valeur = liste de profils pour ce videosource

    val profileHelper = ProfileApi(profiles)

    val profileStore = ProfilesRequest( profiles )

///URI RTSP ///
    val streamUris = HashMap<OnvifProfile, String>() //key = profil , value = URI rtsp

    /**
     * One request object is reused for every profile. For each profile, selectProfile, then
     * sendRequest, then reading streamUri must happen in that order.
     */
    private var currentFunction = RequestBuilder(servicePaths)

    fun resolveStreamUris( securityHeader: OnvifSecurityHeader?) {
        AppUtils.logInfoTagged("ONVIF", " resolveStreamURI ")
        // Stays null when the device reports no RTSP entry or has it disabled. The port in each
        // URI is then left as the device returned it.
        var rtspPort : Int? = null
        val rtspServer = streamingHelper.protocols["RTSP"]
        if(rtspServer != null && rtspServer.enabled){
            rtspPort = rtspServer.port
        } 
        
        for( videoSource in profiles.keys ){
            profiles[videoSource]?.forEach {
                currentFunction.selectProfile(it)
                val result = SoapEnvelope.sendRequest(this, currentFunction, securityHeader, false)
                if( result.success ){
                    var rtspUri = currentFunction.streamUri
                    AppUtils.logInfoTagged("ONVIF", " uri trouvé = $rtspUri ")
                    // Every occurrence of the first dotted IPv4 address found in the returned URI
                    // is replaced by the address this object was created with.
                    val matcher = Pattern.compile("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}").matcher(rtspUri)
                    if( matcher.find() ) {
                        val ipFromURL = matcher.group()
                        if (ipFromURL != ip) rtspUri = rtspUri.replace(ipFromURL, ip)
                    }
                    if( rtspPort != null ) {
                        // With RTSP port 554 and a URI that has no port after the host, the
                        // ':digits' search finds nothing, because the colon of the scheme is
                        // followed by '/'. ':554' is then inserted right after the device ip. A
                        // URI carrying ':8554' instead has it replaced by ':554'.
                        if (rtspUri.contains("rtsp://") && !rtspUri.contains(":$rtspPort")) {
                            val matcher = Pattern.compile(":[0-9]{1,5}").matcher(rtspUri)
                            if( matcher.find() ) {
                                val portRenseigne = matcher.group()
                                rtspUri = rtspUri.replace(  portRenseigne , ":$rtspPort")
                            } else {
                                val index = rtspUri.indexOf(ip)
                                if( index != -1 ){
                                    val end = index + ip.length
                                    rtspUri = rtspUri.substring(0, end) + ":" + rtspPort + rtspUri.substring(end)
                                    AppUtils.logInfoTagged("ONVIF", " uri remplacé par = $rtspUri ")
                                }
                            }
                        }
                    }
                    streamUris[it]  = rtspUri
                } else {
                    // A failed request leaves no entry for that profile in streamUris, and the
                    // loop goes on with the next profile.
                    AppUtils.logErrorTagged("ONVIF", "erreur streamURI videoSource = $videoSource  profile = ${it.name}  ")
                }
            }

        }

    }


    /**
     * Equality and hashCode use the same four constructor values, so devices with equal connection
     * data match as map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnvifDevice) return false

        if (ip != other.ip) return false
        if (port != other.port) return false
        if (login != other.login) return false
        if (mdp != other.mdp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ip.hashCode()
        result = 31 * result + port
        result = 31 * result + login.hashCode()
        result = 31 * result + mdp.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnvifDevice(ip=$ip, port=$port, login=$login, mdp=$mdp)"
    }
}
