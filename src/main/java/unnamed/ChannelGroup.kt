/*
 * A parcelable record for a channel inside a named group, carrying peripheral, screen and channel
 * numbers, a stream tier and an optional id. It can be built empty, from explicit values, from a
 * database row or from a Parcel. `writeToParcel` and the Parcel constructor must keep the same
 * field order. A null `optionalId` travels as -1, and an unknown tier level falls back to
 * `StreamTier.SECONDAIRE`.
 */
package unnamed

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class ChannelGroup : Parcelable {
    /**
     * Only the constructors can change the name; the empty constructor keeps this default.
     */
    var name = "Favoris"
        private set
    var channelId: Int
    var groupId: Int
    var peripheralId: Int
    var screenId: Int
    var channelNumber: Int
    var flux: StreamTier
    var optionalId: Int?

    constructor() {
        channelId = 0
        groupId = 0
        peripheralId = 0
        screenId = 0
        channelNumber = 0
        flux = StreamTier.SECONDAIRE
        optionalId = null
    }

    constructor(
        nom_groupe: String,
        groupId1: Int,
        peripheralId1: Int,
        screenId1: Int,
        channelNumber1: Int,
        flux: StreamTier,
        optionalId1: Int?
    ) {
        // The id is not given here and stays 0.
        channelId = 0
        groupId = groupId1
        peripheralId = peripheralId1
        screenId = screenId1
        channelNumber = channelNumber1
        this.flux = flux
        name = nom_groupe
        optionalId = optionalId1
    }

    /**
     * Constructor pour creer un Groups & channel à partir
     * d'une ligne de requete SELECT.
     *
     * @param cursor
     */
    constructor(cursor: Cursor) {
        // Reads columns by position, so the SELECT must return exactly this order: channel, group,
        // peripheral, screen, channel number, tier level, name, optional id.
        channelId = cursor.getInt(0)
        groupId = cursor.getInt(1)
        peripheralId = cursor.getInt(2)
        screenId = cursor.getInt(3)
        channelNumber = cursor.getInt(4)
        // A tier level that `fromLevel` does not recognise becomes `SECONDAIRE`.
        flux = StreamTier.fromLevel(cursor.getInt(5)) ?: StreamTier.SECONDAIRE
        name = cursor.getString(6)
        optionalId = if (cursor.isNull(7)) null else cursor.getInt(7)
    }

    /**
     * Reconstruit ce channel à partir d'un Parcel.
     *
     * @param in
     */
    constructor(`in`: Parcel) {
        // Reads in the same order that `writeToParcel` writes.
        channelId = `in`.readInt()
        groupId = `in`.readInt()
        peripheralId = `in`.readInt()
        screenId = `in`.readInt()
        channelNumber = `in`.readInt()
        flux = StreamTier.fromLevel(`in`.readInt()) ?: StreamTier.SECONDAIRE
        name = `in`.readString()!!
        val id = `in`.readInt()
        // The -1 sentinel means a real `optionalId` of -1 comes back as null.
        optionalId = if (id == -1) null else id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(channelId)
        dest.writeInt(groupId)
        dest.writeInt(peripheralId)
        dest.writeInt(screenId)
        dest.writeInt(channelNumber)
        dest.writeInt(flux.level)
        dest.writeString(name)
        dest.writeInt(optionalId ?: -1)
    }

    /**
     * Surcharge le toString par défault
     */
    override fun toString(): String {
        return ("ID=" + channelId +
                "   groupe=" + groupId +
                "   periph=" + peripheralId +
                "  ecran=" + screenId +
                "  canal=" + channelNumber +
                "    nom=" + name)
    }

    class ChannelGroupCreator : Parcelable.Creator<ChannelGroup> {

        override fun createFromParcel(parcel: Parcel): ChannelGroup {
            return ChannelGroup(parcel)
        }

        override fun newArray(size: Int): Array<ChannelGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        // Parcelable requires a static CREATOR field
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelGroup> = ChannelGroupCreator()
    }
}
