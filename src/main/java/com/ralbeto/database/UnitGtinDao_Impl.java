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
 * Room DAO for unit_gtins. Writes each run in their own transaction, and reads release their
 * cursor and query in finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UnitGtinDao_Impl implements UnitGtinDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<UnitGtin> __insertionAdapterOfUnitGtin;
  private final SharedSQLiteStatement __preparedStmtOfDeleteByGtin;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UnitGtinDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUnitGtin = new EntityInsertionAdapter<UnitGtin>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE gives upsert behaviour keyed on gtin.
        return "INSERT OR REPLACE INTO `unit_gtins` (`gtin`,`productName`,`cachedAt`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UnitGtin value) {
        // A null productName is stored as NULL. cachedAt is always bound.
        if (value.gtin == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.gtin);
        }
        if (value.productName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.productName);
        }
        stmt.bindLong(3, value.cachedAt);
      }
    };
    this.__preparedStmtOfDeleteByGtin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unit_gtins WHERE gtin = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unit_gtins";
        return _query;
      }
    };
  }

  @Override
  public void upsert(final UnitGtin u) {
    // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnitGtin.insert(u);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGtin(final String gtin) {
    __db.assertNotSuspendingTransaction();
    // The acquired statement goes back to its shared slot in finally, even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGtin.acquire();
    int _argIndex = 1;
    // A null gtin matches no row, so nothing is deleted.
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
  public UnitGtin getByGtin(final String gtin) {
    // Returns null when the GTIN has no cached row, and also when gtin is null.
    final String _sql = "SELECT * FROM unit_gtins WHERE gtin = ? LIMIT 1";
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
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAt");
      final UnitGtin _result;
      if (_cursor.moveToFirst()) {
        _result = new UnitGtin();
        if (_cursor.isNull(_cursorIndexOfGtin)) {
          _result.gtin = null;
        } else {
          _result.gtin = _cursor.getString(_cursorIndexOfGtin);
        }
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _result.productName = null;
        } else {
          _result.productName = _cursor.getString(_cursorIndexOfProductName);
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

  @Override
  public int countByGtin(final String gtin) {
    // COUNT(*) returns one row. Because gtin is the key, the value is 0 or 1.
    final String _sql = "SELECT COUNT(*) FROM unit_gtins WHERE gtin = ?";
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
      final int _result;
      // If the cursor has no row at all, the count falls back to 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Columns are only String and long, so no converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
