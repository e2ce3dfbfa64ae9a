package ch.talronor.tv.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.download.dao.ChannelDao;
import app.download.dao.ChannelDaoImpl;
import app.download.dao.ShowDownloadDao;
import app.download.dao.ShowDownloadDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import v0.c_2;
import v0.f_2;
import x0.g_2;
import x0.h_2;

/**
 * The schema has two tables, ChannelDb and ShowDownloadDb. The table names, the CREATE statements
 * in a, the column expectations in g and the identity hash must all change together.
 */
public final class Database_Impl extends Database {
  /**
   * This field is volatile so the double-checked lazy init in getChannelDao publishes a fully
   * constructed instance; at most one DAO is created per database object.
   */
  private volatile ChannelDao channelDao;

  private volatile ShowDownloadDao showDownloadDao;

  @Override
  public ChannelDao getChannelDao() {
    if (channelDao != null) {
      return channelDao;
    } else {
      // The second null check inside the lock stops two threads that both saw null from each
      // creating an instance.
      synchronized(this) {
        if(channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
        return channelDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern as getChannelDao.
   */
  @Override
  public ShowDownloadDao getShowDownloadDao() {
    if (showDownloadDao != null) {
      return showDownloadDao;
    } else {
      synchronized(this) {
        if(showDownloadDao == null) {
          showDownloadDao = new ShowDownloadDaoImpl(this);
        }
        return showDownloadDao;
      }
    }
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every entity table must be listed here, or writes to it would not be reported to observers.
    // No shadow tables or views are used.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChannelDb","ShowDownloadDb");
  }

  @Override
  protected h_2 h(DatabaseConfiguration config) {
    // 3 is the schema version compared with the version stored in the database file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void a(g_2 _db) {
        _db.s("CREATE TABLE IF NOT EXISTS `ChannelDb` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `epgId` TEXT NOT NULL, `imageURL` TEXT, `ottLiveUrl` TEXT, `ottReplayUrl` TEXT, `ottArchiveUrl` TEXT, `replayable` INTEGER NOT NULL, `replayableHours` INTEGER NOT NULL, `recordable` INTEGER NOT NULL, `mobilePlayable` INTEGER NOT NULL, `startoverable` INTEGER NOT NULL, `castable` INTEGER NOT NULL, `number` INTEGER NOT NULL, `language` TEXT, `encrypted` INTEGER NOT NULL, `padIn` INTEGER NOT NULL, `padOut` INTEGER NOT NULL, `transportTypes` TEXT, `multicastUrl` TEXT, `dvbFrequency` INTEGER, `dvbBandwidth` INTEGER, `dvbNetworkId` INTEGER, `dvbTransportId` INTEGER, `dvbServiceId` INTEGER, `dvbCQam` TEXT, `dvbCSymbolRate` INTEGER)");
        _db.s("CREATE TABLE IF NOT EXISTS `ShowDownloadDb` (`id` TEXT NOT NULL, `lastBookmark` INTEGER, `showImage` BLOB, `channelImage` BLOB, `channelEpg` TEXT, `showTitle` TEXT, `showDescription` TEXT, `showStartTime` INTEGER, `showEndTime` INTEGER, `showAge` INTEGER, `showCategoryId` INTEGER, `showMetacategory` TEXT, `showSerieId` TEXT, `showContentDuration` INTEGER, `showSubTitle` TEXT, `showShortDescription` TEXT, `showCountry` TEXT, `showYear` TEXT, `showSerieSeason` INTEGER, `showSerieEpNum` INTEGER, `showActors` TEXT, `showDirectors` TEXT, `showSubcategoryId` INTEGER, `showRatingNote` INTEGER, PRIMARY KEY(`id`))");
        _db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first hash string passed to RoomOpenHelper below.
        _db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4c4efbbbbc9e269f6ffe272dda266489')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops both tables created in a. Any table added there needs a matching drop here.
        _db.s("DROP TABLE IF EXISTS `ChannelDb`");
        _db.s("DROP TABLE IF EXISTS `ShowDownloadDb`");
        // h may be null, so each loop over it is guarded.
        if (Database_Impl.this.h != null) {
          final int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(g_2 _db) {
        if (Database_Impl.this.h != null) {
          final int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // a is assigned before w and the loop run, so both already see this connection stored.
        Database_Impl.this.a = _db;
        Database_Impl.this.w(_db);
        if (Database_Impl.this.h != null) {
          final int _size = Database_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        c_2.b(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult g(g_2 _db) {
        // The capacity of 27 matches the 27 columns of the ChannelDb CREATE statement. Each entry
        // mirrors one column: true exactly where it says NOT NULL, and 1 only for id, its PRIMARY
        // KEY.
        final HashMap<String, f_2.a_2> _columnsChannelDb = new HashMap<String, f_2.a_2>(27);
        _columnsChannelDb.put("id", new f_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsChannelDb.put("name", new f_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("epgId", new f_2.a_2("epgId", "TEXT", true, 0, null, 1));
        _columnsChannelDb.put("imageURL", new f_2.a_2("imageURL", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottLiveUrl", new f_2.a_2("ottLiveUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottReplayUrl", new f_2.a_2("ottReplayUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottArchiveUrl", new f_2.a_2("ottArchiveUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("replayable", new f_2.a_2("replayable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("replayableHours", new f_2.a_2("replayableHours", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("recordable", new f_2.a_2("recordable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("mobilePlayable", new f_2.a_2("mobilePlayable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("startoverable", new f_2.a_2("startoverable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("castable", new f_2.a_2("castable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("number", new f_2.a_2("number", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("language", new f_2.a_2("language", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("encrypted", new f_2.a_2("encrypted", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("padIn", new f_2.a_2("padIn", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("padOut", new f_2.a_2("padOut", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("transportTypes", new f_2.a_2("transportTypes", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("multicastUrl", new f_2.a_2("multicastUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("dvbFrequency", new f_2.a_2("dvbFrequency", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbBandwidth", new f_2.a_2("dvbBandwidth", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbNetworkId", new f_2.a_2("dvbNetworkId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbTransportId", new f_2.a_2("dvbTransportId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbServiceId", new f_2.a_2("dvbServiceId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbCQam", new f_2.a_2("dvbCQam", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("dvbCSymbolRate", new f_2.a_2("dvbCSymbolRate", "INTEGER", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysChannelDb = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesChannelDb = new HashSet<f_2.d_2>(0);
        final f_2 _infoChannelDb = new f_2("ChannelDb", _columnsChannelDb, _foreignKeysChannelDb, _indicesChannelDb);
        final f_2 _existingChannelDb = f_2.a(_db, "ChannelDb");
        // Validation stops at the first table that differs, so ShowDownloadDb is not checked when
        // ChannelDb fails. The message shows both the expected and the found layout.
        if (! _infoChannelDb.equals(_existingChannelDb)) {
          return new RoomOpenHelper.ValidationResult(false, "ChannelDb(ch.talronor.tv.entities.db.ChannelDb).\n"
                  + " Expected:\n" + _infoChannelDb + "\n"
                  + " Found:\n" + _existingChannelDb);
        }
        // There are 24 columns, matching the ShowDownloadDb CREATE statement. Here id is TEXT
        // rather than INTEGER, and it is the only NOT NULL column.
        final HashMap<String, f_2.a_2> _columnsShowDownloadDb = new HashMap<String, f_2.a_2>(24);
        _columnsShowDownloadDb.put("id", new f_2.a_2("id", "TEXT", true, 1, null, 1));
        _columnsShowDownloadDb.put("lastBookmark", new f_2.a_2("lastBookmark", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showImage", new f_2.a_2("showImage", "BLOB", false, 0, null, 1));
        _columnsShowDownloadDb.put("channelImage", new f_2.a_2("channelImage", "BLOB", false, 0, null, 1));
        _columnsShowDownloadDb.put("channelEpg", new f_2.a_2("channelEpg", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showTitle", new f_2.a_2("showTitle", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showDescription", new f_2.a_2("showDescription", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showStartTime", new f_2.a_2("showStartTime", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showEndTime", new f_2.a_2("showEndTime", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showAge", new f_2.a_2("showAge", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showCategoryId", new f_2.a_2("showCategoryId", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showMetacategory", new f_2.a_2("showMetacategory", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieId", new f_2.a_2("showSerieId", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showContentDuration", new f_2.a_2("showContentDuration", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSubTitle", new f_2.a_2("showSubTitle", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showShortDescription", new f_2.a_2("showShortDescription", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showCountry", new f_2.a_2("showCountry", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showYear", new f_2.a_2("showYear", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieSeason", new f_2.a_2("showSerieSeason", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieEpNum", new f_2.a_2("showSerieEpNum", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showActors", new f_2.a_2("showActors", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showDirectors", new f_2.a_2("showDirectors", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSubcategoryId", new f_2.a_2("showSubcategoryId", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showRatingNote", new f_2.a_2("showRatingNote", "INTEGER", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysShowDownloadDb = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesShowDownloadDb = new HashSet<f_2.d_2>(0);
        final f_2 _infoShowDownloadDb = new f_2("ShowDownloadDb", _columnsShowDownloadDb, _foreignKeysShowDownloadDb, _indicesShowDownloadDb);
        final f_2 _existingShowDownloadDb = f_2.a(_db, "ShowDownloadDb");
        if (! _infoShowDownloadDb.equals(_existingShowDownloadDb)) {
          return new RoomOpenHelper.ValidationResult(false, "ShowDownloadDb(ch.talronor.tv.entities.db.ShowDownloadDb).\n"
                  + " Expected:\n" + _infoShowDownloadDb + "\n"
                  + " Found:\n" + _existingShowDownloadDb);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4c4efbbbbc9e269f6ffe272dda266489", "385d4961f8210eed9dbd1c6e30e43384");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    // The map is keyed by DAO interface, and each list comes from the matching Impl class.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChannelDao.class, ChannelDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ShowDownloadDao.class, ShowDownloadDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends u0.a_2>> o() {
    // No auto-migration specs are declared, and j returns an empty list to match.
    final HashSet<Class<? extends u0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends u0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<u0.b_2> j(
      Map<Class<? extends u0.a_2>, u0.a_2> autoMigrationSpecsMap) {
    return Arrays.asList();
  }
}
