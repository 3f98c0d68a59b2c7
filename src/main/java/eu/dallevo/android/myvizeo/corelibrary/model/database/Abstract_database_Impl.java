/*
 * Opens and checks the SQLite file behind the abstract database. It creates three entity tables
 * and a master table that stores an identity hash. After a migration it compares each table's
 * columns with the expected schema. The onOpen callback stores the opened database and starts
 * change tracking for the tables that createInvalidationTracker lists. The favourites DAO is built
 * lazily once per database instance and shared by every caller.
 */
package eu.dallevo.android.myvizeo.corelibrary.model.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import unnamed.FavoriteKey;
import unnamed.FavorisDaoImpl;

public final class Abstract_database_Impl extends Abstract_database {
  /**
   * Cached DAO; volatile so the unlocked first check in getPeripheriqueDao sees an instance fully
   * published by the thread that assigned it inside the synchronized block.
   */
  private volatile FavoriteKey _favorisDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(5) declares schema version 5, and RoomOpenHelper compares it with the stored
    // version to decide whether to create, migrate or just open. The two hash strings passed at
    // the end are checked against the row in room_master_table on open.
    final RoomOpenHelper _openHelperFactory = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except _id is NOT NULL; this statement must stay identical in names, types
        // and nullability to the map in validateMigration, or a migrated file fails validation
        // while a fresh one works.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_myvizeo_user` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `nom` TEXT NOT NULL, `prenom` TEXT NOT NULL, `identifiant` TEXT NOT NULL, `mdp` TEXT NOT NULL, `email` TEXT NOT NULL, `date_creation` INTEGER NOT NULL)");
        // user_id, ip_locale, ip_distante, num_serie, url_1, url_2 and params are nullable here,
        // matching the false notNull flags given for them in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_myvizeo_site` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serveur_id` INTEGER NOT NULL, `user_id` INTEGER, `nom_site` TEXT NOT NULL, `ip_locale` TEXT, `ip_distante` TEXT, `port` INTEGER NOT NULL, `identifiant_site` TEXT NOT NULL, `mdp_site` TEXT NOT NULL, `num_serie` TEXT, `fabricant` INTEGER NOT NULL, `type` INTEGER NOT NULL, `url_1` TEXT, `url_2` TEXT, `params` TEXT, `date_derniere_modif` INTEGER NOT NULL, `etat` INTEGER NOT NULL)");
        // Only disposition is nullable in this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_Favoris` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_groupe_favoris` INTEGER NOT NULL, `id_peripherique` INTEGER NOT NULL, `num_ecran` INTEGER NOT NULL, `num_canal` INTEGER NOT NULL, `flux` INTEGER NOT NULL, `nom_favoris` TEXT NOT NULL, `disposition` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 with INSERT OR REPLACE keeps exactly one hash row; this hash must equal
        // the one passed to RoomOpenHelper, or opening the file fails the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ef7daaaf32b85480fb410ea9676e71db')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; the master row is overwritten by the INSERT OR
        // REPLACE when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `room_myvizeo_user`");
        _db.execSQL("DROP TABLE IF EXISTS `room_myvizeo_site`");
        _db.execSQL("DROP TABLE IF EXISTS `room_Favoris`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // The null check covers the case where no callback list is set; callbacks run in list
        // order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so that invalidation tracking and every onOpen callback see the opened
        // database through this instance.
        Abstract_database_Impl.this.mDatabase = _db;
        // Attaches change tracking for the tables named in createInvalidationTracker to this
        // connection.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before any migration step runs, so migrations can
        // alter tables freely.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // Each table is checked in turn. The expected columns carry name, affinity, not-null flag
        // and primary-key position (1 for _id, 0 otherwise), and are compared with what
        // TableInfo.read finds in the file. The first mismatch throws, so later tables are not
        // checked.
        final HashMap<String, TableInfo.Column> _columnsRoomMyvizeoUser = new HashMap<String, TableInfo.Column>(8);
        _columnsRoomMyvizeoUser.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsRoomMyvizeoUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsRoomMyvizeoUser.put("nom", new TableInfo.Column("nom", "TEXT", true, 0));
        _columnsRoomMyvizeoUser.put("prenom", new TableInfo.Column("prenom", "TEXT", true, 0));
        _columnsRoomMyvizeoUser.put("identifiant", new TableInfo.Column("identifiant", "TEXT", true, 0));
        _columnsRoomMyvizeoUser.put("mdp", new TableInfo.Column("mdp", "TEXT", true, 0));
        _columnsRoomMyvizeoUser.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsRoomMyvizeoUser.put("date_creation", new TableInfo.Column("date_creation", "INTEGER", true, 0));
        // Empty foreign-key and index sets require the table to have none; an index added by a
        // migration would make equals fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomMyvizeoUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomMyvizeoUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomMyvizeoUser = new TableInfo("room_myvizeo_user", _columnsRoomMyvizeoUser, _foreignKeysRoomMyvizeoUser, _indicesRoomMyvizeoUser);
        final TableInfo _existingRoomMyvizeoUser = TableInfo.read(_db, "room_myvizeo_user");
        // Example: if a migration creates room_myvizeo_user with mdp nullable, the column read
        // back has notNull false, equality fails, and the message prints both the expected and the
        // found schema.
        if (!_infoRoomMyvizeoUser.equals(_existingRoomMyvizeoUser)) {
          throw new IllegalStateException("Migration didn't properly handle room_myvizeo_user(eu.dallevo.android.myvizeo.corelibrary.model.Model_Utilisateur).\n"
                  + " Expected:\n" + _infoRoomMyvizeoUser + "\n"
                  + " Found:\n" + _existingRoomMyvizeoUser);
        }
        // Capacity 17 matches the seventeen columns put below.
        final HashMap<String, TableInfo.Column> _columnsRoomMyvizeoSite = new HashMap<String, TableInfo.Column>(17);
        _columnsRoomMyvizeoSite.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsRoomMyvizeoSite.put("serveur_id", new TableInfo.Column("serveur_id", "INTEGER", true, 0));
        // notNull false, unlike user_id in room_myvizeo_user, so NULL values pass validation here.
        _columnsRoomMyvizeoSite.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0));
        _columnsRoomMyvizeoSite.put("nom_site", new TableInfo.Column("nom_site", "TEXT", true, 0));
        _columnsRoomMyvizeoSite.put("ip_locale", new TableInfo.Column("ip_locale", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("ip_distante", new TableInfo.Column("ip_distante", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("port", new TableInfo.Column("port", "INTEGER", true, 0));
        _columnsRoomMyvizeoSite.put("identifiant_site", new TableInfo.Column("identifiant_site", "TEXT", true, 0));
        _columnsRoomMyvizeoSite.put("mdp_site", new TableInfo.Column("mdp_site", "TEXT", true, 0));
        _columnsRoomMyvizeoSite.put("num_serie", new TableInfo.Column("num_serie", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("fabricant", new TableInfo.Column("fabricant", "INTEGER", true, 0));
        _columnsRoomMyvizeoSite.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsRoomMyvizeoSite.put("url_1", new TableInfo.Column("url_1", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("url_2", new TableInfo.Column("url_2", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("params", new TableInfo.Column("params", "TEXT", false, 0));
        _columnsRoomMyvizeoSite.put("date_derniere_modif", new TableInfo.Column("date_derniere_modif", "INTEGER", true, 0));
        _columnsRoomMyvizeoSite.put("etat", new TableInfo.Column("etat", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomMyvizeoSite = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomMyvizeoSite = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomMyvizeoSite = new TableInfo("room_myvizeo_site", _columnsRoomMyvizeoSite, _foreignKeysRoomMyvizeoSite, _indicesRoomMyvizeoSite);
        final TableInfo _existingRoomMyvizeoSite = TableInfo.read(_db, "room_myvizeo_site");
        if (!_infoRoomMyvizeoSite.equals(_existingRoomMyvizeoSite)) {
          throw new IllegalStateException("Migration didn't properly handle room_myvizeo_site(eu.dallevo.android.myvizeo.corelibrary.model.Model_Sites).\n"
                  + " Expected:\n" + _infoRoomMyvizeoSite + "\n"
                  + " Found:\n" + _existingRoomMyvizeoSite);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomFavoris = new HashMap<String, TableInfo.Column>(8);
        _columnsRoomFavoris.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsRoomFavoris.put("id_groupe_favoris", new TableInfo.Column("id_groupe_favoris", "INTEGER", true, 0));
        _columnsRoomFavoris.put("id_peripherique", new TableInfo.Column("id_peripherique", "INTEGER", true, 0));
        _columnsRoomFavoris.put("num_ecran", new TableInfo.Column("num_ecran", "INTEGER", true, 0));
        _columnsRoomFavoris.put("num_canal", new TableInfo.Column("num_canal", "INTEGER", true, 0));
        _columnsRoomFavoris.put("flux", new TableInfo.Column("flux", "INTEGER", true, 0));
        _columnsRoomFavoris.put("nom_favoris", new TableInfo.Column("nom_favoris", "TEXT", true, 0));
        // The only column of room_Favoris declared without NOT NULL.
        _columnsRoomFavoris.put("disposition", new TableInfo.Column("disposition", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomFavoris = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomFavoris = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomFavoris = new TableInfo("room_Favoris", _columnsRoomFavoris, _foreignKeysRoomFavoris, _indicesRoomFavoris);
        final TableInfo _existingRoomFavoris = TableInfo.read(_db, "room_Favoris");
        if (!_infoRoomFavoris.equals(_existingRoomFavoris)) {
          throw new IllegalStateException("Migration didn't properly handle room_Favoris(eu.dallevo.android.myvizeo.corelibrary.model.Model_Favoris).\n"
                  + " Expected:\n" + _infoRoomFavoris + "\n"
                  + " Found:\n" + _existingRoomFavoris);
        }
      }

      // Left empty: no post-migration step runs and no triggers are recreated.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "ef7daaaf32b85480fb410ea9676e71db", "05c2a45d41bd14879039c7af85f40877");
    // The helper takes the configured database name and hands create, upgrade and open events to
    // RoomOpenHelper, which dispatches them to the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelperFactory)
        .build();
    // The configured factory chooses the SQLite implementation; the file is opened on the first
    // getReadableDatabase or getWritableDatabase call, not here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // false means no foreign-key handling is needed while all rows are deleted from the three
    // tables.
    super.performClear(false, "room_myvizeo_user", "room_myvizeo_site", "room_Favoris");
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Empty maps mean no shadow tables and no views, so only the three named tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "room_myvizeo_user","room_myvizeo_site","room_Favoris");
  }

  @Override
  public FavoriteKey getPeripheriqueDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // synchronized re-check makes two threads that both passed the first check still create only
    // one FavorisDaoImpl.
    if (_favorisDao != null) {
      return _favorisDao;
    } else {
      synchronized(this) {
        if(_favorisDao == null) {
          _favorisDao = new FavorisDaoImpl(this);
        }
        return _favorisDao;
      }
    }
  }
}
