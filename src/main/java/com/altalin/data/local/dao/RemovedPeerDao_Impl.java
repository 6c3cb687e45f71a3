/*
 * Stores, checks and streams rows of the removed_peers table, keyed by fingerprint, on top of
 * Room's RoomDatabase. Writes (upsert, and the single-row delete in clear) run as suspend calls
 * through CoroutinesRoom.execute inside a transaction. contains does a one-shot read, and
 * observeAll returns a Flow that reruns its query whenever Room reports a change to removed_peers.
 * Every Instant passes through one shared Converters instance, both when binding and when reading.
 * A row stored with a null removed_at cannot be read back into a RemovedPeer.
 */
package com.altalin.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.altalin.data.local.converter.Converters;
import com.altalin.data.local.entity.RemovedPeer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class RemovedPeerDao_Impl implements RemovedPeerDao {
  private final RoomDatabase __db;

  /**
   * The insert, update and read paths all use this one instance, so removed_at is converted to a
   * column value and back by the same object.
   */
  private final Converters __converters = new Converters();

  /**
   * Tries the insert statement first. If that fails on a unique-key conflict, it runs the update
   * statement for the same entity instead.
   */
  private final EntityUpsertionAdapter<RemovedPeer> __upsertionAdapterOfRemovedPeer;

  /**
   * Reused across calls to clear. Each acquire must be paired with a release so that the next
   * caller gets a free statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public RemovedPeerDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM removed_peers WHERE fingerprint = ?";
        return _query;
      }
    };
    this.__upsertionAdapterOfRemovedPeer = new EntityUpsertionAdapter<RemovedPeer>(new EntityInsertionAdapter<RemovedPeer>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `removed_peers` (`fingerprint`,`display_name`,`removed_at`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RemovedPeer entity) {
        // fingerprint has no null branch, unlike display_name and removed_at; it is always bound
        // as a string.
        statement.bindString(1, entity.getFingerprint());
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        // A null result from the converter is stored as SQL NULL, although observeAll throws when
        // it later reads such a row.
        final Long _tmp = __converters.instantToEpochMillis(entity.getRemovedAt());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
      }
    }, new EntityDeletionOrUpdateAdapter<RemovedPeer>(__db) {
      @Override
      protected String createQuery() {
        // The fingerprint is bound both as the new value and as the WHERE key, so an upsert never
        // moves a row to a different fingerprint.
        return "UPDATE `removed_peers` SET `fingerprint` = ?,`display_name` = ?,`removed_at` = ? WHERE `fingerprint` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RemovedPeer entity) {
        statement.bindString(1, entity.getFingerprint());
        if (entity.getDisplayName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getDisplayName());
        }
        final Long _tmp = __converters.instantToEpochMillis(entity.getRemovedAt());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        // Parameter 4 fills the WHERE clause; without it the key would stay unbound.
        statement.bindString(4, entity.getFingerprint());
      }
    });
  }

  /**
   * Deletes only the row whose fingerprint matches. With no match, zero rows change and the call
   * still completes normally.
   */
  @Override
  public Object clear(final String fingerprint, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, fingerprint);
        try {
          // The transaction opens after binding and closes in the inner finally. The outer finally
          // releases the statement even when the delete throws.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final RemovedPeer removedPeer, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs inside one transaction, so the insert attempt and any fallback update commit
          // together.
          __upsertionAdapterOfRemovedPeer.upsert(removedPeer);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<RemovedPeer>> observeAll() {
    // Newest removals come first: rows with removed_at 1700 and 1500 are returned as 1700, then
    // 1500.
    final String _sql = "SELECT * FROM removed_peers ORDER BY removed_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query is not wrapped in a transaction. The table name array is what Room
    // watches in order to re-emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"removed_peers"}, new Callable<List<RemovedPeer>>() {
      @Override
      public List<RemovedPeer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprint");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfRemovedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "removed_at");
          // Sized from the row count up front; an empty table gives an empty list, not null.
          final List<RemovedPeer> _result = new ArrayList<RemovedPeer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RemovedPeer _item;
            final String _tmpFingerprint;
            _tmpFingerprint = _cursor.getString(_cursorIndexOfFingerprint);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final Long _tmp;
            // A NULL removed_at reaches the converter as null, and a null Instant coming back
            // aborts the whole emission with IllegalStateException.
            if (_cursor.isNull(_cursorIndexOfRemovedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfRemovedAt);
            }
            final Instant _tmpRemovedAt;
            final Instant _tmp_1 = __converters.epochMillisToInstant(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.time.Instant', but it was NULL.");
            } else {
              _tmpRemovedAt = _tmp_1;
            }
            _item = new RemovedPeer(_tmpFingerprint,_tmpDisplayName,_tmpRemovedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object serves every rerun of the Flow, so it only goes back to Room's pool
      // when this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object contains(final String fingerprint, final Continuation<? super Boolean> $completion) {
    // EXISTS yields a single row holding 1 or 0, so the answer does not depend on how many rows
    // match.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM removed_peers WHERE fingerprint = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, fingerprint);
    // Lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // With no row the answer falls back to false; otherwise any non-zero value counts as
          // true.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right here because this query runs once, unlike the one in observeAll.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Empty because Converters is created directly in this class rather than supplied from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }
}
