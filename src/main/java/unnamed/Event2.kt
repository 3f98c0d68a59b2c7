/*
 * Holds one timed event (start and end calendars, a duration, an optional MediaSource, a number
 * and a RecordMode) so it can be passed between Android components as a Parcelable and copied with
 * clone. The parcel constructor reads the fields in exactly the order writeToParcel writes them:
 * start millis, end millis, duration, source id, number, mode code.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class Event2 : Parcelable, Cloneable {
    /**
     * Publicly settable and nullable, but clone and writeToParcel dereference it with !!, so it
     * must be non-null before either is called.
     */
    var dateDebut: Calendar?

    var dateFin: Calendar?
        private set

    var duration: Long
        private set
    var source: MediaSource?
        private set
    var number: Int
        private set
    var type: RecordMode
        private set

    constructor(
            date_debut: Calendar,
            date_fin: Calendar,
            duration: Long,
            source: MediaSource?,
            number: Int,
            evennement: RecordMode,
    ) {
        dateDebut = date_debut
        dateFin = date_fin
        this.duration = duration
        this.source = source
        this.number = number
        type = evennement
    }

    /**
     * Takes a shallow copy with Object.clone, then gives the copy fresh Paris-zone calendars
     * holding the same instants. Changing a copy's dates therefore leaves the original untouched,
     * while source stays shared between the two.
     */
    public override fun clone(): Any {
        val copy = super.clone() as Event2
        copy.source = source
        val calendar = GregorianCalendar(AppUtils.parisTimeZone())
        calendar.timeInMillis = dateDebut!!.timeInMillis
        copy.dateDebut = calendar
        val calendar1 = GregorianCalendar(AppUtils.parisTimeZone())
        calendar1.timeInMillis = dateFin!!.timeInMillis
        copy.dateFin = calendar1
        return copy
    }

    constructor(parcel: Parcel) {
        dateDebut = GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"))
        dateFin = GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"))
        dateDebut!!.timeInMillis = parcel.readLong()
        dateFin!!.timeInMillis = parcel.readLong()
        duration = parcel.readLong()

        // -1 marks no source. Any other value is the config.dbId that writeToParcel wrote, and it
        // is looked up in PtzGlobalState.peripherals.
        val readInt = parcel.readInt()
        source = if (readInt == -1) null else PtzGlobalState.peripherals.get(readInt) as MediaSource?
        number = parcel.readInt()
        type = RecordMode.fromCode(parcel.readInt())
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(dateDebut!!.timeInMillis)
        dest.writeLong(dateFin!!.timeInMillis)
        dest.writeLong(duration)

        dest.writeInt(if (source == null) -1 else source!!.config.dbId)
        dest.writeInt(number)
        dest.writeInt(type.code)
    }

    companion object CREATOR : Parcelable.Creator<Event2> {
        override fun createFromParcel(parcel: Parcel): Event2 =
                Event2(parcel)

        override fun newArray(size: Int): Array<Event2?> =
                arrayOfNulls(size)
    }
}
