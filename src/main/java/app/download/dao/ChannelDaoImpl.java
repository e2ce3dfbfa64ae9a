/*
 * Writes the channel list into the ChannelDb table and reads it back as ChannelDb objects. The
 * constructor prepares an insertion adapter, which binds an entity's 27 fields to the INSERT
 * placeholders, and a shared DELETE statement. insertAll and deleteAll each run their statement
 * inside a transaction of their own. getAll selects every row and maps each cursor row back to an
 * entity. The column list in the INSERT text, the bind indexes 1 to 27 and the column names getAll
 * looks up must all describe the same table.
 */
package app.download.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.talronor.tv.entities.db.ChannelDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import converters.StringListConverter;

/**
 * Room data-access implementation for ChannelDb rows, in the form Room generates. Every public
 * operation is a suspending call run on Room's coroutine executor.
 */
public final class ChannelDaoImpl implements ChannelDao {
    /**
     * Turns transportTypes into one text column and back.
     */
    private final StringListConverter __converters = new StringListConverter();

    /**
     * The database every operation runs on. All three methods hand it to CoroutinesRoom.execute,
     * and the two writes open their transactions on it.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insertAll call. It binds each entity of
     * the given list in turn to the INSERT text and runs it.
     */
    private final EntityInsertionAdapter<ChannelDb> __insertionAdapterOfChannelDb;

