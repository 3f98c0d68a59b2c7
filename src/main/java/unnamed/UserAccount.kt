/*
 * Holds a user's account fields and converts them between database rows and an in-memory form that
 * may be encrypted. A row read through the cursor constructor is marked encrypted, and
 * decryptFields replaces the five text fields with plaintext. toContentValues encrypts those
 * fields with the database password only while the flag is false. An account built from a User
 * takes its flag from user.isLoaded, after CryptoConfig.encryptUser has run on that user when it
 * is loaded.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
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

class UserAccount {
    companion object UserAccountMapper {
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
         * userId and createdAt are written plain in both branches. The five text fields are copied
         * unchanged when encrypted is true; otherwise each one is encrypted with the database
         * password first.
         */
        fun toContentValues(account: UserAccount): ContentValues {
            val dbPw = Abstract_database.databasePassword
            val content = ContentValues()
            content.put(UserTable.NAMES.userIdColumn, account.userId)
            if (account.encrypted) {
                content.put(UserTable.NAMES.nomColumn, account.lastName)
                content.put(UserTable.NAMES.prenomColumn, account.firstName)
                content.put(UserTable.NAMES.identifiantColumn, account.login)
                content.put(UserTable.NAMES.mdpColumn, account.password)
                content.put(UserTable.NAMES.emailColumn, account.email)
            } else {
                content.put(
                    UserTable.NAMES.nomColumn,
                    AppUtils.encryptWithIv(dbPw, account.lastName)
                )
                content.put(
                    UserTable.NAMES.prenomColumn,
                    AppUtils.encryptWithIv(dbPw, account.firstName)
                )
                content.put(
                    UserTable.NAMES.identifiantColumn,
                    AppUtils.encryptWithIv(dbPw, account.login)
                )
                content.put(
                    UserTable.NAMES.mdpColumn,
                    AppUtils.encryptWithIv(dbPw, account.password)
                )
                content.put(UserTable.NAMES.emailColumn, AppUtils.encryptWithIv(dbPw, account.email))
            }
            // Stored as epoch milliseconds and read back from index 7 by the cursor constructor.
            content.put(UserTable.NAMES.dateCreationColumn, account.createdAt.time)
            return content
        }
    }
    // Id in the database table
    var dbId = -1

    // Concrete fields
    var userId: Int = -1
        /**
         * Every setter below is private, so only the constructors and decryptFields change these
         * fields; dbId alone can be set from outside.
         */
        private set
    var lastName: String = ""
        private set
    var firstName: String = ""
        private set
    var login: String = ""
        private set
    var password: String = ""
        private set
    var email: String = ""
        private set
    var createdAt: Date = Date()
        private set
    var encrypted = false
        private set

    /**
     * Failures are logged and swallowed. On failure all fields and the flag keep their stored
     * values.
     */
    fun decryptFields() {
        if (!encrypted) {
            return
        }
        try {
            Abstract_database.databasePassword.let {
                // All five values are decrypted into locals before any field is assigned, which is
                // what keeps every field unchanged if one decryption throws.
                val decLastName = AppUtils.decryptWithIv(it, lastName)
                val decFirstName = AppUtils.decryptWithIv(it, firstName)
                val decLogin = AppUtils.decryptWithIv(it, login)
                val decPassword = AppUtils.decryptWithIv(it, password)
                val decEmail = AppUtils.decryptWithIv(it, email)
                lastName = decLastName
                firstName = decFirstName
                login = decLogin
                password = decPassword
                email = decEmail
            }
            encrypted = false
        } catch (e: Exception) {
            AppUtils.logErrorTagged("SQL", "exception cryptage")
        }
    }

    /**
     * Reads by index: 0 dbId, 1 userId, 2 last name, 3 first name, 4 login, 5 password, 6 email
     * and 7 creation millis. The text is taken as stored ciphertext, so encrypted is set.
     */
    constructor(cursor: Cursor) : this() {
        dbId = cursor.getInt(0)
        userId = cursor.getInt(1)
        lastName = cursor.getString(2)
        firstName = cursor.getString(3)
        login = cursor.getString(4)
        password = cursor.getString(5)
        email = cursor.getString(6)
        // The calendar's zone does not change the instant: millis of 1000 give the same Date as
        // Date(1000).
        createdAt = AppUtils.parisTimeZone().let { tz ->
            Calendar.getInstance(tz).apply { timeInMillis = cursor.getLong(7) }.time
        }
        encrypted = true
    }

    constructor()

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    constructor(user: User) : this() {
        // encryptUser runs only for a loaded user, and encrypted is set to user.isLoaded.
        // toContentValues therefore writes these values as they are exactly when encryptUser was
        // called, and encrypts them itself otherwise.
        if (user.isLoaded) CryptoConfig.encryptUser(user)
        userId = user.userId
        lastName = user.lastName
        firstName = user.firstName
        login = user.login
        password = user.password
        email = user.email
        // createdAt is the current instant, not a date taken from user.
        createdAt = AppUtils.parisTimeZone().let { tz ->
            Calendar.getInstance(tz).time
        }
        encrypted = user.isLoaded
    }
}
