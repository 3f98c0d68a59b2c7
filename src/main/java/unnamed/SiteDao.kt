/*
 * Stores site configurations in room_myvizeo_site. On write, SiteConfig objects are turned into
 * ContentValues through SiteConfig.mapper; on read, SiteConfig objects are built from cursor rows.
 * Most methods open the database with open2(), run one statement and close it with close2().
 * selectAllCursor instead leaves both the cursor and the connection open for its caller. An etat
 * of 1 is what selectActive, selectAllCursor and deleteInactive key on. findSite and exists
 * compare values only after decryptFields(), so their matching runs in Kotlin over loaded rows
 * rather than in SQL.
 */
package unnamed

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class SiteDao(val database: Abstract_database) {

    companion object {
        val idColumn = "_id"
        val serveurIdColumn = "serveur_id"
        val userIdColumn = "user_id"
        val nomSiteColumn = "nom_site"
        val ipLocaleColumn = "ip_locale"
        val ipDistanteColumn = "ip_distante"
        val portColumn = "port"
        val identifiantSiteColumn = "identifiant_site"
        val mdpSiteColumn = "mdp_site"
        val numSerieColumn = "num_serie"
        val fabricantColumn = "fabricant"
        val typeColumn = "type"
        val url1Column = "url_1"
        val url2Column = "url_2"
        val paramsColumn = "params"
        val dateDerniereModifColumn = "date_derniere_modif"
        val etatColumn = "etat"
        /**
         * Lists the columns in the same order as createTableSql, so projected queries and SELECT *
         * queries return them at the same positions.
         */
        val columns = arrayOf(idColumn, serveurIdColumn, userIdColumn, nomSiteColumn,
                ipLocaleColumn, ipDistanteColumn, portColumn, identifiantSiteColumn,
                mdpSiteColumn, numSerieColumn, fabricantColumn, typeColumn, url1Column, url2Column, paramsColumn, dateDerniereModifColumn,
                etatColumn
        )
        val tableName = "room_myvizeo_site"
        val createTableSql =
                "CREATE TABLE IF NOT EXISTS room_myvizeo_site (" +
                        " $idColumn INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " $serveurIdColumn INTEGER NOT NULL ," +
                        " $userIdColumn INTEGER NULL ," +
                        " $nomSiteColumn TEXT NOT NULL," +
                        " $ipLocaleColumn TEXT NULL," +
                        "$ipDistanteColumn TEXT NULL," +
                        "$portColumn INTEGER NOT NULL," +
                        "  $identifiantSiteColumn TEXT NOT NULL," +
                        "  $mdpSiteColumn TEXT NOT NULL," +
                        "  $numSerieColumn TEXT NULL," +
                        "  $fabricantColumn INTEGER NOT NULL," +
                        "  $typeColumn INTEGER NOT NULL," +
                        "  $url1Column TEXT NULL," +
                        "  $url2Column TEXT NULL," +
                        "$paramsColumn TEXT NULL," +
                        "$dateDerniereModifColumn INTEGER NOT NULL," +
                        "$etatColumn INTEGER NOT NULL" +
                        ") ;"

    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Returns the row id that insert reports for the new row.
     */
    fun insert(m: SiteConfig): Long {
        database.open2()
        val supportSQLiteDatabase = database.database!!
        val id = supportSQLiteDatabase.insert(tableName, 5, SiteConfig.mapper.toContentValues(m))
        database.close2()
        return id
    }

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Finds the row by m.dbId and returns the number of rows changed, which is 0 when no row has
     * that id.
     */
    fun update(m: SiteConfig): Int {
        database.open2()
        val supportSQLiteDatabase = database.database!!
        val c = supportSQLiteDatabase.update(tableName, 5, SiteConfig.mapper.toContentValues(m), "$idColumn = ?", arrayOf(m.dbId.toString()))
        database.close2()
        return c
    }


    /**
     * Returns null when no row has the id; decryptFields is not called on the result.
     */
    fun selectById(id: Int): SiteConfig? {
        database.open2()
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName).columns(columns).selection("$idColumn = ?", arrayOf(id.toString())).create()
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(queryBuilder)
        var site: SiteConfig? = null
        if (cursor.moveToNext()) {
            site = SiteConfig(cursor)
        }
        cursor.close()
        database.close2()
        return site

    }


    /**
     * Returns only the first row matching both ids, or null when none does.
     */
    fun selectByServeurAndUser(
            serveurId: Int,
            userId: Int
    ): SiteConfig? {
        database.open2()
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName).columns(columns).selection("$serveurIdColumn = ? AND $userIdColumn = ?", arrayOf(serveurId.toString(),userId.toString())).create()
        val supportSQLiteDatabase = database.database!!
        val cursor = supportSQLiteDatabase.query(queryBuilder)
        var site: SiteConfig? = null
        if (cursor.moveToNext()) {
            site = SiteConfig(cursor);
        }
        cursor.close()
        database.close2();
        return site;
    }

    fun selectActive(): List<SiteConfig> {
        database.open2()

        val db = database.database!!;
        // Skips rows whose etat is 1; the returned sites are not decrypted.
        val cursor = db.query("SELECT * FROM $tableName WHERE $etatColumn != 1", arrayOf());

        val list = ArrayList<SiteConfig>(cursor.count);
        while (cursor.moveToNext()) {
            list += (SiteConfig(cursor));
        }
        cursor.close();
        database.close2();
        return list;
    }

    fun selectAll(): List<SiteConfig> {
        database.open2()
        val supportSQLiteDatabase: SupportSQLiteDatabase = database.database!!;
        // Includes rows of every etat, unlike selectActive.
        val cursor = supportSQLiteDatabase.query("SELECT * FROM $tableName", arrayOf());
        val list = ArrayList<SiteConfig>(cursor.count);
        while (cursor.moveToNext()) {
            list.add(SiteConfig(cursor));
        }
        cursor.close();
        database.close2();
        return list;
    }


    // le curseur est rendu ouvert : c'est à l'appelant de le fermer
    fun selectAllCursor(): Cursor {
        // No close2 follows, so the database stays open while the caller reads the cursor. Only
        // rows whose etat is not 1 are included.
        database.open2();
        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName)
                .columns(columns).selection("$etatColumn != ? ", arrayOf(1.toString())).create();
        val supportSQLiteDatabase: SupportSQLiteDatabase = database.database!!;
        val cursor = supportSQLiteDatabase.query(queryBuilder);
        return cursor
    }

    /**
     * Scans every active site in turn, decrypting each and comparing it field by field. Returns
     * the first full match, or null when none matches.
     */
    fun findSite(
            ip_distante: String,
            host: String?,
            modelCode: Int,
            login: String,
            mdp: String,
            extra1: String?,
            extra2: String?,
            extra3: String?
    ): SiteConfig? {

        // Turns nulls into empty strings on both sides, so a null host matches a stored empty host
        // and the reverse.
        val validhost = host ?: ""
        val validextra1 = extra1 ?: ""
        val validextra2 = extra2 ?: ""
        val validextra3 = extra3 ?: ""

        for (site in selectActive()) {
            // selectActive has already called close2, so this loop works only on objects held in
            // memory.
            site.decryptFields()

            val sitehost =  site.host ?: ""
            val siteextra1 = site.extra1 ?: ""
            val siteextra2 = site.extra2 ?: ""
            val siteextra3 = site.extra3 ?: ""

            // login, password and modelCode must match exactly, with no null-to-empty conversion.
            // For example, with ip_distante "x", host null and everything else equal, a site with
            // alias "x" and host "" matches.
            val b = ((site.alias ?: "") == ip_distante) &&
                    (sitehost == validhost) &&
                    (site.login == login) &&
                    (site.password == mdp) &&
                    site.modelCode == modelCode &&
                    (siteextra1 == validextra1) &&
                    (siteextra2 == validextra2) &&
                    (siteextra3 == validextra3);

            if (b) {
                return  site;
            }
        }
        return null;
    }


    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun exists(ip_distante: String, modelCode: Int): Boolean {
        database.open2();

        val queryBuilder = SupportSQLiteQueryBuilder.builder(tableName)
                .columns(columns)
                .selection("$portColumn = ? ", arrayOf(modelCode.toString())).create();

        val supportSQLiteDatabase: SupportSQLiteDatabase = database.database!!;

        val cursor = supportSQLiteDatabase.query(queryBuilder);

        // Each address is encrypted with its own random IV, so the rows of that port are compared
        // decrypted. True when at least one row matches; duplicates are not reported.
        var exists = false
        // The exists check comes first in the while condition, so rows after the first match are
        // neither read nor decrypted. With no candidate rows, the result stays false.
        while (!exists && cursor.moveToNext()) exists = SiteConfig(cursor).apply { decryptFields() }.alias == ip_distante

        cursor.close();
        database.close2();
        return exists;
    }

    /**
     * Removes exactly the rows that selectActive and selectAllCursor leave out.
     */
    fun deleteInactive() {
        database.open2()
        val supportSQLiteDatabase: SupportSQLiteDatabase = database.database!!;
        supportSQLiteDatabase.execSQL("DELETE FROM $tableName WHERE $etatColumn = 1;")
        database.close2()
    }

    /**
     * Removes every site, whatever its etat.
     */
    fun deleteAll() {
        database.open2()
        val supportSQLiteDatabase: SupportSQLiteDatabase = database.database!!;
        supportSQLiteDatabase.execSQL("DELETE FROM $tableName;")
        database.close2()
    }
}
