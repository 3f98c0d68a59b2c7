/*
 * Lists the ONVIF operations used here, each tied to the OnvifService that handles it; most use
 * the device service, and the rest use media, media2, ptz or recordingsearch.
 */
package unnamed

internal enum class OnvifOperation(val service: OnvifService) {
    GetServices(OnvifService.device),
    GetDeviceInformation(OnvifService.device),
    GetNetworkProtocols(OnvifService.device),
    GetVideoSources(OnvifService.media),
    GetProfiles(OnvifService.media),
    GetStreamUri(OnvifService.media2),
    GetSystemDateAndTime(OnvifService.device),
    GetCapabilities(OnvifService.device),
    GetPresets(OnvifService.ptz),
    FindRecordings(OnvifService.recordingsearch),
    TEST(OnvifService.device);
}