    /**
     * The one DELETE statement, shared between deleteAll calls through acquire and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only builds the two statement holders; no query runs here.
     */
    public ChannelDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // The bind routine below must fill placeholders in the same order as the column list in
        // createQuery. Index 1 is id, 19 is transportTypes and 27 is dvbCSymbolRate.
        this.__insertionAdapterOfChannelDb = new EntityInsertionAdapter<ChannelDb>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is bound as NULL, so SQLite assigns the next AUTOINCREMENT id.
                return "INSERT OR ABORT INTO `ChannelDb` (`id`,`name`,`epgId`,`imageURL`,`ottLiveUrl`,`ottReplayUrl`,`ottArchiveUrl`,`replayable`,`replayableHours`,`recordable`,`mobilePlayable`,`startoverable`,`castable`,`number`,`language`,`encrypted`,`padIn`,`padOut`,`transportTypes`,`multicastUrl`,`dvbFrequency`,`dvbBandwidth`,`dvbNetworkId`,`dvbTransportId`,`dvbServiceId`,`dvbCQam`,`dvbCSymbolRate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final ChannelDb entity) {
                // An id of 7 is stored as 7. An id of 0 reaches SQLite as NULL through the nullif
                // in the query text, so a new entity needs no id of its own.
                statement.bindLong(1, entity.getId());
                // Nullable text fields get an explicit bindNull, because bindString does not take
                // null. The same pattern repeats for every nullable column below.
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                // Unlike the other text columns, epgId has no null branch, so an entity whose
                // epgId is null cannot be bound.
                statement.bindString(3, entity.getEpgId());
                if (entity.getImageURL() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getImageURL());
                }
                if (entity.getOttLiveUrl() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getOttLiveUrl());
                }
                if (entity.getOttReplayUrl() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getOttReplayUrl());
                }
                if (entity.getOttArchiveUrl() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getOttArchiveUrl());
                }
                // Booleans are stored as 1 or 0, and getAll turns any non-zero value back into
                // true.
                final int _tmpReplayable = entity.getReplayable() ? 1 : 0;
                statement.bindLong(8, _tmpReplayable);
                // replayableHours, number, padIn and padOut are plain ints, always bound as
                // numbers and never as NULL.
                statement.bindLong(9, entity.getReplayableHours());
                final int _tmpRecordable = entity.getRecordable() ? 1 : 0;
                statement.bindLong(10, _tmpRecordable);
                final int _tmpMobilePlayable = entity.getMobilePlayable() ? 1 : 0;
                statement.bindLong(11, _tmpMobilePlayable);
                final int _tmpStartoverable = entity.getStartoverable() ? 1 : 0;
                statement.bindLong(12, _tmpStartoverable);
                final int _tmpCastable = entity.getCastable() ? 1 : 0;
                statement.bindLong(13, _tmpCastable);
                statement.bindLong(14, entity.getNumber());
                if (entity.getLanguage() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getLanguage());
                }
                final int _tmpEncrypted = entity.getEncrypted() ? 1 : 0;
                statement.bindLong(16, _tmpEncrypted);
                statement.bindLong(17, entity.getPadIn());
                statement.bindLong(18, entity.getPadOut());
                // transportTypes is the one list field. The converter packs it into a single
                // string, a null result is stored as NULL, and getAll unpacks the column again
                // with toList.
                final String _tmp = __converters.fromList(entity.getTransportTypes());
                if (_tmp == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, _tmp);
                }
                if (entity.getMulticastUrl() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, entity.getMulticastUrl());
                }
                // The dvb number fields are nullable Integers. A missing value stays NULL. A
                // present one is widened to long here and read back with getInt, so it comes back
                // unchanged.
                if (entity.getDvbFrequency() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, entity.getDvbFrequency().longValue());
                }
                if (entity.getDvbBandwidth() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, entity.getDvbBandwidth().longValue());
                }
                if (entity.getDvbNetworkId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getDvbNetworkId().longValue());
                }
                if (entity.getDvbTransportId() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getDvbTransportId().longValue());
                }
                if (entity.getDvbServiceId() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getDvbServiceId().longValue());
                }
                // dvbCQam is the only dvb column stored as text.
                if (entity.getDvbCQam() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, entity.getDvbCQam());
                }
                if (entity.getDvbCSymbolRate() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, entity.getDvbCSymbolRate().longValue());
                }
            }
        };
        // Reused by deleteAll through acquire and release, instead of a new statement being built
        // for each call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row of the table is removed.
                final String _query = "DELETE FROM ChannelDb";
                return _query;
            }
        };
    }

    /**
     * LocalChannelSource.saveChannels calls deleteAll first and then this method, in two separate
     * transactions, so a read between them sees an empty table. clearChannels runs only the
     * delete.
     */
    @Override
    public Object insertAll(final List<ChannelDb> channels,
            final Continuation<? super Unit> $completion) {
        // One transaction: either every row is inserted or none is.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The transaction is opened inside the callable, so begin, insert and end all run
                // on the executor thread that Room picks for the write.
                __db.beginTransaction();
                try {
                    // The query uses INSERT OR ABORT, so a row that breaks a table constraint
                    // makes insert throw. setTransactionSuccessful below is then skipped.
                    __insertionAdapterOfChannelDb.insert(channels);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Runs on both paths. If the transaction was not marked successful, ending it
                    // discards the rows this call had already written.
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        // The true flag sends this write to Room's transaction executor; getAll passes false for
        // its read.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Acquired before the transaction and released in the finally after it ends, so a
                // failing delete still hands the statement back for the next call.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                __db.beginTransaction();
                try {
                    // On an empty table this removes nothing and does not fail.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * A read of the whole table. The query has no ORDER BY, so the rows come back in whatever
     * order SQLite returns them.
     */
    @Override
    public Object getAll(final Continuation<? super List<ChannelDb>> $completion) {
        final String _sql = "SELECT * FROM ChannelDb";
        // The query has no bind arguments, hence the count 0. The pooled statement goes back
        // through release in the finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Passed to execute so that cancelling the calling coroutine can cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: the read runs outside a transaction, and the list it builds resumes the suspended
        // caller.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChannelDb>>() {
            @Override
            public List<ChannelDb> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indexes are looked up by column name once, before the loop. If the table
                    // lacks any of these columns this throws before a single row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfEpgId = CursorUtil.getColumnIndexOrThrow(_cursor, "epgId");
                    final int _cursorIndexOfImageURL = CursorUtil.getColumnIndexOrThrow(_cursor, "imageURL");
                    final int _cursorIndexOfOttLiveUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ottLiveUrl");
                    final int _cursorIndexOfOttReplayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ottReplayUrl");
                    final int _cursorIndexOfOttArchiveUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ottArchiveUrl");
                    final int _cursorIndexOfReplayable = CursorUtil.getColumnIndexOrThrow(_cursor, "replayable");
                    final int _cursorIndexOfReplayableHours = CursorUtil.getColumnIndexOrThrow(_cursor, "replayableHours");
                    final int _cursorIndexOfRecordable = CursorUtil.getColumnIndexOrThrow(_cursor, "recordable");
                    final int _cursorIndexOfMobilePlayable = CursorUtil.getColumnIndexOrThrow(_cursor, "mobilePlayable");
                    final int _cursorIndexOfStartoverable = CursorUtil.getColumnIndexOrThrow(_cursor, "startoverable");
                    final int _cursorIndexOfCastable = CursorUtil.getColumnIndexOrThrow(_cursor, "castable");
                    final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
                    final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
                    final int _cursorIndexOfPadIn = CursorUtil.getColumnIndexOrThrow(_cursor, "padIn");
                    final int _cursorIndexOfPadOut = CursorUtil.getColumnIndexOrThrow(_cursor, "padOut");
                    final int _cursorIndexOfTransportTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "transportTypes");
                    final int _cursorIndexOfMulticastUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "multicastUrl");
                    final int _cursorIndexOfDvbFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbFrequency");
                    final int _cursorIndexOfDvbBandwidth = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbBandwidth");
                    final int _cursorIndexOfDvbNetworkId = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbNetworkId");
                    final int _cursorIndexOfDvbTransportId = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbTransportId");
                    final int _cursorIndexOfDvbServiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbServiceId");
                    final int _cursorIndexOfDvbCQam = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbCQam");
                    final int _cursorIndexOfDvbCSymbolRate = CursorUtil.getColumnIndexOrThrow(_cursor, "dvbCSymbolRate");
                    // Sized to the row count. An empty table yields an empty list, never null,
                    // which loadChannels then maps to an empty channel list.
                    final List<ChannelDb> _result = new ArrayList<ChannelDb>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ChannelDb _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        // The id goes through the constructor, and every other field goes through
                        // its setter.
                        _item = new ChannelDb(_tmpId);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        _item.setName(_tmpName);
                        final String _tmpEpgId;
                        // epgId is read without an isNull check, matching the insert side, where
                        // it is always bound as text.
                        _tmpEpgId = _cursor.getString(_cursorIndexOfEpgId);
                        _item.setEpgId(_tmpEpgId);
                        final String _tmpImageURL;
                        if (_cursor.isNull(_cursorIndexOfImageURL)) {
                            _tmpImageURL = null;
                        } else {
                            _tmpImageURL = _cursor.getString(_cursorIndexOfImageURL);
                        }
                        _item.setImageURL(_tmpImageURL);
                        final String _tmpOttLiveUrl;
                        if (_cursor.isNull(_cursorIndexOfOttLiveUrl)) {
                            _tmpOttLiveUrl = null;
                        } else {
                            _tmpOttLiveUrl = _cursor.getString(_cursorIndexOfOttLiveUrl);
                        }
                        _item.setOttLiveUrl(_tmpOttLiveUrl);
                        final String _tmpOttReplayUrl;
                        if (_cursor.isNull(_cursorIndexOfOttReplayUrl)) {
                            _tmpOttReplayUrl = null;
                        } else {
                            _tmpOttReplayUrl = _cursor.getString(_cursorIndexOfOttReplayUrl);
                        }
                        _item.setOttReplayUrl(_tmpOttReplayUrl);
                        final String _tmpOttArchiveUrl;
                        if (_cursor.isNull(_cursorIndexOfOttArchiveUrl)) {
                            _tmpOttArchiveUrl = null;
                        } else {
                            _tmpOttArchiveUrl = _cursor.getString(_cursorIndexOfOttArchiveUrl);
                        }
                        _item.setOttArchiveUrl(_tmpOttArchiveUrl);
                        final boolean _tmpReplayable;
                        // Booleans come back as ints: 0 is false, and 1 or any other value is
                        // true.
                        final int _tmp_replayable = _cursor.getInt(_cursorIndexOfReplayable);
                        _tmpReplayable = _tmp_replayable != 0;
                        _item.setReplayable(_tmpReplayable);
                        final int _tmpReplayableHours;
                        _tmpReplayableHours = _cursor.getInt(_cursorIndexOfReplayableHours);
                        _item.setReplayableHours(_tmpReplayableHours);
                        final boolean _tmpRecordable;
                        final int _tmp_recordable = _cursor.getInt(_cursorIndexOfRecordable);
                        _tmpRecordable = _tmp_recordable != 0;
                        _item.setRecordable(_tmpRecordable);
                        final boolean _tmpMobilePlayable;
                        final int _tmp_mobilePlayable = _cursor.getInt(_cursorIndexOfMobilePlayable);
                        _tmpMobilePlayable = _tmp_mobilePlayable != 0;
                        _item.setMobilePlayable(_tmpMobilePlayable);
                        final boolean _tmpStartoverable;
                        final int _tmp_startoverable = _cursor.getInt(_cursorIndexOfStartoverable);
                        _tmpStartoverable = _tmp_startoverable != 0;
                        _item.setStartoverable(_tmpStartoverable);
                        final boolean _tmpCastable;
                        final int _tmp_castable = _cursor.getInt(_cursorIndexOfCastable);
                        _tmpCastable = _tmp_castable != 0;
                        _item.setCastable(_tmpCastable);
                        final int _tmpNumber;
                        _tmpNumber = _cursor.getInt(_cursorIndexOfNumber);
                        _item.setNumber(_tmpNumber);
                        final String _tmpLanguage;
                        if (_cursor.isNull(_cursorIndexOfLanguage)) {
                            _tmpLanguage = null;
                        } else {
                            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                        }
                        _item.setLanguage(_tmpLanguage);
                        final boolean _tmpEncrypted;
                        final int _tmp_encrypted = _cursor.getInt(_cursorIndexOfEncrypted);
                        _tmpEncrypted = _tmp_encrypted != 0;
                        _item.setEncrypted(_tmpEncrypted);
                        final int _tmpPadIn;
                        _tmpPadIn = _cursor.getInt(_cursorIndexOfPadIn);
                        _item.setPadIn(_tmpPadIn);
                        final int _tmpPadOut;
                        _tmpPadOut = _cursor.getInt(_cursorIndexOfPadOut);
                        _item.setPadOut(_tmpPadOut);
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfTransportTypes)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfTransportTypes);
                        }
                        // Turns the text written by fromList in bind back into a list.
                        final ArrayList<String> _tmpTransportTypes = __converters.toList(_tmp);
                        _item.setTransportTypes(_tmpTransportTypes);
                        final String _tmpMulticastUrl;
                        if (_cursor.isNull(_cursorIndexOfMulticastUrl)) {
                            _tmpMulticastUrl = null;
                        } else {
                            _tmpMulticastUrl = _cursor.getString(_cursorIndexOfMulticastUrl);
                        }
                        _item.setMulticastUrl(_tmpMulticastUrl);
                        final Integer _tmpDvbFrequency;
                        if (_cursor.isNull(_cursorIndexOfDvbFrequency)) {
                            _tmpDvbFrequency = null;
                        } else {
                            // Integer columns check isNull first, so a NULL column stays null
                            // instead of being read as a number.
                            _tmpDvbFrequency = _cursor.getInt(_cursorIndexOfDvbFrequency);
                        }
                        _item.setDvbFrequency(_tmpDvbFrequency);
                        final Integer _tmpDvbBandwidth;
                        if (_cursor.isNull(_cursorIndexOfDvbBandwidth)) {
                            _tmpDvbBandwidth = null;
                        } else {
                            _tmpDvbBandwidth = _cursor.getInt(_cursorIndexOfDvbBandwidth);
                        }
                        _item.setDvbBandwidth(_tmpDvbBandwidth);
                        final Integer _tmpDvbNetworkId;
                        if (_cursor.isNull(_cursorIndexOfDvbNetworkId)) {
                            _tmpDvbNetworkId = null;
                        } else {
                            _tmpDvbNetworkId = _cursor.getInt(_cursorIndexOfDvbNetworkId);
                        }
                        _item.setDvbNetworkId(_tmpDvbNetworkId);
                        final Integer _tmpDvbTransportId;
                        if (_cursor.isNull(_cursorIndexOfDvbTransportId)) {
                            _tmpDvbTransportId = null;
                        } else {
                            _tmpDvbTransportId = _cursor.getInt(_cursorIndexOfDvbTransportId);
                        }
                        _item.setDvbTransportId(_tmpDvbTransportId);
                        final Integer _tmpDvbServiceId;
                        if (_cursor.isNull(_cursorIndexOfDvbServiceId)) {
                            _tmpDvbServiceId = null;
                        } else {
                            _tmpDvbServiceId = _cursor.getInt(_cursorIndexOfDvbServiceId);
                        }
                        _item.setDvbServiceId(_tmpDvbServiceId);
                        final String _tmpDvbCQam;
                        if (_cursor.isNull(_cursorIndexOfDvbCQam)) {
                            _tmpDvbCQam = null;
                        } else {
                            _tmpDvbCQam = _cursor.getString(_cursorIndexOfDvbCQam);
                        }
                        _item.setDvbCQam(_tmpDvbCQam);
                        final Integer _tmpDvbCSymbolRate;
                        if (_cursor.isNull(_cursorIndexOfDvbCSymbolRate)) {
                            _tmpDvbCSymbolRate = null;
                        } else {
                            _tmpDvbCSymbolRate = _cursor.getInt(_cursorIndexOfDvbCSymbolRate);
                        }
                        _item.setDvbCSymbolRate(_tmpDvbCSymbolRate);
                        _result.add(_item);
                    }
                    // The list holds one entity per row, in cursor order.
                    return _result;
                } finally {
                    // Runs on success and on failure. The cursor is closed and then the pooled
                    // query is returned.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Empty list: the only converter this DAO uses is the StringListConverter it creates itself.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
