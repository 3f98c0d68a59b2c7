package unnamed;

@SuppressWarnings("unchecked")
public final class FavorisDaoImpl implements FavoriteKey {
  private final oa __db;

  private final nt<ChannelGroup> __insertAdapterOfChannelGroup;

  private final ns<ChannelGroup> __deleteAdapterOfChannelGroup;

  private final ns<ChannelGroup> __updateAdapterOfChannelGroup_1;

  /**
   * Binding positions below are 1-based and must follow the column order in each SQL string.
   */
  public FavorisDaoImpl(oa __db) {
    this.__db = __db;
    this.__insertAdapterOfChannelGroup = new nt<ChannelGroup>(__db) {
      @Override
      public String a() {
        // nullif(?, 0) turns a channel id of 0 into NULL. INSERT OR REPLACE overwrites a row that
        // has the same key.
        return "INSERT OR REPLACE INTO `room_Favoris`(`_id`,`id_groupe_favoris`,`id_peripherique`,`num_ecran`,`num_canal`,`flux`,`nom_favoris`,`disposition`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void a(oo statement, ChannelGroup value) {
        statement.a(1, value.getChannelId());
        statement.a(2, value.getGroupId());
        statement.a(3, value.getPeripheralId());
        statement.a(4, value.getScreenId());
        statement.a(5, value.getChannelNumber());
        final Integer _tmp;
        // Flux, name and optional id may be null, so each is bound through its own branch.
        _tmp = StreamTierConverter.toInteger(value.getFlux());
        if (_tmp == null) {
          statement.a(6);
        } else {
          statement.a(6, _tmp.intValue());
        }
        if (value.getName() == null) {
          statement.a(7);
        } else {
          statement.a(7, value.getName());
        }
        if (value.getOptionalId() == null) {
          statement.a(8);
        } else {
          statement.a(8, value.getOptionalId().intValue());
        }
      }
    };
    this.__deleteAdapterOfChannelGroup = new ns<ChannelGroup>(__db) {
      @Override
      public String a() {
        return "DELETE FROM `room_Favoris` WHERE `_id` = ?";
      }

      @Override
      public void a(oo statement, ChannelGroup value) {
        statement.a(1, value.getChannelId());
      }
    };
    this.__updateAdapterOfChannelGroup_1 = new ns<ChannelGroup>(__db) {
      @Override
      public String a() {
        // Index 1 and the WHERE index 9 both receive the channel id, so this update never changes
        // a row's key. OR ABORT cancels the statement on a constraint conflict.
        return "UPDATE OR ABORT `room_Favoris` SET `_id` = ?,`id_groupe_favoris` = ?,`id_peripherique` = ?,`num_ecran` = ?,`num_canal` = ?,`flux` = ?,`nom_favoris` = ?,`disposition` = ? WHERE `_id` = ?";
      }

      @Override
      public void a(oo statement, ChannelGroup value) {
        statement.a(1, value.getChannelId());
        statement.a(2, value.getGroupId());
        statement.a(3, value.getPeripheralId());
        statement.a(4, value.getScreenId());
        statement.a(5, value.getChannelNumber());
        final Integer _tmp;
        _tmp = StreamTierConverter.toInteger(value.getFlux());
        if (_tmp == null) {
          statement.a(6);
        } else {
          statement.a(6, _tmp.intValue());
        }
        if (value.getName() == null) {
          statement.a(7);
        } else {
          statement.a(7, value.getName());
        }
        if (value.getOptionalId() == null) {
          statement.a(8);
        } else {
          statement.a(8, value.getOptionalId().intValue());
        }
        statement.a(9, value.getChannelId());
      }
    };
  }

  /**
   * Inserts or replaces the entry and returns the insert adapter's result. i() in finally runs on
   * every path, while k() is reached only when the insert returns.
   */
  @Override
  public long rowId(final ChannelGroup channelGroup) {
    __db.g();
    __db.h();
    try {
      long _result = __insertAdapterOfChannelGroup.a(channelGroup);
      __db.k();
      return _result;
    } finally {
      __db.i();
    }
  }

  /**
   * Runs the update, not a lookup, and returns what the update adapter reports. The call order
   * matches the method above.
   */
  @Override
  public int groupId(final ChannelGroup channelGroup) {
    __db.g();
    __db.h();
    try {
      int _total = 0;
      _total += __updateAdapterOfChannelGroup_1.a(channelGroup);
      __db.k();
      return _total;
    } finally {
      __db.i();
    }
  }
}
