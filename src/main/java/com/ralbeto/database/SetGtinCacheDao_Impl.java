package com.ralbeto.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for set_gtin_cache. Each write runs in its own transaction, and each read releases its
 * cursor and query in finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SetGtinCacheDao_Impl implements SetGtinCacheDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<SetGtinCache> __insertionAdapterOfSetGtinCache;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByGtin;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SetGtinCacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSetGtinCache = new EntityInsertionAdapter<SetGtinCache>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites an existing entry with the same gtin, which is how a cached set
        // gets refreshed.
        return "INSERT OR REPLACE INTO `set_gtin_cache` (`gtin`,`setGtinsJson`,`cachedAt`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SetGtinCache value) {
        // A null string is stored as NULL and read back as null. cachedAt is a primitive, so it is
        // always bound.
        if (value.gtin == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.gtin);
        }
        if (value.setGtinsJson == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.setGtinsJson);
        }
        stmt.bindLong(3, value.cachedAt);
      }
    };
    this.__preparedStmtOfDeleteByGtin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM set_gtin_cache WHERE gtin = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM set_gtin_cache";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SetGtinCache entry) {
    // If the insert throws before setTransactionSuccessful, endTransaction in finally rolls it
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSetGtinCache.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGtin(final String gtin) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in finally, so it can be reused even after a failed delete.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGtin.acquire();
    int _argIndex = 1;
    // A null gtin binds NULL, and gtin = NULL matches no row.
    if (gtin == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, gtin);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGtin.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public SetGtinCache getByGtin(final String gtin) {
    // gtin is the primary key, so at most one row comes back. No row gives null.
    final String _sql = "SELECT * FROM set_gtin_cache WHERE gtin = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (gtin == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gtin);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGtin = CursorUtil.getColumnIndexOrThrow(_cursor, "gtin");
      final int _cursorIndexOfSetGtinsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "setGtinsJson");
      final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAt");
      final SetGtinCache _result;
      if (_cursor.moveToFirst()) {
        _result = new SetGtinCache();
        if (_cursor.isNull(_cursorIndexOfGtin)) {
          _result.gtin = null;
        } else {
          _result.gtin = _cursor.getString(_cursorIndexOfGtin);
        }
        if (_cursor.isNull(_cursorIndexOfSetGtinsJson)) {
          _result.setGtinsJson = null;
        } else {
          _result.setGtinsJson = _cursor.getString(_cursorIndexOfSetGtinsJson);
        }
        _result.cachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column is a String or a long, so no converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
