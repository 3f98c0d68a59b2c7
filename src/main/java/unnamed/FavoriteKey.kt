/*
 * Declares two functions that each map a ChannelGroup to a number.
 */
package unnamed

interface FavoriteKey {

    fun rowId(favorite: ChannelGroup): Long

    fun groupId(favorite: ChannelGroup): Int
}
