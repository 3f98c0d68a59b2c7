/*
 * Holds a profile's display name and token, as ProfilesRequest reads them.
 */
package unnamed

internal class OnvifProfile(val name: String, val token: String)
