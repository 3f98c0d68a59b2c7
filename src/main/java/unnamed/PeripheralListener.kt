/*
 * Callback through which a peripheral event is reported with an Orientation.
 */
package unnamed

interface PeripheralListener {
    fun onPeripheralEvent(orientation: Orientation)
}
