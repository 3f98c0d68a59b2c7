/*
 * Reads and writes the room_myvizeo_user table through an Abstract_database by counting rows,
 * inserting a UserAccount, loading one account and deleting all rows. Each method calls open2
 * before using database.database and close2 afterwards, and closes any cursor it opened before
 * calling close2.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class UserTable(private val database: Abstract_database) {

    companion object NAMES {
        var idColumn = "_id"
        var userIdColumn = "user_id"
        var nomColumn = "nom"
        var prenomColumn = "prenom"
        var identifiantColumn = "identifiant"
        var mdpColumn = "mdp"
        var emailColumn = "email"
        var dateCreationColumn = "date_creation"

        /**
         * Filled from the name vars when the companion is first initialized, so reassigning a name
         * var later changes neither this array nor createTableSql.
         */
        val columnNames = arrayOf(
            idColumn,
            userIdColumn,
            nomColumn,
            prenomColumn,
            identifiantColumn,
            mdpColumn,
            emailColumn,
            dateCreationColumn
        )

        var tableName = "room_myvizeo_user"
        var createTableSql =
            "CREATE TABLE IF NOT EXISTS $tableName ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL , nom TEXT NOT NULL, prenom TEXT NOT NULL, identifiant TEXT NOT NULL, mdp TEXT NOT NULL, email TEXT NOT NULL, date_creation INTEGER NOT NULL );"
    }

    /**
     * Counts rows by running a select over all columns and reading the cursor's count.
     */
    fun count(): Int {
        this.database.open2()
        val ret: Int = SupportSQLiteQueryBuilder.builder(tableName)
            .columns(columnNames)
            .create()
            .run { database.database!!.query(this).run{ count.also { close() } } }
        this.database.close2()
        return ret.toInt()
    }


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
     * CONFLICT_REPLACE makes a row that clashes on _id replace the existing row. Returns the id
     * from insert, and throws NullPointerException when database.database is null.
     */
    fun insert(accountToInsert: UserAccount): Long {

        this.database.open2()
        val ret = this.database.database?.insert(
            tableName,
            SQLiteDatabase.CONFLICT_REPLACE,
            UserAccount.toContentValues(accountToInsert)
        )
        val idReturned: Long = ret!!
        this.database.close2()
        return idReturned
    }

    /**
     * Returns an account built from the first row the query yields, or null when the table is
     * empty. With no ordering given, SQLite decides which row comes first.
     */
    fun loadUser(): UserAccount? {
        this.database.open2()
        val account : UserAccount? = SupportSQLiteQueryBuilder.builder(tableName)
            .columns(columnNames)
            .create()
            .run {  this@UserTable.database.database!!.query(this).run {
                if (moveToFirst()) {
                    UserAccount(this)
                } else {
                    null
                }.also { close() }
            } }
        this.database.close2()
        return account

    }


    /**
     * Removes every row in one statement and keeps the table itself.
     */
    fun deleteAll(){
        database.open2()
        (database.database)!!.execSQL("DELETE FROM ${tableName};")
        database.close2()

    }
}
