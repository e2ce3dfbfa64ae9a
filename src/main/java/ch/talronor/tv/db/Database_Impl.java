/*
 * Implements the Room database for two tables. It hands out one lazily created DAO of each kind
 * and wipes both tables on request. It also builds the SQLite open helper, whose delegate creates,
 * drops and validates the schema. Room's open helper calls that delegate: createAllTables and
 * onCreate for a new file, onPreMigrate and then onValidateSchema around migrations, and onOpen on
 * every open. onOpen stores the connection and starts invalidation tracking. Both DAOs receive
 * this instance and reach the database through it.
 */
package ch.talronor.tv.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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

/**
 * The schema has two tables, ChannelDb and ShowDownloadDb. The table names, the CREATE statements
 * in createAllTables, the column expectations in onValidateSchema and the identity hash must all
 * change together.
 */
public final class Database_Impl extends Database {
  /**
   * volatile so the unlocked first read in getChannelDao sees a fully built DAO when another
   * thread created it.
   */
  private volatile ChannelDao channelDao;

  private volatile ShowDownloadDao showDownloadDao;

  /**
   * Double-checked locking. Once the DAO is set, the fast path skips the lock. The second null
   * check inside the lock stops two threads that both saw null from building two DAOs.
   */
  @Override
  public ChannelDao getChannelDao() {
    if (channelDao != null) {
      return channelDao;
    } else {
      synchronized(this) {
        if(channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
        return channelDao;
      }
    }
  }

  /**
   * Same pattern as getChannelDao and the same lock on this, so creating either DAO blocks
   * creating the other.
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

  /**
   * Both maps are empty because the schema has no shadow tables or views. Only the two table names
   * given here are tracked for change notifications, so a new table must be added to this list as
   * well.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChannelDb","ShowDownloadDb");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 3 is passed to the delegate. The two strings after it are the identity hash
    // and the legacy hash. The identity hash must equal the value that createAllTables writes into
    // room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Must mirror the ChannelDb columns in onValidateSchema. id is the AUTOINCREMENT key, and
        // epgId plus the INTEGER columns from replayable to padOut are NOT NULL. language and
        // every later column are nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelDb` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `epgId` TEXT NOT NULL, `imageURL` TEXT, `ottLiveUrl` TEXT, `ottReplayUrl` TEXT, `ottArchiveUrl` TEXT, `replayable` INTEGER NOT NULL, `replayableHours` INTEGER NOT NULL, `recordable` INTEGER NOT NULL, `mobilePlayable` INTEGER NOT NULL, `startoverable` INTEGER NOT NULL, `castable` INTEGER NOT NULL, `number` INTEGER NOT NULL, `language` TEXT, `encrypted` INTEGER NOT NULL, `padIn` INTEGER NOT NULL, `padOut` INTEGER NOT NULL, `transportTypes` TEXT, `multicastUrl` TEXT, `dvbFrequency` INTEGER, `dvbBandwidth` INTEGER, `dvbNetworkId` INTEGER, `dvbTransportId` INTEGER, `dvbServiceId` INTEGER, `dvbCQam` TEXT, `dvbCSymbolRate` INTEGER)");
        // Keyed by a TEXT id through a table-level PRIMARY KEY. Every other column is nullable,
        // and both images are stored as BLOBs in the row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ShowDownloadDb` (`id` TEXT NOT NULL, `lastBookmark` INTEGER, `showImage` BLOB, `channelImage` BLOB, `channelEpg` TEXT, `showTitle` TEXT, `showDescription` TEXT, `showStartTime` INTEGER, `showEndTime` INTEGER, `showAge` INTEGER, `showCategoryId` INTEGER, `showMetacategory` TEXT, `showSerieId` TEXT, `showContentDuration` INTEGER, `showSubTitle` TEXT, `showShortDescription` TEXT, `showCountry` TEXT, `showYear` TEXT, `showSerieSeason` INTEGER, `showSerieEpNum` INTEGER, `showActors` TEXT, `showDirectors` TEXT, `showSubcategoryId` INTEGER, `showRatingNote` INTEGER, PRIMARY KEY(`id`))");
        // room_master_table keeps one row, id 42, holding the identity hash. INSERT OR REPLACE
        // overwrites that row rather than adding a second one when the table already exists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4c4efbbbbc9e269f6ffe272dda266489')");
      }

      // Used when Room discards data instead of migrating. After both tables are dropped, each
      // registered callback is told through onDestructiveMigration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both tables created in createAllTables. Any table added there needs a matching drop here.
        _db.execSQL("DROP TABLE IF EXISTS `ChannelDb`");
        _db.execSQL("DROP TABLE IF EXISTS `ShowDownloadDb`");
        // mCallbacks may be null, so each loop over it is guarded.
        if (Database_Impl.this.mCallbacks != null) {
          final int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables are first created and only forwards the event to each registered
      // callback.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (Database_Impl.this.mCallbacks != null) {
          final int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker and the loop run, so both
        // already see this connection stored.
        Database_Impl.this.mDatabase = _db;
        // Tracking is set up again on every open, before any registered callback's onOpen runs.
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          final int _size = Database_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            Database_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing to restore. onPreMigrate only drops FTS sync triggers, and the schema has no FTS
      // table.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops any Room FTS sync triggers before migrations run, even though this schema defines
        // no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. ChannelDb is checked first. The first mismatch returns a failed result
      // whose message lists the expected and found definitions.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 27 equals the number of ChannelDb columns.
        final HashMap<String, TableInfo.Column> _columnsChannelDb = new HashMap<String, TableInfo.Column>(27);
        // The Column arguments are name, type affinity, not-null flag, primary-key position (1 for
        // the key, 0 otherwise), default value and created-from marker. They must match the CREATE
        // statement: epgId passes true because it is NOT NULL there.
        _columnsChannelDb.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsChannelDb.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("epgId", new TableInfo.Column("epgId", "TEXT", true, 0, null, 1));
        _columnsChannelDb.put("imageURL", new TableInfo.Column("imageURL", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottLiveUrl", new TableInfo.Column("ottLiveUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottReplayUrl", new TableInfo.Column("ottReplayUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("ottArchiveUrl", new TableInfo.Column("ottArchiveUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("replayable", new TableInfo.Column("replayable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("replayableHours", new TableInfo.Column("replayableHours", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("recordable", new TableInfo.Column("recordable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("mobilePlayable", new TableInfo.Column("mobilePlayable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("startoverable", new TableInfo.Column("startoverable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("castable", new TableInfo.Column("castable", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("padIn", new TableInfo.Column("padIn", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("padOut", new TableInfo.Column("padOut", "INTEGER", true, 0, null, 1));
        _columnsChannelDb.put("transportTypes", new TableInfo.Column("transportTypes", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("multicastUrl", new TableInfo.Column("multicastUrl", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("dvbFrequency", new TableInfo.Column("dvbFrequency", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbBandwidth", new TableInfo.Column("dvbBandwidth", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbNetworkId", new TableInfo.Column("dvbNetworkId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbTransportId", new TableInfo.Column("dvbTransportId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbServiceId", new TableInfo.Column("dvbServiceId", "INTEGER", false, 0, null, 1));
        _columnsChannelDb.put("dvbCQam", new TableInfo.Column("dvbCQam", "TEXT", false, 0, null, 1));
        _columnsChannelDb.put("dvbCSymbolRate", new TableInfo.Column("dvbCSymbolRate", "INTEGER", false, 0, null, 1));
        // Both sets are empty, so the expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChannelDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChannelDb = new TableInfo("ChannelDb", _columnsChannelDb, _foreignKeysChannelDb, _indicesChannelDb);
        final TableInfo _existingChannelDb = TableInfo.read(_db, "ChannelDb");
        // On failure this returns before ShowDownloadDb is read, so only the first mismatching
        // table is reported.
        if (! _infoChannelDb.equals(_existingChannelDb)) {
          return new RoomOpenHelper.ValidationResult(false, "ChannelDb(ch.talronor.tv.entities.db.ChannelDb).\n"
                  + " Expected:\n" + _infoChannelDb + "\n"
                  + " Found:\n" + _existingChannelDb);
        }
        // Capacity 24 equals the number of ShowDownloadDb columns.
        final HashMap<String, TableInfo.Column> _columnsShowDownloadDb = new HashMap<String, TableInfo.Column>(24);
        // id is TEXT and sits at primary-key position 1, matching PRIMARY KEY(`id`); the other
        // columns pass false for not-null.
        _columnsShowDownloadDb.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsShowDownloadDb.put("lastBookmark", new TableInfo.Column("lastBookmark", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showImage", new TableInfo.Column("showImage", "BLOB", false, 0, null, 1));
        _columnsShowDownloadDb.put("channelImage", new TableInfo.Column("channelImage", "BLOB", false, 0, null, 1));
        _columnsShowDownloadDb.put("channelEpg", new TableInfo.Column("channelEpg", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showTitle", new TableInfo.Column("showTitle", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showDescription", new TableInfo.Column("showDescription", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showStartTime", new TableInfo.Column("showStartTime", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showEndTime", new TableInfo.Column("showEndTime", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showAge", new TableInfo.Column("showAge", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showCategoryId", new TableInfo.Column("showCategoryId", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showMetacategory", new TableInfo.Column("showMetacategory", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieId", new TableInfo.Column("showSerieId", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showContentDuration", new TableInfo.Column("showContentDuration", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSubTitle", new TableInfo.Column("showSubTitle", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showShortDescription", new TableInfo.Column("showShortDescription", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showCountry", new TableInfo.Column("showCountry", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showYear", new TableInfo.Column("showYear", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieSeason", new TableInfo.Column("showSerieSeason", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSerieEpNum", new TableInfo.Column("showSerieEpNum", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showActors", new TableInfo.Column("showActors", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showDirectors", new TableInfo.Column("showDirectors", "TEXT", false, 0, null, 1));
        _columnsShowDownloadDb.put("showSubcategoryId", new TableInfo.Column("showSubcategoryId", "INTEGER", false, 0, null, 1));
        _columnsShowDownloadDb.put("showRatingNote", new TableInfo.Column("showRatingNote", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShowDownloadDb = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShowDownloadDb = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShowDownloadDb = new TableInfo("ShowDownloadDb", _columnsShowDownloadDb, _foreignKeysShowDownloadDb, _indicesShowDownloadDb);
        final TableInfo _existingShowDownloadDb = TableInfo.read(_db, "ShowDownloadDb");
        if (! _infoShowDownloadDb.equals(_existingShowDownloadDb)) {
          return new RoomOpenHelper.ValidationResult(false, "ShowDownloadDb(ch.talronor.tv.entities.db.ShowDownloadDb).\n"
                  + " Expected:\n" + _infoShowDownloadDb + "\n"
                  + " Found:\n" + _existingShowDownloadDb);
        }
        // Both tables matched; a successful result carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4c4efbbbbc9e269f6ffe272dda266489", "385d4961f8210eed9dbd1c6e30e43384");
    // The file name comes from config.name. The RoomOpenHelper is set as the callback, so the
    // delegate above runs whenever SQLite creates, upgrades or opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The helper factory supplied in the Room configuration builds the actual SQLite helper.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Empties both tables but keeps their definitions. The deletes share one transaction, so a
   * failure rolls both back.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ChannelDb`");
      _db.execSQL("DELETE FROM `ShowDownloadDb`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. It is skipped when this call ran inside an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * them against those registered with the builder.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChannelDao.class, ChannelDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ShowDownloadDao.class, ShowDownloadDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, and getAutoMigrations returns an empty list to match.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // With no arguments, Arrays.asList gives an empty fixed-size list, so no auto-migrations run.
    return Arrays.asList();
  }
}
