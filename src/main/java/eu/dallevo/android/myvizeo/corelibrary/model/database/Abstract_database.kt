/*
 * Builds one Room database for the app through initialize and keeps it in the companion's
 * appDatabase, with main-thread queries allowed and two schema migrations registered. The open
 * callback copies the live SupportSQLiteDatabase into the instance's database field, which open2
 * can also fill from the open helper. Migration3To4 converts legacy device rows into a new device
 * table and clears the old data. Migration4To5 recreates the site, favorite and user tables and
 * copies rows from the older tables before dropping them. Both migrations set a shared preference
 * flag once their SQL has run, and open2 and close2 keep a caller count that must be paired.
 */
package eu.dallevo.android.myvizeo.corelibrary.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import unnamed.AppUtils
import unnamed.Device
import unnamed.DeviceFamily
import unnamed.DeviceInfo2
import unnamed.DeviceTable
import unnamed.DeviceType2
import unnamed.DropAideTableScript
import unnamed.DropCanauxTableScript
import unnamed.FavoriteDao
import unnamed.FavoriteKey
import unnamed.FavoriteTable
import unnamed.SiteDao
import unnamed.UserTable
import unnamed.UserTableV2

/**
 * Gère la base de donnée
 */
abstract class Abstract_database : RoomDatabase() {

    /**
     * The three helpers are created from this instance while it is being constructed, so each
     * exists as soon as the database object does.
     */
    val siteDao = SiteDao(this)

    val userDao = UserTable(this)

    val favoriteDao = FavoriteDao(this)

    abstract val peripheriqueDao: FavoriteKey

    /**
     * Counts callers between open2 and close2; open2 opens the helper only when the count goes
     * from 0 to 1.
     */
    private val openCount = AtomicInteger()

