/*
 * Writes ChannelGroup rows into room_Favoris through Room adapters bound to the given database.
 * rowId inserts or replaces a row and returns its row id. groupId updates the row that matches the
 * group's channel id and returns how many rows changed. Each runs in its own transaction, marked
 * successful only after the write, so a thrown error rolls it back.
 */
package unnamed;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class FavorisDaoImpl implements FavoriteKey {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChannelGroup> __insertAdapterOfChannelGroup;

  private final EntityDeletionOrUpdateAdapter<ChannelGroup> __deleteAdapterOfChannelGroup;

  private final EntityDeletionOrUpdateAdapter<ChannelGroup> __updateAdapterOfChannelGroup_1;

  public FavorisDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChannelGroup = new EntityInsertionAdapter<ChannelGroup>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a channel id of 0 into NULL so SQLite assigns a new _id; a nonzero id that
        // already exists replaces that row.
        return "INSERT OR REPLACE INTO `room_Favoris`(`_id`,`id_groupe_favoris`,`id_peripherique`,`num_ecran`,`num_canal`,`flux`,`nom_favoris`,`disposition`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChannelGroup value) {
        statement.bindLong(1, value.getChannelId());
        statement.bindLong(2, value.getGroupId());
        statement.bindLong(3, value.getPeripheralId());
        statement.bindLong(4, value.getScreenId());
        statement.bindLong(5, value.getChannelNumber());
        final Integer _tmp;
        // The stream tier is stored as its level, and a missing tier as NULL.
        _tmp = StreamTierConverter.toInteger(value.getFlux());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp.intValue());
        }
        if (value.getName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getName());
        }
        if (value.getOptionalId() == null) {
          statement.bindNull(8);
        } else {
          // The optional id goes into the disposition column, or NULL when absent.
          statement.bindLong(8, value.getOptionalId().intValue());
        }
      }
    };
    this.__deleteAdapterOfChannelGroup = new EntityDeletionOrUpdateAdapter<ChannelGroup>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `room_Favoris` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChannelGroup value) {
        statement.bindLong(1, value.getChannelId());
      }
    };
    this.__updateAdapterOfChannelGroup_1 = new EntityDeletionOrUpdateAdapter<ChannelGroup>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict abort the statement instead of replacing rows.
        return "UPDATE OR ABORT `room_Favoris` SET `_id` = ?,`id_groupe_favoris` = ?,`id_peripherique` = ?,`num_ecran` = ?,`num_canal` = ?,`flux` = ?,`nom_favoris` = ?,`disposition` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChannelGroup value) {
        statement.bindLong(1, value.getChannelId());
        statement.bindLong(2, value.getGroupId());
        statement.bindLong(3, value.getPeripheralId());
        statement.bindLong(4, value.getScreenId());
        statement.bindLong(5, value.getChannelNumber());
        final Integer _tmp;
        _tmp = StreamTierConverter.toInteger(value.getFlux());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp.intValue());
        }
        if (value.getName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getName());
        }
        if (value.getOptionalId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, value.getOptionalId().intValue());
        }
        // The WHERE key uses the same channel id, so the row keeps its _id and only the other
        // columns change.
        statement.bindLong(9, value.getChannelId());
      }
    };
  }

  @Override
  public long rowId(final ChannelGroup channelGroup) {
    // Room throws here if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or the given _id when an existing row was replaced.
      long _result = __insertAdapterOfChannelGroup.insertAndReturnId(channelGroup);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int groupId(final ChannelGroup channelGroup) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows updated, 0 when no row has this _id.
      _total += __updateAdapterOfChannelGroup_1.handle(channelGroup);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}
