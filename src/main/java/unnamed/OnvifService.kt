/*
 * Lists the ONVIF services by their WSDL namespace URIs, all distinct. ServicesRequest matches a
 * reply's Namespace text against these values, and the constants key the service path maps.
 */
package unnamed

internal enum class OnvifService constructor(val namespace: String) {
    device("http://www.onvif.org/ver10/device/wsdl"),
    media("http://www.onvif.org/ver10/media/wsdl"),
    media2("http://www.onvif.org/ver20/media/wsdl"),
    imaging("http://www.onvif.org/ver20/imaging/wsdl"),
    event("http://www.onvif.org/ver10/events/wsdl"),
    analytics("http://www.onvif.org/ver20/analytics/wsdl"),
    ptz("http://www.onvif.org/ver20/ptz/wsdl"),
    deviceio("http://www.onvif.org/ver10/deviceIO/wsdl"),
    recordingcontrol("http://www.onvif.org/ver10/recording/wsdl"),
    recordingsearch("http://www.onvif.org/ver10/search/wsdl"),
    replay("http://www.onvif.org/ver10/replay/wsdl")
}
