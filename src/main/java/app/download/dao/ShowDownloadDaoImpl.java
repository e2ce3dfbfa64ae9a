/*
 * Persists ShowDownloadDb records in SQLite through Room. Two adapters and one shared DELETE
 * statement are built once in the constructor. The suspend-style methods then run them on Room's
 * coroutine executor, each inside its own transaction. Writes bind every entity property to a
 * numbered placeholder, and findById rebuilds an entity from one cursor row. Both directions pass
 * through the same StringListConverter for the two list columns, so the text form written by one
 * must be readable by the other. Every method returns Object because it is the Java form of a
 * Kotlin suspend function that reports its result through the Continuation.
 */
package app.download.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import ch.talronor.tv.entities.db.ShowDownloadDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import converters.StringListConverter;

public final class ShowDownloadDaoImpl implements ShowDownloadDao {
    /**
     * Turns the actor and director lists into a single text column and back. The insert and update
     * bind() methods and findById all share this one instance.
     */
    private final StringListConverter __converters = new StringListConverter();

    /**
     * The database that all adapters, statements and transactions in this class run against. It is
     * also passed to CoroutinesRoom so that work runs on Room's own executors.
     */
    private final RoomDatabase __db;

    /**
     * Reused for every insertAll call. Its bind() fills 24 placeholders in the same order as the
     * column list in its INSERT statement.
     */
    private final EntityInsertionAdapter<ShowDownloadDb> __insertionAdapterOfShowDownloadDb;

