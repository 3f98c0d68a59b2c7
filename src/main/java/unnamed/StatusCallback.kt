/*
 * Receives a player status code and returns an int reply; MediaCallbackAdapter forwards through
 * it.
 */
package unnamed

interface StatusCallback {
    fun onStatus(statut: Int): Int
}
