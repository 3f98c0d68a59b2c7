/*
 * Exposes only createTableSql for the myvizeo_user table, whose columns match those of UserTable's
 * table but with lowercase text types and date_creation declared as datetime.
 */
package unnamed

class UserTableV2 : SqlScript() {

    companion object {

        private const val idColumn = "_id"
        private const val userIdColumn = "user_id"
        private const val nomColumn = "nom"
        private const val prenomColumn = "prenom"
        private const val identifiantColumn = "identifiant"
        private const val mdpColumn = "mdp"
        private const val emailColumn = "email"
        private const val dateCreationColumn = "date_creation"


        private const val tableName = "myvizeo_user"
        var createTableSql =
            "CREATE TABLE IF NOT EXISTS $tableName ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL , nom text NOT NULL, prenom text NOT NULL, identifiant text NOT NULL, mdp text NOT NULL, email text NOT NULL, date_creation datetime NOT NULL );"
    }
}
