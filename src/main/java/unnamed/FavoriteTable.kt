/*
 * Holds the SQL text for the Favoris table: a CREATE statement that already includes the
 * nom_favoris and disposition columns, and two ALTER statements that add those columns to a table
 * lacking them.
 */
package unnamed

class FavoriteTable : SqlScript() {

    companion object {

        var tableName = "Favoris"
        private const val idColumn = "_id" // integer
        private const val groupIdColumn = "id_groupe_favoris" // integer
        private const val deviceIdColumn = "id_peripherique" // integer
        private const val screenNumColumn = "num_ecran" // integer
        private const val channelNumColumn = "num_canal" // integer
        private const val streamColumn = "flux" // integer
        private const val favNameColumn = "nom_favoris" // text
        private const val layoutColumn = "disposition" // integer


        /**
         * The table name is written literally here, while the ALTER strings interpolate tableName
         * once, when the companion is initialized.
         */
        private const val createTableSql =
            "CREATE TABLE IF NOT EXISTS Favoris ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id_groupe_favoris int(11) NOT NULL, id_peripherique int(11) NOT NULL, num_ecran int(11) NOT NULL, num_canal int(11) NOT NULL, flux int(11) NOT NULL , nom_favoris text NOT NULL,  disposition int(11) NULL  ) ;"

        /**
         * SQLite needs the DEFAULT to add a NOT NULL column, and existing rows get the empty
         * string.
         */
        var addNameColumnSql =
            "ALTER TABLE ${tableName} ADD COLUMN ${favNameColumn} text NOT NULL DEFAULT '';"

        var addLayoutColumnSql =
            "ALTER TABLE ${tableName} ADD COLUMN ${layoutColumn} int(11) NULL ;"
    }
}