    /**
     * Reused for every updateAll call. It binds the same 24 values as the insertion adapter plus a
     * 25th, the id used in the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<ShowDownloadDb> __updateAdapterOfShowDownloadDb;

    /**
     * Pooled DELETE statement shared by all deleteById calls. Each call must acquire it, bind it
     * and release it, in that order.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    /**
     * Builds the adapters and the delete statement against the given database. It runs no SQL
     * itself, so constructing this object touches no rows.
     */
    public ShowDownloadDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShowDownloadDb = new EntityInsertionAdapter<ShowDownloadDb>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation raise an exception instead of replacing or
                // skipping the row. Because insertAll wraps the batch in a transaction, that
                // exception also rolls back any shows already inserted in the same call.
                return "INSERT OR ABORT INTO `ShowDownloadDb` (`id`,`lastBookmark`,`showImage`,`channelImage`,`channelEpg`,`showTitle`,`showDescription`,`showStartTime`,`showEndTime`,`showAge`,`showCategoryId`,`showMetacategory`,`showSerieId`,`showContentDuration`,`showSubTitle`,`showShortDescription`,`showCountry`,`showYear`,`showSerieSeason`,`showSerieEpNum`,`showActors`,`showDirectors`,`showSubcategoryId`,`showRatingNote`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final ShowDownloadDb entity) {
                // Placeholder numbers are 1-based and must follow the column order in createQuery
                // exactly. Each nullable property is checked first because a null must go through
                // bindNull rather than a typed bind.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getId());
                }
                if (entity.getLastBookmark() == null) {
                    statement.bindNull(2);
                } else {
                    // Integer properties are widened with longValue() because SQLite binds
                    // integers only as long. For example, a bookmark of 1500 is bound as 1500L,
                    // and findById reads it back with getInt as 1500.
                    statement.bindLong(2, entity.getLastBookmark().longValue());
                }
                if (entity.getShowImage() == null) {
                    statement.bindNull(3);
                } else {
                    // Image bytes are stored as BLOB columns and bound as they are, with no
                    // conversion.
                    statement.bindBlob(3, entity.getShowImage());
                }
                if (entity.getChannelImage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, entity.getChannelImage());
                }
                if (entity.getChannelEpg() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getChannelEpg());
                }
                if (entity.getShowTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getShowTitle());
                }
                if (entity.getShowDescription() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getShowDescription());
                }
                if (entity.getShowStartTime() == null) {
                    statement.bindNull(8);
                } else {
                    // showStartTime and showEndTime are already Long, so they are unboxed directly
                    // instead of widened like the Integer properties.
                    statement.bindLong(8, entity.getShowStartTime());
                }
                if (entity.getShowEndTime() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getShowEndTime());
                }
                if (entity.getShowAge() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getShowAge().longValue());
                }
                if (entity.getShowCategoryId() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, entity.getShowCategoryId().longValue());
                }
                if (entity.getShowMetacategory() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getShowMetacategory());
                }
                if (entity.getShowSerieId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getShowSerieId());
                }
                if (entity.getShowContentDuration() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getShowContentDuration().longValue());
                }
                if (entity.getShowSubTitle() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getShowSubTitle());
                }
                if (entity.getShowShortDescription() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getShowShortDescription());
                }
                if (entity.getShowCountry() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getShowCountry());
                }
                if (entity.getShowYear() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.getShowYear());
                }
                if (entity.getShowSerieSeason() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, entity.getShowSerieSeason().longValue());
                }
                if (entity.getShowSerieEpNum() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, entity.getShowSerieEpNum().longValue());
                }
                // The list is first turned into one string by the converter. Whatever the
                // converter returns, including null, decides whether column 21 receives text or
                // NULL.
                final String _tmp = __converters.fromList(entity.getShowActors());
                if (_tmp == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, _tmp);
                }
                // The directors list uses the same conversion as the actors list, written to
                // column 22. findById reverses it with toList.
                final String _tmp_1 = __converters.fromList(entity.getShowDirectors());
                if (_tmp_1 == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, _tmp_1);
                }
                if (entity.getShowSubcategoryId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getShowSubcategoryId().longValue());
                }
                if (entity.getShowRatingNote() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getShowRatingNote().longValue());
                }
            }
        };
        // Same binding as the insertion adapter, but it targets the row whose id matches the
        // entity's own id.
        this.__updateAdapterOfShowDownloadDb = new EntityDeletionOrUpdateAdapter<ShowDownloadDb>(__db) {
            @Override
            public String createQuery() {
                // The SET clause rewrites every column, id included, so each update replaces the
                // whole row rather than changing only the fields that differ. A show whose id
                // matches no row changes nothing and raises no error.
                return "UPDATE OR ABORT `ShowDownloadDb` SET `id` = ?,`lastBookmark` = ?,`showImage` = ?,`channelImage` = ?,`channelEpg` = ?,`showTitle` = ?,`showDescription` = ?,`showStartTime` = ?,`showEndTime` = ?,`showAge` = ?,`showCategoryId` = ?,`showMetacategory` = ?,`showSerieId` = ?,`showContentDuration` = ?,`showSubTitle` = ?,`showShortDescription` = ?,`showCountry` = ?,`showYear` = ?,`showSerieSeason` = ?,`showSerieEpNum` = ?,`showActors` = ?,`showDirectors` = ?,`showSubcategoryId` = ?,`showRatingNote` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement,
                    final ShowDownloadDb entity) {
                // Positions 1 to 24 repeat the insertion adapter's order. Any column added to one
                // adapter has to be added to the other, and to findById, at the same position.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getId());
                }
                if (entity.getLastBookmark() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getLastBookmark().longValue());
                }
                if (entity.getShowImage() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindBlob(3, entity.getShowImage());
                }
                if (entity.getChannelImage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, entity.getChannelImage());
                }
                if (entity.getChannelEpg() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getChannelEpg());
                }
                if (entity.getShowTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getShowTitle());
                }
                if (entity.getShowDescription() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getShowDescription());
                }
                if (entity.getShowStartTime() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, entity.getShowStartTime());
                }
                if (entity.getShowEndTime() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getShowEndTime());
                }
                if (entity.getShowAge() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getShowAge().longValue());
                }
                if (entity.getShowCategoryId() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, entity.getShowCategoryId().longValue());
                }
                if (entity.getShowMetacategory() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getShowMetacategory());
                }
                if (entity.getShowSerieId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getShowSerieId());
                }
                if (entity.getShowContentDuration() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getShowContentDuration().longValue());
                }
                if (entity.getShowSubTitle() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getShowSubTitle());
                }
                if (entity.getShowShortDescription() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getShowShortDescription());
                }
                if (entity.getShowCountry() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getShowCountry());
                }
                if (entity.getShowYear() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.getShowYear());
                }
                if (entity.getShowSerieSeason() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindLong(19, entity.getShowSerieSeason().longValue());
                }
                if (entity.getShowSerieEpNum() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, entity.getShowSerieEpNum().longValue());
                }
                final String _tmp = __converters.fromList(entity.getShowActors());
                if (_tmp == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, _tmp);
                }
                final String _tmp_1 = __converters.fromList(entity.getShowDirectors());
                if (_tmp_1 == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, _tmp_1);
                }
                if (entity.getShowSubcategoryId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getShowSubcategoryId().longValue());
                }
                if (entity.getShowRatingNote() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getShowRatingNote().longValue());
                }
                // The id is bound a second time for the WHERE placeholder. For a show with id "a",
                // the statement becomes SET id = 'a' … WHERE id = 'a', so the key itself never
                // moves. A null id binds NULL here, and "id = NULL" matches no row in SQL.
                if (entity.getId() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, entity.getId());
                }
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // SQLite compares table names without regard to case, so this lowercase name
                // refers to the same table as the quoted `ShowDownloadDb` in the adapters.
                final String _query = "DELETE FROM showdownloaddb WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public Object updateAll(final ShowDownloadDb[] shows,
            final Continuation<? super Unit> $completion) {
        // The true flag asks Room to run the Callable on its transaction executor, off the
        // caller's thread. The coroutine suspends until the Callable returns or throws.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // One transaction covers the whole array, so all the updates commit together or
                // none do.
                __db.beginTransaction();
                try {
                    // handleMultiple runs the UPDATE once per show in array order. Its count of
                    // changed rows is discarded, so callers cannot tell whether any id matched. An
                    // empty array runs no statement and still commits.
                    __updateAdapterOfShowDownloadDb.handleMultiple(shows);
                    // Marking success only after every row is written means an exception skips
                    // this line, and endTransaction in the finally block then rolls everything
                    // back.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAll(final ShowDownloadDb[] shows,
            final Continuation<? super Unit> $completion) {
        // Same execution pattern as updateAll, with the insertion adapter instead of the update
        // adapter.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                __db.beginTransaction();
                try {
                    // Inserts each show in array order within the open transaction. A constraint
                    // failure on any element aborts and rolls back the whole batch because of OR
                    // ABORT and the surrounding transaction.
                    __insertionAdapterOfShowDownloadDb.insert(shows);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    // Runs the interface's default implementation of insert.
    private Object callInsertInTransaction(final ShowDownloadDb show,
            final Continuation<? super Unit> $completion) {
        return ShowDownloadDao.DefaultImpls.insertInTransaction(this, show, $completion);
    }

    // The interface's body is compiled into DefaultImpls, so a Java implementation must forward to
    // it.
    @Override
    public Object insertInTransaction(final ShowDownloadDb show,
            final Continuation<? super Unit> $completion) {
        return ShowDownloadDao.DefaultImpls.insertInTransaction(this, show, $completion);
    }

    @Override
    public Object insert(final ShowDownloadDb show, final Continuation<? super Unit> $completion) {
        // Wraps the interface's own insertInTransaction logic in a Room transaction. Every
        // database call that logic makes through this DAO then joins one transaction and commits
        // or rolls back as a unit. The lambda goes through callInsertInTransaction rather than the
        // overriding method, so it always reaches the interface's default body.
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> ShowDownloadDaoImpl.this.callInsertInTransaction(show, __cont), $completion);
    }

    @Override
    public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
        // The delete runs on the transaction executor like the other write methods, and the caller
        // suspends until it finishes.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Acquire hands out the shared compiled statement. It has to be released in the
                // finally block below so later calls can use it again.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
                int _argIndex = 1;
                // A null id is bound as NULL. Since "id = NULL" is never true in SQL, that call
                // deletes nothing rather than failing.
                if (id == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, id);
                }
                // The binding above happens outside the transaction. Only the execution is
                // wrapped, so the delete commits or rolls back on its own.
                __db.beginTransaction();
                try {
                    // The number of deleted rows is ignored, so deleting an id that does not exist
                    // completes normally.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    // Release comes after endTransaction and inside finally. The statement
                    // therefore returns to the pool even when the delete throws.
                    __preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object findById(final String id, final Continuation<? super ShowDownloadDb> $completion) {
        final String _sql = "SELECT * FROM showdownloaddb WHERE id = ?";
        // Takes a pooled query object sized for one argument. It is bound here, before the
        // Callable runs, and released in the finally block after the cursor is read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL. That matches no row, so the method then completes with null.
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        // The signal lets Room cancel the running SQLite query when the calling coroutine is
        // cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag runs the read outside a transaction on Room's query executor. The
        // cancellation signal is tied to that execution.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ShowDownloadDb>() {
            @Override
            public ShowDownloadDb call() {
                // The false argument here means the cursor is not copied into memory first, so it
                // stays open until the finally block closes it.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before any row is read. If the
                    // table lacks one of these columns, the method throws instead of returning a
                    // partly filled entity.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLastBookmark = CursorUtil.getColumnIndexOrThrow(_cursor, "lastBookmark");
                    final int _cursorIndexOfShowImage = CursorUtil.getColumnIndexOrThrow(_cursor, "showImage");
                    final int _cursorIndexOfChannelImage = CursorUtil.getColumnIndexOrThrow(_cursor, "channelImage");
                    final int _cursorIndexOfChannelEpg = CursorUtil.getColumnIndexOrThrow(_cursor, "channelEpg");
                    final int _cursorIndexOfShowTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "showTitle");
                    final int _cursorIndexOfShowDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "showDescription");
                    final int _cursorIndexOfShowStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "showStartTime");
                    final int _cursorIndexOfShowEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "showEndTime");
                    final int _cursorIndexOfShowAge = CursorUtil.getColumnIndexOrThrow(_cursor, "showAge");
                    final int _cursorIndexOfShowCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "showCategoryId");
                    final int _cursorIndexOfShowMetacategory = CursorUtil.getColumnIndexOrThrow(_cursor, "showMetacategory");
                    final int _cursorIndexOfShowSerieId = CursorUtil.getColumnIndexOrThrow(_cursor, "showSerieId");
                    final int _cursorIndexOfShowContentDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "showContentDuration");
                    final int _cursorIndexOfShowSubTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "showSubTitle");
                    final int _cursorIndexOfShowShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "showShortDescription");
                    final int _cursorIndexOfShowCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "showCountry");
                    final int _cursorIndexOfShowYear = CursorUtil.getColumnIndexOrThrow(_cursor, "showYear");
                    final int _cursorIndexOfShowSerieSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "showSerieSeason");
                    final int _cursorIndexOfShowSerieEpNum = CursorUtil.getColumnIndexOrThrow(_cursor, "showSerieEpNum");
                    final int _cursorIndexOfShowActors = CursorUtil.getColumnIndexOrThrow(_cursor, "showActors");
                    final int _cursorIndexOfShowDirectors = CursorUtil.getColumnIndexOrThrow(_cursor, "showDirectors");
                    final int _cursorIndexOfShowSubcategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "showSubcategoryId");
                    final int _cursorIndexOfShowRatingNote = CursorUtil.getColumnIndexOrThrow(_cursor, "showRatingNote");
                    final ShowDownloadDb _result;
                    // Only the first row is read. Any further rows with the same id would be
                    // ignored, and an empty result falls to the else branch.
                    if (_cursor.moveToFirst()) {
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        // The id is passed to the constructor, and every other column is applied
                        // afterwards through setters, one column at a time.
                        _result = new ShowDownloadDb(_tmpId);
                        final Integer _tmpLastBookmark;
                        if (_cursor.isNull(_cursorIndexOfLastBookmark)) {
                            _tmpLastBookmark = null;
                        } else {
                            // Integer columns are read with getInt after the isNull check. A NULL
                            // column therefore yields a null Integer rather than 0, which getInt
                            // alone would return.
                            _tmpLastBookmark = _cursor.getInt(_cursorIndexOfLastBookmark);
                        }
                        _result.setLastBookmark(_tmpLastBookmark);
                        final byte[] _tmpShowImage;
                        if (_cursor.isNull(_cursorIndexOfShowImage)) {
                            _tmpShowImage = null;
                        } else {
                            _tmpShowImage = _cursor.getBlob(_cursorIndexOfShowImage);
                        }
                        _result.setShowImage(_tmpShowImage);
                        final byte[] _tmpChannelImage;
                        if (_cursor.isNull(_cursorIndexOfChannelImage)) {
                            _tmpChannelImage = null;
                        } else {
                            _tmpChannelImage = _cursor.getBlob(_cursorIndexOfChannelImage);
                        }
                        _result.setChannelImage(_tmpChannelImage);
                        final String _tmpChannelEpg;
                        if (_cursor.isNull(_cursorIndexOfChannelEpg)) {
                            _tmpChannelEpg = null;
                        } else {
                            _tmpChannelEpg = _cursor.getString(_cursorIndexOfChannelEpg);
                        }
                        _result.setChannelEpg(_tmpChannelEpg);
                        final String _tmpShowTitle;
                        if (_cursor.isNull(_cursorIndexOfShowTitle)) {
                            _tmpShowTitle = null;
                        } else {
                            _tmpShowTitle = _cursor.getString(_cursorIndexOfShowTitle);
                        }
                        _result.setShowTitle(_tmpShowTitle);
                        final String _tmpShowDescription;
                        if (_cursor.isNull(_cursorIndexOfShowDescription)) {
                            _tmpShowDescription = null;
                        } else {
                            _tmpShowDescription = _cursor.getString(_cursorIndexOfShowDescription);
                        }
                        _result.setShowDescription(_tmpShowDescription);
                        final Long _tmpShowStartTime;
                        if (_cursor.isNull(_cursorIndexOfShowStartTime)) {
                            _tmpShowStartTime = null;
                        } else {
                            // Start and end times are read with getLong, matching the long values
                            // bound on write, so they keep their full 64-bit range.
                            _tmpShowStartTime = _cursor.getLong(_cursorIndexOfShowStartTime);
                        }
                        _result.setShowStartTime(_tmpShowStartTime);
                        final Long _tmpShowEndTime;
                        if (_cursor.isNull(_cursorIndexOfShowEndTime)) {
                            _tmpShowEndTime = null;
                        } else {
                            _tmpShowEndTime = _cursor.getLong(_cursorIndexOfShowEndTime);
                        }
                        _result.setShowEndTime(_tmpShowEndTime);
                        final Integer _tmpShowAge;
                        if (_cursor.isNull(_cursorIndexOfShowAge)) {
                            _tmpShowAge = null;
                        } else {
                            _tmpShowAge = _cursor.getInt(_cursorIndexOfShowAge);
                        }
                        _result.setShowAge(_tmpShowAge);
                        final Integer _tmpShowCategoryId;
                        if (_cursor.isNull(_cursorIndexOfShowCategoryId)) {
                            _tmpShowCategoryId = null;
                        } else {
                            _tmpShowCategoryId = _cursor.getInt(_cursorIndexOfShowCategoryId);
                        }
                        _result.setShowCategoryId(_tmpShowCategoryId);
                        final String _tmpShowMetacategory;
                        if (_cursor.isNull(_cursorIndexOfShowMetacategory)) {
                            _tmpShowMetacategory = null;
                        } else {
                            _tmpShowMetacategory = _cursor.getString(_cursorIndexOfShowMetacategory);
                        }
                        _result.setShowMetacategory(_tmpShowMetacategory);
                        final String _tmpShowSerieId;
                        if (_cursor.isNull(_cursorIndexOfShowSerieId)) {
                            _tmpShowSerieId = null;
                        } else {
                            _tmpShowSerieId = _cursor.getString(_cursorIndexOfShowSerieId);
                        }
                        _result.setShowSerieId(_tmpShowSerieId);
                        final Integer _tmpShowContentDuration;
                        if (_cursor.isNull(_cursorIndexOfShowContentDuration)) {
                            _tmpShowContentDuration = null;
                        } else {
                            _tmpShowContentDuration = _cursor.getInt(_cursorIndexOfShowContentDuration);
                        }
                        _result.setShowContentDuration(_tmpShowContentDuration);
                        final String _tmpShowSubTitle;
                        if (_cursor.isNull(_cursorIndexOfShowSubTitle)) {
                            _tmpShowSubTitle = null;
                        } else {
                            _tmpShowSubTitle = _cursor.getString(_cursorIndexOfShowSubTitle);
                        }
                        _result.setShowSubTitle(_tmpShowSubTitle);
                        final String _tmpShowShortDescription;
                        if (_cursor.isNull(_cursorIndexOfShowShortDescription)) {
                            _tmpShowShortDescription = null;
                        } else {
                            _tmpShowShortDescription = _cursor.getString(_cursorIndexOfShowShortDescription);
                        }
                        _result.setShowShortDescription(_tmpShowShortDescription);
                        final String _tmpShowCountry;
                        if (_cursor.isNull(_cursorIndexOfShowCountry)) {
                            _tmpShowCountry = null;
                        } else {
                            _tmpShowCountry = _cursor.getString(_cursorIndexOfShowCountry);
                        }
                        _result.setShowCountry(_tmpShowCountry);
                        final String _tmpShowYear;
                        if (_cursor.isNull(_cursorIndexOfShowYear)) {
                            _tmpShowYear = null;
                        } else {
                            _tmpShowYear = _cursor.getString(_cursorIndexOfShowYear);
                        }
                        _result.setShowYear(_tmpShowYear);
                        final Integer _tmpShowSerieSeason;
                        if (_cursor.isNull(_cursorIndexOfShowSerieSeason)) {
                            _tmpShowSerieSeason = null;
                        } else {
                            _tmpShowSerieSeason = _cursor.getInt(_cursorIndexOfShowSerieSeason);
                        }
                        _result.setShowSerieSeason(_tmpShowSerieSeason);
                        final Integer _tmpShowSerieEpNum;
                        if (_cursor.isNull(_cursorIndexOfShowSerieEpNum)) {
                            _tmpShowSerieEpNum = null;
                        } else {
                            _tmpShowSerieEpNum = _cursor.getInt(_cursorIndexOfShowSerieEpNum);
                        }
                        _result.setShowSerieEpNum(_tmpShowSerieEpNum);
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfShowActors)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfShowActors);
                        }
                        // The raw text, or null, is passed to the converter. Whatever list it
                        // produces is set on the entity, the reverse of fromList in the adapters.
                        final ArrayList<String> _tmpShowActors = __converters.toList(_tmp);
                        _result.setShowActors(_tmpShowActors);
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfShowDirectors)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfShowDirectors);
                        }
                        final ArrayList<String> _tmpShowDirectors = __converters.toList(_tmp_1);
                        _result.setShowDirectors(_tmpShowDirectors);
                        final Integer _tmpShowSubcategoryId;
                        if (_cursor.isNull(_cursorIndexOfShowSubcategoryId)) {
                            _tmpShowSubcategoryId = null;
                        } else {
                            _tmpShowSubcategoryId = _cursor.getInt(_cursorIndexOfShowSubcategoryId);
                        }
                        _result.setShowSubcategoryId(_tmpShowSubcategoryId);
                        final Integer _tmpShowRatingNote;
                        if (_cursor.isNull(_cursorIndexOfShowRatingNote)) {
                            _tmpShowRatingNote = null;
                        } else {
                            _tmpShowRatingNote = _cursor.getInt(_cursorIndexOfShowRatingNote);
                        }
                        _result.setShowRatingNote(_tmpShowRatingNote);
                    } else {
                        // No matching row produces a null result rather than an exception, so
                        // callers must handle null.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the pooled query released whether building the
                    // entity succeeds or throws. The query object must not be used after release.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Reports the type converters this DAO needs supplied from outside. It returns an empty list,
     * because the one converter it uses is created in its own field.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
