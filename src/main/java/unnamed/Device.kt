/*
 * Device holds the settings for one remote device and converts them in two ways: to and from an
 * Android Parcel, and into ContentValues for a database row. Both constructors end in
 * initDeviceInfo, which attaches vendor SDK login or device-info structs chosen by the Generation.
 * These structs are neither parcelled nor stored, so they are rebuilt on every construction.
 * toContentValues writes the text fields either as they are, when plain is set, or each passed
 * through AppUtils.encryptWithIv with SqlScript.payload. Numbers, type codes, creation time and
 * slot are always written as they are.
 */
package unnamed

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30
import com.mm.android.avnetsdk.param.AV_HANDLE
import com.mm.android.avnetsdk.param.AV_IN_Login
import com.mm.android.avnetsdk.param.AV_OUT_Login
import com.mm.android.avnetsdk.param.ConnectStatusListener

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class Device : Parcelable {

    /**
     * Ignores every connection-status callback and returns 0. One shared instance is set as the
     * listener on each AV_IN_Login that initDeviceInfo builds.
     */
    private object NoOpConnectStatusListener : ConnectStatusListener {
        override fun onConnectStatus(
            aVHandle: AV_HANDLE?,
            paramBoolean: Boolean,
            paramString: String?,
            paramInt: Int,
            paramObject: Any?
        ): Int = 0
    }

    /**
     * toContentValues never writes deviceId, and the field-wise constructor leaves it at -1, so
     * only the Parcel path restores a value set elsewhere.
     */
    var deviceId: Int = -1
    var port: Int = -1
    var siteName: String
    /**
     * A null groupId travels through a Parcel as -1 and is read back as null, so a real groupId of
     * -1 would also come back as null.
     */
    var groupId: Int?
    var address: String?
    var login: String?

    var channel: Int

    var identifier: String
    var password: String
    var email: String? = null

    var extraOne: String?
    var extraTwo: String?
    var extraThree: String?

    var deviceType: Generation?
    var technology: DeviceType2?
    var creationDate: Date
    /**
     * When false, toContentValues encrypts the text fields. The field-wise constructor always sets
     * it to false, and the Parcel carries it as 1 or 0.
     */
    var plain: Boolean

    /**
     * initDeviceInfo fills these SDK structs by deviceType: G2008 gets inLogin and outLogin, G2013
     * gets deviceInfo, and any other generation gets none.
     */
    var deviceInfo: NET_DVR_DEVICEINFO_V30? = null
    var inLogin: AV_IN_Login? = null
    var outLogin: AV_OUT_Login? = null

    var slot: Int = -1


    /**
     * Reads fields in exactly the order writeToParcel writes them, so moving or adding a read
     * without the matching write shifts every later value. Nullable strings stay null, while
     * non-null fields fall back to an empty string.
     */
    constructor(parcel: Parcel) {
        deviceId = parcel.readInt()
        port = parcel.readInt()
        groupId = parcel.readInt().let { if (it == -1) null else it }
        siteName = parcel.readString() ?: ""
        login = parcel.readString()
        address = parcel.readString()
        channel = parcel.readInt()
        identifier = parcel.readString() ?: ""
        password = parcel.readString() ?: ""
        email = parcel.readString()
        // Type codes are mapped back through each enum's fromCode, reversing the code values that
        // writeToParcel writes.
        deviceType = Generation.fromCode(parcel.readInt())
        technology = DeviceType2.fromCode(parcel.readInt())

        extraOne = parcel.readString()
        extraTwo = parcel.readString()
        extraThree = parcel.readString()

        // Creation time travels as epoch milliseconds, so only the instant survives the round
        // trip.
        creationDate = Date(parcel.readLong())

        slot = parcel.readInt()

        plain = parcel.readInt() == 1
        // The SDK structs are not in the Parcel, so they are rebuilt here from the restored
        // deviceType.
        initDeviceInfo(this)

    }

    /**
     * Builds a device from separate values. email stays null and deviceId stays -1, and plain is
     * forced to false, so storage goes through the encrypted branch.
     */
    constructor(
        type_Peripherique: Generation,
        type_Technologie: DeviceType2,
        nom_site: String,
        address: String?,
        login: String?,
        channel: Int,
        identifiant: String,
        mdp: String,

        extraOne: String?,
        extraTwo: String?,
        extraThree: String?,

        port: Int,
        slot: Int,
        groupId: Int?,

        creationDate: Date?
    ) {

        this.siteName = nom_site
        this.deviceType = type_Peripherique
        this.technology = type_Technologie
        this.login = login
        this.address = address
        this.channel = channel
        this.identifier = identifiant
        this.password = mdp
        this.extraOne = extraOne
        this.extraTwo = extraTwo
        this.extraThree = extraThree
        // With no date given, this uses the current instant from a Calendar in AppUtils.parisTimeZone().
        // A Date stores only the instant.
        this.creationDate = creationDate ?: Calendar.getInstance(AppUtils.parisTimeZone()).time
        this.plain = false

        this.port = port
        this.slot = slot
        this.groupId = groupId

        initDeviceInfo(this)

    }

    /**
     * Returns 0 because the Parcel contains no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Mutates and returns the object passed in, not this. The constructors pass this, so the SDK
     * structs land on the new device. Calling it again replaces existing structs with fresh empty
     * ones.
     */
    fun initDeviceInfo(model: Device): Device {
        when (model.deviceType) {
            Generation.G2008 -> {
                model.deviceType = Generation.G2008
                model.inLogin = AV_IN_Login()
                model.inLogin?.connStatusListener = NoOpConnectStatusListener
                model.outLogin = AV_OUT_Login()
            }
            Generation.G2013 -> {
                model.deviceType = Generation.G2013
                model.deviceInfo = NET_DVR_DEVICEINFO_V30()
            }
            else -> Unit
        }
        return model

    }

    /**
     * The write order must match the Parcel constructor. deviceType and technology must be
     * non-null here or the !! throws NullPointerException, whereas toContentValues writes 0 for a
     * null type.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(deviceId)
        dest.writeInt(port)
        dest.writeInt(groupId ?: -1)
        dest.writeString(siteName)
        dest.writeString(login)
        dest.writeString(address)
        dest.writeInt(channel)
        dest.writeString(identifier)
        dest.writeString(password)
        dest.writeString(email)
        dest.writeInt(deviceType!!.code)
        dest.writeInt(technology!!.code)

        dest.writeString(extraOne)
        dest.writeString(extraTwo)
        dest.writeString(extraThree)

        dest.writeLong(creationDate.time)

        dest.writeInt(slot)

        dest.writeInt(if (plain) 1 else 0)


    }

    /**
     * newArray returns an array of nulls for the Parcelable machinery to fill.
     */
    private class DeviceCreator : Parcelable.Creator<Device> {

        override fun createFromParcel(parcel: Parcel): Device = Device(parcel)

        override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)

    }

    companion object DeviceMapper {
        @JvmField
        val CREATOR: Parcelable.Creator<Device> = DeviceCreator()

        /**
         * Declares to Java callers the checked exceptions that the encrypted branch may pass on
         * from AppUtils.encryptWithIv.
         */
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Builds the column values for one device row and leaves deviceId out. Port, groupId,
         * channel, type codes (0 when null), creation milliseconds and slot are unencrypted in
         * both branches, and each null text field becomes SQL NULL.
         */
        fun toContentValues(model: Device): ContentValues {
            val v = ContentValues()
            if (model.plain) {
                v.apply {
                    put(DeviceTable.portColumn, model.port)
                }
                with(model) {
                    v.apply {
                        // A null groupId is stored as SQL NULL.
                        put(DeviceTable.groupIdColumn, model.groupId ?: null)
                        put(DeviceTable.siteNameColumn, siteName)
                        this@with.login?.let { put(DeviceTable.loginColumn, it) } ?: putNull(
                            DeviceTable.loginColumn
                        )
                        address?.let { put(DeviceTable.addressColumn, it) } ?: putNull(DeviceTable.addressColumn)
                        put(DeviceTable.channelColumn, channel)
                        put(DeviceTable.identifierColumn, identifier)
                        put(DeviceTable.passwordColumn, password)
                        email?.let { put(DeviceTable.emailColumn, it) } ?: putNull(DeviceTable.emailColumn)


                        put(DeviceTable.deviceTypeColumn, deviceType?.code ?: 0)
                        put(DeviceTable.technologyColumn, technology?.code ?: 0)

                        extraOne?.let { put(DeviceTable.extraOneColumn, it) } ?: putNull(
                            DeviceTable.extraOneColumn
                        )
                        extraTwo?.let { put(DeviceTable.extraTwoColumn, it) } ?: putNull(
                            DeviceTable.extraTwoColumn
                        )
                        extraThree?.let { put(DeviceTable.extraThreeColumn, it) } ?: putNull(
                            DeviceTable.extraThreeColumn
                        )

                        put(DeviceTable.creationDateColumn, model.creationDate.time)

                        put(DeviceTable.slotColumn, model.slot)
                    }
                }

            } else {
                // The same SqlScript.payload value is passed with every field encrypted in this
                // row.
                val ivSpec = SqlScript.payload
                v.apply {
                    put(DeviceTable.portColumn, model.port)
                }
                with(model) {
                    v.apply {
                        put(DeviceTable.groupIdColumn, model.groupId ?: null)
                        put(
                            DeviceTable.siteNameColumn,
                            AppUtils.encryptWithIv(ivSpec, model.siteName)
                        )

                        val temp3 = this@with.login
                        temp3?.let { it1 ->
                            put(
                                DeviceTable.loginColumn, AppUtils.encryptWithIv(
                                    ivSpec,
                                    it1
                                )
                            )
                        } ?: putNull(DeviceTable.loginColumn)

                        address?.let { put(DeviceTable.addressColumn, AppUtils.encryptWithIv(ivSpec, it)) } ?: putNull(DeviceTable.addressColumn)

                        put(DeviceTable.channelColumn, channel)

                        put(
                            DeviceTable.identifierColumn, AppUtils.encryptWithIv(
                                ivSpec,
                                identifier
                            )
                        )
                        put(
                            DeviceTable.passwordColumn, AppUtils.encryptWithIv(
                                ivSpec,
                                password
                            )
                        )
                        email?.let { put(DeviceTable.emailColumn, AppUtils.encryptWithIv(ivSpec, it)) }
                            ?: putNull(DeviceTable.emailColumn)

                        put(DeviceTable.deviceTypeColumn, deviceType?.code ?: 0)
                        put(DeviceTable.technologyColumn, technology?.code ?: 0)

                        // Each extra is encrypted only when present, so a null extra is stored as
                        // NULL rather than as encrypted text.
                        val en0 = extraOne?.let { AppUtils.encryptWithIv(ivSpec, it) }
                        en0
                            ?.let { put(DeviceTable.extraOneColumn, it) } ?: putNull(DeviceTable.extraOneColumn)

                        val en1 = extraTwo?.let { AppUtils.encryptWithIv(ivSpec, it) }
                        en1?.let { put(DeviceTable.extraTwoColumn, it) } ?: putNull(DeviceTable.extraTwoColumn)

                        val en2 = extraThree?.let { AppUtils.encryptWithIv(ivSpec, it) }
                        en2?.let { put(DeviceTable.extraThreeColumn, it) }
                            ?: putNull(DeviceTable.extraThreeColumn)


                        put(DeviceTable.creationDateColumn, model.creationDate.time)

                        put(DeviceTable.slotColumn, model.slot)


                    }
                }
            }
            return v
        }
    }
}
