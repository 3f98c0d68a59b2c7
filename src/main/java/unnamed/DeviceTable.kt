/*
 * Holds the table name, the column names and the CREATE statement of the version-4 sites table.
 */
package unnamed

/**
 * The version-4 sites table that Device rows go into. Migration 4 to 5 copies it with SELECT * into
 * SiteDao's table, so its columns keep SiteDao's order, names and meaning.
 */
class DeviceTable : SqlScript() {

    companion object {

        const val tableName = "myvizeo_site"
        const val idColumn = "_id"
        const val portColumn = "serveur_id"
        const val groupIdColumn = "user_id"
        const val siteNameColumn = "nom_site"
        const val loginColumn = "ip_locale"
        const val addressColumn = "ip_distante"
        const val channelColumn = "port"
        const val identifierColumn = "identifiant_site"
        const val passwordColumn = "mdp_site"
        const val emailColumn = "num_serie"
        const val deviceTypeColumn = "fabricant"
        const val technologyColumn = "type"
        const val extraOneColumn = "url_1"
        const val extraTwoColumn = "url_2"
        const val extraThreeColumn = "params"
        const val creationDateColumn = "date_derniere_modif"
        const val slotColumn = "etat"

        /**
         * IF NOT EXISTS lets the script run on a database that already has the table. The id comes
         * from AUTOINCREMENT. Every column declared NOT NULL must be given on insert, including
         * the date and the two credential columns. The columns are listed in the order that a
         * SELECT * copy depends on.
         */
        const val createTableSql =
            "CREATE TABLE IF NOT EXISTS $tableName ( $idColumn INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, $portColumn int(11) NOT NULL, $groupIdColumn int(11) NULL, $siteNameColumn text NOT NULL, $loginColumn text NULL, $addressColumn text NULL, $channelColumn int(11) NOT NULL, $identifierColumn text NOT NULL, $passwordColumn text NOT NULL, $emailColumn text NULL, $deviceTypeColumn int(11) NOT NULL, $technologyColumn int(11) NOT NULL, $extraOneColumn text NULL, $extraTwoColumn text NULL, $extraThreeColumn text NULL, $creationDateColumn datetime NOT NULL, $slotColumn int(11) NOT NULL );"
    }
}
