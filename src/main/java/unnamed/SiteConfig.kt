/*
 * Holds one site's connection settings and moves them between database rows, parcels and the
 * device SDK login objects. Rows come in through the cursor constructor still encrypted, with
 * encrypted set to true, and decryptFields replaces the text fields with plaintext in place.
 * toContentValues writes a site back and encrypts its text with the database password only when
 * the flag is false. The parcel path carries the flag, so a site passed between components keeps
 * whichever state it had. Every constructor except the empty one ends by calling prepareDevice,
 * which attaches SDK objects according to peripheralType.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30
import com.mm.android.avnetsdk.param.AV_HANDLE
import com.mm.android.avnetsdk.param.AV_IN_Login
import com.mm.android.avnetsdk.param.AV_OUT_Login
import com.mm.android.avnetsdk.param.ConnectStatusListener
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class SiteConfig : Parcelable {
    companion object mapper {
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
         * Builds the row for the site table. When encrypted is true, the text fields already hold
         * stored ciphertext and are copied unchanged. Otherwise each text field is encrypted with
         * Abstract_database.databasePassword before it is put, so text is encrypted once whichever
         * state the site is in. Nullable text columns get an explicit putNull so that an update
         * clears them. Numbers and the two enum codes are written plain in both branches.
         */
        fun toContentValues(site: SiteConfig): ContentValues {
            return ContentValues().also { content ->
                if (site.encrypted) {
                    // Each field goes to the column shown here: port to serveurIdColumn, channel
                    // to userIdColumn, modelCode to portColumn, comment to numSerieColumn,
                    // createdAt to dateDerniereModifColumn and position to etatColumn. The cursor
                    // constructor reads them back by index, so the query's column order must
                    // match.
                    content.put(SiteDao.serveurIdColumn, site.port)
                    content.put(SiteDao.userIdColumn, site.channel)
                    content.put(SiteDao.nomSiteColumn, site.name)
                    if (site.host != null) content.put(SiteDao.ipLocaleColumn, site.host)
                    else content.putNull(SiteDao.ipLocaleColumn)
                    if (site.alias != null) content.put(SiteDao.ipDistanteColumn, site.alias)
                    else content.putNull(SiteDao.ipDistanteColumn)
                    content.put(SiteDao.portColumn, site.modelCode)
                    content.put(SiteDao.identifiantSiteColumn, site.login)
                    content.put(SiteDao.mdpSiteColumn, site.password)

                    if (site.comment != null) content.put(SiteDao.numSerieColumn, site.comment)
                    else content.putNull(SiteDao.numSerieColumn)

                    // Enums are stored as their integer code and rebuilt through
                    // Generation.fromCode and DeviceType2.fromCode.
                    content.put(SiteDao.fabricantColumn, site.peripheralType.code)
                    content.put(SiteDao.typeColumn, site.technology.code)

                    if (site.extra1 != null) content.put(SiteDao.url1Column, site.extra1)
                    else content.putNull(SiteDao.url1Column)
                    if (site.extra2 != null) content.put(SiteDao.url2Column, site.extra2)
                    else content.putNull(SiteDao.url2Column)
                    if (site.extra3 != null) content.put(SiteDao.paramsColumn, site.extra3)
                    else content.putNull(SiteDao.paramsColumn)

                    // Stored as epoch milliseconds: a Date at 1000 ms is written as 1000 and
                    // rebuilt by Date(cursor.getLong(15)).
                    content.put(SiteDao.dateDerniereModifColumn, site.createdAt.time)
                    content.put(SiteDao.etatColumn, site.position)

                } else {
                    // decryptFields reads the same Abstract_database.databasePassword, so writing
                    // and reading a row both depend on that value staying the same.
                    val dbPassword = Abstract_database.databasePassword
                    content.put(SiteDao.serveurIdColumn, site.port)
                    content.put(SiteDao.userIdColumn, site.channel)
                    if (site.name != null) content.put(
                        SiteDao.nomSiteColumn,
                        AppUtils.encryptWithIv(dbPassword, site.name)
                    )
                    else content.putNull(SiteDao.nomSiteColumn)
                    if (site.host != null) content.put(
                        SiteDao.ipLocaleColumn,
                        AppUtils.encryptWithIv(dbPassword, site.host)
                    )
                    else content.putNull(SiteDao.ipLocaleColumn)

                    if (site.alias != null) content.put(
                        SiteDao.ipDistanteColumn,
                        AppUtils.encryptWithIv(dbPassword, site.alias)
                    )
                    else content.putNull(SiteDao.ipDistanteColumn)

                    content.put(SiteDao.portColumn, site.modelCode)
                    // login and password are non-null properties, so they are encrypted without a
                    // null branch.
                    content.put(
                        SiteDao.identifiantSiteColumn,
                        AppUtils.encryptWithIv(dbPassword, site.login)
                    )
                    content.put(
                        SiteDao.mdpSiteColumn,
                        AppUtils.encryptWithIv(dbPassword, site.password)
                    )

                    if (site.comment != null) content.put(
                        SiteDao.numSerieColumn,
                        AppUtils.encryptWithIv(dbPassword, site.comment)
                    )
                    else content.putNull(SiteDao.numSerieColumn)

                    content.put(SiteDao.fabricantColumn, site.peripheralType.code)
                    content.put(SiteDao.typeColumn, site.technology.code)
                    if (site.extra1 != null) content.put(
                        SiteDao.url1Column,
                        AppUtils.encryptWithIv(dbPassword, site.extra1)
                    )
                    else content.putNull(SiteDao.url1Column)

                    if (site.extra2 != null) content.put(
                        SiteDao.url2Column,
                        AppUtils.encryptWithIv(dbPassword, site.extra2)
                    )
                    else content.putNull(SiteDao.url2Column)

                    if (site.extra3 != null) content.put(
                        SiteDao.paramsColumn,
                        AppUtils.encryptWithIv(dbPassword, site.extra3)
                    )
                    else content.putNull(SiteDao.paramsColumn)

                    content.put(SiteDao.dateDerniereModifColumn, site.createdAt.time)
                    content.put(SiteDao.etatColumn, site.position)
                }
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<SiteConfig> = object : Parcelable.Creator<SiteConfig> {
            override fun createFromParcel(parcel: Parcel) = SiteConfig(parcel)

            override fun newArray(size: Int) = arrayOfNulls<SiteConfig>(size)
        }
    }
    // Id in the database table
    var dbId = -1
        /**
         * Only the cursor and parcel constructors assign dbId, so it stays -1 for sites built from
         * fields or from the empty constructor.
         */
        private set

    // State fields
    var deviceInfo: NET_DVR_DEVICEINFO_V30? = null
        /**
         * deviceInfo, avInLogin and avOutLogin are filled only by prepareDevice. They stay null
         * for generations it does not handle.
         */
        private set
    /**
     * This class never assigns linkInfo or handle, and neither is written to the row or the
     * parcel, so their values do not survive parcelling.
     */
    var linkInfo: LoginResponse2? = null
    var avInLogin: AV_IN_Login? = null
        private set
    var avOutLogin: AV_OUT_Login? = null
        private set
    var handle: Int? = null

    // Concrete fields
    var port: Int = -1
    var channel: Int? = null
    var name: String = ""
    var host: String? = null
    var alias: String? = null
    var login: String = ""
    var password: String = ""
    var modelCode: Int = 0
    var comment: String? = null
        /**
         * comment has no constructor parameter. It comes only from a cursor or a parcel, so a site
         * built from fields keeps it null and toContentValues writes NULL for it.
         */
        private set
    var peripheralType = Generation.G2018
    var technology = DeviceType2.NVR
    var extra1: String? = null
    var extra2: String? = null
    var extra3: String? = null
    var createdAt: Date = Date()
    var position: Int = -1
    var encrypted = false
        /**
         * True while the text fields hold ciphertext. The cursor constructor sets it, parcels
         * carry it and decryptFields clears it; toContentValues branches on it.
         */
        private set

    /**
     * Decrypts the nine text fields in place and then clears encrypted, so calling it again, or
     * calling it on a site built from plain fields, returns at once. Each field is assigned as
     * soon as it is decrypted and nothing is caught. An exception partway through therefore leaves
     * the earlier fields in plaintext while encrypted is still true.
     */
    fun decryptFields() {
        if (!encrypted) {
            return
        }
        Abstract_database.databasePassword.let {
            name = AppUtils.decryptWithIv(it, name)
            host = AppUtils.decryptWithIv(it, host)
            alias = AppUtils.decryptWithIv(it, alias)
            login = AppUtils.decryptWithIv(it, login)
            password = AppUtils.decryptWithIv(it, password)
            comment = AppUtils.decryptWithIv(it, comment)
            extra1 = AppUtils.decryptWithIv(it, extra1)
            extra2 = AppUtils.decryptWithIv(it, extra2)
            extra3 = AppUtils.decryptWithIv(it, extra3)
        }
        encrypted = false
    }

    /**
     * Short form for a new site. It delegates with position and port set to -1, no channel and a
     * null date, which the full constructor turns into the current time.
     */
    constructor(
        peripheralType: Generation,
        technology: DeviceType2,
        siteName: String,
        alias: String?,
        host: String?,
        modelCode: Int,
        login: String,
        password: String,
        extra1: String?,
        extra2: String?,
        extra3: String?
    ) : this(
        peripheralType, technology, siteName, alias, host, modelCode, login, password, extra1,
        extra2, extra3,
        position = -1, port = -1, channel = null, date = null
    )

    // Constructor including all concrete fields except database-computed ids
    constructor(
        peripheralType: Generation,
        technology: DeviceType2,
        siteName: String,
        alias: String?,
        host: String?,
        modelCode: Int,
        login: String,
        password: String,
        extra1: String?,
        extra2: String?,
        extra3: String?,
        port: Int,
        position: Int,
        channel: Int?,
        date: Date?
    ) : this() {
        this.name = siteName
        this.peripheralType = peripheralType
        this.technology = technology
        this.alias = alias
        this.host = host
        this.modelCode = modelCode
        this.login = login
        this.password = password
        this.extra1 = extra1
        this.extra2 = extra2
        this.extra3 = extra3
        // A null date means now. Calendar.getInstance(...).time returns the current instant, and
        // the Paris zone does not change the epoch milliseconds that are stored later.
        this.createdAt = date ?: Calendar.getInstance(AppUtils.parisTimeZone()).time
        this.encrypted = false
        this.port = port
        this.position = position
        this.channel = channel
        prepareDevice(this)
    }

    /**
     * Reads a row by column index in this order: 0 id, 1 port, 2 channel, 3 name, 4 host, 5 alias,
     * 6 modelCode, 7 login, 8 password, 9 comment, 10 and 11 the enum codes, 12 to 14 the extras,
     * 15 createdAt millis and 16 position.
     */
    constructor(cursor: Cursor) : this() {
        dbId = cursor.getInt(0)
        port = cursor.getInt(1)
        channel = if (cursor.isNull(2)) null else cursor.getInt(2)
        name = cursor.getString(3)
        host = if (cursor.isNull(4)) null else cursor.getString(4)
        alias = if (cursor.isNull(5)) null else cursor.getString(5)
        modelCode = cursor.getInt(6)
        login = cursor.getString(7)
        password = cursor.getString(8)
        comment = cursor.getString(9)
        peripheralType = Generation.fromCode(cursor.getInt(10))
        technology = DeviceType2.fromCode(cursor.getInt(11))
        extra1 = if (cursor.isNull(12)) null else cursor.getString(12)
        extra2 = if (cursor.isNull(13)) null else cursor.getString(13)
        extra3 = if (cursor.isNull(14)) null else cursor.getString(14)
        createdAt = Date(cursor.getLong(15))
        position = cursor.getInt(16)
        // Text read from the table is ciphertext. Callers must call decryptFields before they use
        // name, login, password or the other text fields as plaintext.
        encrypted = true

        prepareDevice(this)
    }

    /**
     * Reads in exactly the order that writeToParcel writes. Adding or moving a field in one must
     * be mirrored in the other, or every later value is read from the wrong slot.
     */
    constructor(parcel: Parcel) : this() {
        dbId = parcel.readInt()
        port = parcel.readInt()
        // -1 marks a null channel, so a channel that really is -1 also comes back as null.
        channel = parcel.readInt().let { if (it == -1) null else it }
        // name, login and password are non-null properties, so writeToParcel never writes null for
        // them and the !! holds for parcels written by this class.
        name = parcel.readString()!!
        host = parcel.readString()
        alias = parcel.readString()
        modelCode = parcel.readInt()
        login = parcel.readString()!!
        password = parcel.readString()!!
        comment = parcel.readString()
        peripheralType = Generation.fromCode(parcel.readInt())
        technology = DeviceType2.fromCode(parcel.readInt())
        extra1 = parcel.readString()
        extra2 = parcel.readString()
        extra3 = parcel.readString()
        createdAt = Date(parcel.readLong())
        position = parcel.readInt()
        // The flag crosses the parcel, so a site that is still encrypted stays encrypted and
        // decryptFields still works on the receiving side.
        encrypted = parcel.readInt() == 1

        prepareDevice(this)
    }

    constructor()

    /**
     * Attaches the SDK objects that match the generation. G2008 gets an AV_IN_Login with a
     * listener that ignores status callbacks, plus an empty AV_OUT_Login. G2013 gets an empty
     * NET_DVR_DEVICEINFO_V30, and any other generation is left unchanged. It works on its argument
     * rather than on this and returns that argument. A repeat call replaces the objects with fresh
     * ones.
     */
    fun prepareDevice(model: SiteConfig): SiteConfig {
        when (model.peripheralType) {
            Generation.G2008 -> {
                model.peripheralType = Generation.G2008
                model.avInLogin = AV_IN_Login().also {
                    it.connStatusListener = NoOpConnectStatusListener
                }
                model.avOutLogin = AV_OUT_Login()
            }
            Generation.G2013 -> {
                model.peripheralType = Generation.G2013
                model.deviceInfo = NET_DVR_DEVICEINFO_V30()
            }
            else -> {
            }
        }
        return model
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(dbId)
        dest.writeInt(port)
        dest.writeInt(channel ?: -1)
        dest.writeString(name)
        dest.writeString(host)
        dest.writeString(alias)
        dest.writeInt(modelCode)
        dest.writeString(login)
        dest.writeString(password)
        dest.writeString(comment)
        dest.writeInt(peripheralType.code)
        dest.writeInt(technology.code)
        dest.writeString(extra1)
        dest.writeString(extra2)
        dest.writeString(extra3)
        dest.writeLong(createdAt.time)
        dest.writeInt(position)
        dest.writeInt(if (encrypted) 1 else 0)
    }

    override fun describeContents() = 0

    /**
     * Returns 0 for every connection-status callback, so the G2008 login object has a listener
     * that does nothing.
     */
    private object NoOpConnectStatusListener : ConnectStatusListener {
        override fun onConnectStatus(
            handle: AV_HANDLE?,
            status: Boolean,
            message: String?,
            code: Int,
            userData: Any?
        ): Int = 0
    }
}