    companion object INSTANCE {

        // Shared instance set by initialize; it stays null until the builder returns.
        var appDatabase: Abstract_database? = null

        // True only while the builder runs, so a second call to initialize during building does
        // nothing.
        private var initializing: Boolean = false

        val databaseName = "myvizeo.db"

        var databasePassword: ByteArray? = null


        // Passed to the builder; onOpen stores the opened handle in the shared instance's database
        // field, so that field is set even if open2 is never called. If the callback runs while
        // appDatabase is still null, the safe call skips the assignment.
        private val callback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                AppUtils.logInfoTagged("BDD", "RoomDatabase onCreate db")
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                AppUtils.logInfoTagged("BDD", "RoomDatabase onOpen db")
                super.onOpen(db)
                Abstract_database.appDatabase?.database = db
            }
        }

        // Builds the database only when none exists and no build is in progress; any other call
        // just logs.
        fun initialize(appContext: Context) {
            // initialize the database
            AppUtils.logInfoTagged("BDD", "initialisation de la BDD")
            if (appDatabase == null &&  !initializing) {
                initializing = true
                appDatabase = Room.databaseBuilder(
                    appContext, Abstract_database::class.java, databaseName
                )
                    .allowMainThreadQueries()
                    .addMigrations(createMigration3To4(appContext), createMigration4To5(appContext))
                    .addCallback(callback)
                    .build()

                initializing = false

            } else if (appDatabase == null && initializing) {

                // already initializing
            }
        }

        private fun createMigration3To4(context: Context) :  Migration{
            return Migration3To4(context)
        }

        private fun createMigration4To5(context: Context) :  Migration{
            return Migration4To5(context)
        }

        // Appends each name followed by a comma, then cuts the last character, and optionally
        // wraps the result in parentheses. Example: ["a","b"] with parenthesize true gives "(a,b,"
        // then "(a,b" then "(a,b)".
        fun joinColumns(projections: Array<String>, parenthesize: Boolean): String {
            var columns = ""


            if (parenthesize) columns += "("

            for (column in projections) {
                columns += column + ","
            }

            columns = columns.substring(0, columns.length - 1)

            if (parenthesize) columns += ")"

            return columns
        }


        // Creates the new tables, copies every row with INSERT ... SELECT *, then drops the old
        // tables. The copy requires each old table to have the same column count and order as the
        // column list used for its new table. The context is kept only to write shared preferences
        // at the end.
        class Migration4To5(private val context: Context) : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                AppUtils.logInfoTagged("BDD", "je migre de 4 vers 5 ")
                database.execSQL(SiteDao.createTableSql)

                database.execSQL(FavoriteDao.createTableSql)

                database.execSQL(UserTable.createTableSql)

                database.execSQL("INSERT INTO " + SiteDao.tableName +
                        joinColumns(SiteDao.columns, true) +
                        "SELECT * FROM myvizeo_site ")

                database.execSQL("INSERT INTO " + FavoriteDao.tableName +
                        joinColumns(FavoriteDao.columns, true) +
                        "SELECT * FROM Favoris ")

                database.execSQL("INSERT INTO " + UserTable.tableName +
                        joinColumns(UserTable.columnNames, true) +
                        "SELECT * FROM myvizeo_user ")


                // Drops run only after all three copies, because each copy reads from the table
                // being dropped.
                database.execSQL("DROP TABLE myvizeo_site")
                database.execSQL("DROP TABLE Favoris")
                database.execSQL("DROP TABLE myvizeo_user")


                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                prefs.edit().putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", true).apply()
                AppUtils.logInfoTagged("BDD", "migration vers 5 terminé")
            }
        }


        // Drops the old channel and help tables, creates the device and user tables, adds name and
        // layout columns to favorites, then rebuilds devices from the rows of MesPeripheriques.
        class Migration3To4(private val context: Context) : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                AppUtils.logInfoTagged("BDD", "je migre de 3 vers 4 ")
                AppUtils.logInfoTagged("BDD", "MAJ DATABASE version => " + 4)

                //Table canaux Dvr
                db.execSQL(DropCanauxTableScript.sql)

                //Table Aide en ligne
                db.execSQL(DropAideTableScript.sql)


                //Table peripheriques
                db.execSQL(DeviceTable.createTableSql)

                //Table User
                db.execSQL(UserTableV2.createTableSql)

                //Table Favoris
                db.execSQL(FavoriteTable.addNameColumnSql)
                db.execSQL(FavoriteTable.addLayoutColumnSql)

                // Each row is read through DeviceInfo2. Rows with no family, or with a family that
                // has no mapping, are skipped. An exception on a row is logged and the loop moves
                // on to the next row.
                val cursor = db.query("SELECT * FROM MesPeripheriques")

                var cpt = 0
                AppUtils.logInfoTagged(
                    "BDD",
                    "Table_MesPeripheriques.selectionnerTout total lignes :" + cursor.count
                )
                while (cursor.moveToNext()) {
                    try {
                        val periph = DeviceInfo2(cursor)
                        var type: DeviceType2? = null

                        // Example: RTSP_HLS and IP_CAMERA both map to IP_CAMERA, ANALOGIQUE maps
                        // to DVR and IP maps to NVR.
                        if (periph.deviceFamily != null) {
                            when (periph.deviceFamily) {
                                DeviceFamily.ANALOGIQUE -> type = DeviceType2.DVR
                                DeviceFamily.IP -> type = DeviceType2.NVR

                                DeviceFamily.HYBRIDE -> type = DeviceType2.HYBRIDE

                                DeviceFamily.IP_CAMERA -> type = DeviceType2.IP_CAMERA
                                DeviceFamily.RTSP_HLS -> type = DeviceType2.IP_CAMERA
                                else -> {}
                            }
                        }

                        if (type == null) {
                            continue
                        }


                        // Fields that the old rows lack are passed as null or -1, and the creation
                        // date is the current time.
                        val device = Device(
                            periph.generation,
                            type,
                            periph.label,
                            periph.address,
                            null,
                            periph.port,
                            periph.username,
                            periph.password,
                            null,
                            null,
                            null,
                            -1,
                            -1,
                            null,
                            Date()
                        )

                        // CONFLICT_REPLACE makes a row with a clashing key replace the existing
                        // one. insert returns -1 on failure, so cpt counts only rows that were
                        // stored.
                        val new_id = db.insert(
                            DeviceTable.tableName,
                            SQLiteDatabase.CONFLICT_REPLACE,
                            Device.toContentValues(device)
                        )

                        if (new_id != -1L) {
                            cpt += 1;
                        }
                        AppUtils.logInfoTagged(
                            "BDD",
                            "ajout de " + periph.label + "   nouvel_id =" + new_id
                        )
                    } catch (e: Exception) {
                        AppUtils.logExceptionTagged("BDD", "erreur maj peripherique", e)
                    }
                }

                cursor.close()

                // Written synchronously with commit, and only when at least one device was
                // migrated.
                if (cpt > 0) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("demo", true).commit()
                }

                // Runs after the copy loop, so the old device rows are read first. All favorites
                // are deleted, so that table is empty after this migration.
                db.execSQL("DELETE FROM MesPeripheriques;")
                db.execSQL("DELETE FROM " + FavoriteTable.tableName + ";")

                AppUtils.logInfoTagged("BDD", "vidage des tables...")

                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", true).apply()
                AppUtils.logInfoTagged("BDD", "migration vers 4 terminé")
            }
        }
    }

    /**
     * Set by the open callback or by open2; null until one of them runs.
     */
    var database: SupportSQLiteDatabase? = null



    /**
     * Synchronized so the count check and the helper open happen as one step. Only the caller that
     * brings the count to 1 opens the writable database, and only if Room reports it closed. Every
     * caller gets the stored handle.
     */
    @Synchronized
    fun open2(): SupportSQLiteDatabase? {
        AppUtils.logInfoTagged("BDD", "open(),  isOpen? $isOpen")
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            if (!isOpen) {
                database = openHelper.writableDatabase
                AppUtils.logInfoTagged("BDD", "open(),  isOpen? $isOpen")
            }
        }

        return database
    }

    /**
     * Must be called once for each open2 call so the count can return to 0.
     */
    @Synchronized
    fun close2() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            try {
                AppUtils.logInfoTagged("BDD", "close()")
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }



}
