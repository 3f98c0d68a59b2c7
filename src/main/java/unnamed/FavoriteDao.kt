/*
 * Reads and deletes favourite rows in the room_Favoris table, each row keyed by a group id and a
 * screen number, and turns cursor rows into ChannelGroup objects. Every query and delete method
 * brackets its statement with database.open2() and database.close2(). insert and update write
 * nothing here and instead delegate to database.peripheriqueDao. selectAll leaves out group 0, and
 * selectMaxGroupeId yields the next unused group number.
 */
package unnamed

import androidx.sqlite.db.SupportSQLiteQueryBuilder
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database

class FavoriteDao(private val database: Abstract_database) {

    companion object {
        val tableName = "room_Favoris"
        private val idColumn = "_id"
        private val groupeColumn = "id_groupe_favoris"
        private val peripheriqueColumn = "id_peripherique"
        private val ecranColumn = "num_ecran"
        private val canalColumn = "num_canal"
        private val fluxColumn = "flux"
        private val nomColumn = "nom_favoris"
        private val dispositionColumn = "disposition"
        /**
         * Order matters. selectMaxGroupeId reads column 1 of this projection, which is the group.
         */
        val columns = arrayOf(idColumn, groupeColumn, peripheriqueColumn, ecranColumn, canalColumn, fluxColumn, nomColumn, dispositionColumn)
        /**
         * Declares the columns in the same order as columns, so the SELECT * queries return them
         * at the same positions as the projected queries.
         */
        val createTableSql =
                "CREATE TABLE IF NOT EXISTS room_Favoris (" +
                        " ${idColumn} INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " $groupeColumn INTEGER NOT NULL," +
                        " $peripheriqueColumn INTEGER NOT NULL," +
                        " $ecranColumn INTEGER NOT NULL," +
                        " $canalColumn INTEGER NOT NULL," +
                        " $fluxColumn INTEGER NOT NULL ," +
                        " $nomColumn TEXT NOT NULL, " +
                        " $dispositionColumn INTEGER NULL " +
                        " ) ;"

        private val alterAddNomSql = "ALTER TABLE Favoris ADD COLUMN $nomColumn text NOT NULL DEFAULT '';"
        private val alterAddDispositionSql = "ALTER TABLE Favoris ADD COLUMN $dispositionColumn int(11) NULL ;"

    }

    /**
     * Returns whatever peripheriqueDao.rowId gives for the group, unchanged.
     */
    fun insert(m: ChannelGroup): Long = database.peripheriqueDao.rowId(m)

    /**
     * Returns how many rows were deleted for that screen of that group, or 0 when none matched.
     */
    fun deleteByGroupAndScreen(groupId: Int, screenId: Int): Int {
        database.open2()
        val supportSQLiteDatabase = database.database!!
        val c = supportSQLiteDatabase.delete(tableName,
                "$groupeColumn = ? AND $ecranColumn = ? "
                , arrayOf("" + groupId, "" + screenId))
        database.close2()
        return c
    }

    /**
     * Removes every screen of the group and returns the deleted-row count.
     */
    fun deleteByGroup(groupId: Int): Int {
        database.open2()
        val supportSQLiteDatabase = database.database!!
        val c = supportSQLiteDatabase.delete(tableName,
                "$groupeColumn = ? "
                , arrayOf("" + groupId))
        database.close2()
        return c
    }




    /**
     * Returns whatever peripheriqueDao.groupId gives for the group, unchanged.
     */
    fun update(m: ChannelGroup): Int = database.peripheriqueDao.groupId(m)

    /**
     * Counts by fetching the matching rows and reading the cursor size rather than using COUNT(*);
     * an unknown group yields 0.
     */
    fun countByGroupId(groupId: Int): Int {
        database.open2()
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName).columns(columns).selection("$groupeColumn = ?", arrayOf(groupId.toString())).create()
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(queryBuilder)


        val countResultSet = cursor.count
        cursor.close()
        database.close2()
        return countResultSet
    }

    /**
     * Returns the rows sorted by screen number, so rows for screens 3, 1 and 2 of group 4 come
     * back as 1, 2, 3. An unknown group gives an empty list.
     */
    fun selectByGroup(groupId: Int): List<ChannelGroup> {
        database.open2()

        // tri par numéro d'écran
        val query = "SELECT * FROM $tableName" +
                " WHERE $groupeColumn = ?" +
                " ORDER BY $ecranColumn ASC"
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(query, arrayOf("" + groupId))
        val list = ArrayList<ChannelGroup>(cursor.count)

        while (cursor.moveToNext()) {
            val favorite = ChannelGroup(cursor)
            list += favorite
            AppUtils.logInfoTagged("SQL", "fav  $favorite")

        }
        cursor.close()
        database.close2()
        return list
    }

    fun selectAll(): List<ChannelGroup> {
        database.open2()
        // Using GROUP BY with SELECT * makes SQLite return one row per group, with the other
        // columns taken from one of that group's rows. For example, rows in groups 0, 2, 2 and 5
        // produce two ChannelGroups, for groups 2 and 5.
        val query = "SELECT * FROM $tableName" +
                " WHERE $groupeColumn != ? GROUP BY  $groupeColumn ORDER BY $groupeColumn ASC"
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(query, arrayOf("0"))


        val list = ArrayList<ChannelGroup>(cursor.count)

        while (cursor.moveToNext()) {
            val favorite = ChannelGroup(cursor)
            list += favorite
            AppUtils.logInfoTagged("SQL", "fav  $favorite")

        }
        cursor.close()
        database.close2()
        return list
    }




    /**
     * Returns the first matching row, or null when none exists; any further matches are ignored.
     */
    fun findByGroupAndScreen(groupId: Int, screenId: Int): ChannelGroup? {
        database.open2()
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName).columns(columns).selection(
                "$groupeColumn = ? AND $ecranColumn = ? ",
                arrayOf(groupId.toString(), screenId.toString())).create()
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(queryBuilder)

        var favorite: ChannelGroup? = null

        if (cursor.moveToNext()) {
            favorite = ChannelGroup(cursor)
        }
        cursor.close()
        database.close2()
        return favorite
    }


    /**
     * Returns one more than the highest stored group, or 1 for an empty table. With groups 2 and 4
     * stored, the result is 5.
     */
    fun selectMaxGroupeId(): Int {
        database.open2()
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName).columns(columns).orderBy("$groupeColumn DESC").limit("1").create()
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(queryBuilder)
        var id = 1
        if (cursor.moveToFirst()) {
            // deuxième colonne de la ligne du plus grand groupe (id_groupe_favoris)
            id = 1 + cursor.getInt(1)
        }
        cursor.close()
        database.close2()
        AppUtils.logInfo("selectionnerMaxIdGroupe  id=$id")
        return id
    }

    /**
     * Empties the whole table, including group 0 rows.
     */
    fun deleteAll() {
        database.open2()
        val supportSQLiteDatabase = database.database!!
        supportSQLiteDatabase.execSQL("DELETE FROM $tableName;")
        database.close2()
    }
}
