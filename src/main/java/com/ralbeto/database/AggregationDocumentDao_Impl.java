package com.ralbeto.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AggregationDocumentDao against one RoomDatabase. Every write runs in its own
 * transaction. Every read closes its cursor and releases its statement in finally, even when
 * reading throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AggregationDocumentDao_Impl implements AggregationDocumentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AggregationDocument> __insertionAdapterOfAggregationDocument;

  private final EntityDeletionOrUpdateAdapter<AggregationDocument> __deletionAdapterOfAggregationDocument;

  private final EntityDeletionOrUpdateAdapter<AggregationDocument> __updateAdapterOfAggregationDocument;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // The adapters and the shared delete statement are built once per DAO instance and reused by
  // every call, so their SQL and bind order are fixed for the instance's lifetime.
  public AggregationDocumentDao_Impl(@NonNull RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAggregationDocument = new EntityInsertionAdapter<AggregationDocument>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT means a duplicate id raises a constraint error, and the surrounding transaction
        // rolls back with nothing written. The column list order must match bind indexes 1 to 12
        // in bind() below.
        return "INSERT OR ABORT INTO `aggregation_documents` (`id`,`name`,`status`,`aggregationType`,`createdAt`,`synced`,`serverKitusCount`,`serverUnitsCount`,`contentLoaded`,`expectedKiguCount`,`skipNestingPrompt`,`skipNestingPromptEnter`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull SupportSQLiteStatement statement,
          @NonNull AggregationDocument entity) {
        // A null id binds SQL NULL rather than failing here, so any error surfaces from SQLite
        // itself.
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
        if (entity.status == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.status);
        }
        if (entity.aggregationType == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.aggregationType);
        }
        statement.bindLong(5, entity.createdAt);
        // Booleans are stored as 1 or 0. The readers turn any nonzero value back into true.
        final int _tmp = entity.synced ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.serverKitusCount);
        statement.bindLong(8, entity.serverUnitsCount);
        final int _tmp_1 = entity.contentLoaded ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        statement.bindLong(10, entity.expectedKiguCount);
        final int _tmp_2 = entity.skipNestingPrompt ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.skipNestingPromptEnter ? 1 : 0;
        statement.bindLong(12, _tmp_3);
      }
    };
    this.__deletionAdapterOfAggregationDocument = new EntityDeletionOrUpdateAdapter<AggregationDocument>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes match on id alone. Every other field of the passed entity is ignored, so a stale
        // copy still deletes the row.
        return "DELETE FROM `aggregation_documents` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull SupportSQLiteStatement statement,
          @NonNull AggregationDocument entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
      }
    };
    this.__updateAdapterOfAggregationDocument = new EntityDeletionOrUpdateAdapter<AggregationDocument>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Every column is rewritten, including id. Parameter 13 is the WHERE id, so an entity
        // whose id has no row changes nothing and raises no error.
        return "UPDATE OR ABORT `aggregation_documents` SET `id` = ?,`name` = ?,`status` = ?,`aggregationType` = ?,`createdAt` = ?,`synced` = ?,`serverKitusCount` = ?,`serverUnitsCount` = ?,`contentLoaded` = ?,`expectedKiguCount` = ?,`skipNestingPrompt` = ?,`skipNestingPromptEnter` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull SupportSQLiteStatement statement,
          @NonNull AggregationDocument entity) {
        if (entity.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.id);
        }
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
        if (entity.status == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.status);
        }
        if (entity.aggregationType == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.aggregationType);
        }
        statement.bindLong(5, entity.createdAt);
        final int _tmp = entity.synced ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.serverKitusCount);
        statement.bindLong(8, entity.serverUnitsCount);
        final int _tmp_1 = entity.contentLoaded ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        statement.bindLong(10, entity.expectedKiguCount);
        final int _tmp_2 = entity.skipNestingPrompt ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.skipNestingPromptEnter ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        // Parameter 13 takes the same entity.id as parameter 1, so this path never moves a row to
        // a new key.
        if (entity.id == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.id);
        }
      }
    };
    // A single compiled statement is shared across calls. Each acquire must be paired with a
    // release, or later calls compile a new one.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM aggregation_documents";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AggregationDocument document) {
    // Throws if called from inside a suspending (coroutine) transaction, where this blocking call
    // would not join that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAggregationDocument.insert(document);
      // The transaction is marked successful only after the insert returns. If the insert throws,
      // endTransaction in finally rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AggregationDocument document) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAggregationDocument.handle(document);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AggregationDocument document) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAggregationDocument.handle(document);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released only after it ends, so
    // it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every document row. Kitu rows point to documents through a foreign key declared ON
      // DELETE CASCADE.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public AggregationDocument getOpenDocument() {
    // The 'open' literal must stay in step with AggregationDocument.isOpen() and its default
    // status. With LIMIT 1 and createdAt DESC, the newest open row wins.
    final String _sql = "SELECT * FROM aggregation_documents WHERE status = 'open' ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments mean the cursor is not copied and no cancellation signal is
    // attached.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name before any row is read. A missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAggregationType = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregationType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfServerKitusCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverKitusCount");
      final int _cursorIndexOfServerUnitsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUnitsCount");
      final int _cursorIndexOfContentLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "contentLoaded");
      final int _cursorIndexOfExpectedKiguCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedKiguCount");
      final int _cursorIndexOfSkipNestingPrompt = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPrompt");
      final int _cursorIndexOfSkipNestingPromptEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPromptEnter");
      final AggregationDocument _result;
      // No matching row gives null, so callers must handle a null document.
      if (_cursor.moveToFirst()) {
        _result = new AggregationDocument();
        // A stored NULL id is copied through as null, even though the field is declared @NonNull.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAggregationType)) {
          _result.aggregationType = null;
        } else {
          _result.aggregationType = _cursor.getString(_cursorIndexOfAggregationType);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSynced);
        // Any nonzero stored value reads as true, not only 1.
        _result.synced = _tmp != 0;
        _result.serverKitusCount = _cursor.getInt(_cursorIndexOfServerKitusCount);
        _result.serverUnitsCount = _cursor.getInt(_cursorIndexOfServerUnitsCount);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfContentLoaded);
        _result.contentLoaded = _tmp_1 != 0;
        _result.expectedKiguCount = _cursor.getInt(_cursorIndexOfExpectedKiguCount);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSkipNestingPrompt);
        _result.skipNestingPrompt = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSkipNestingPromptEnter);
        _result.skipNestingPromptEnter = _tmp_3 != 0;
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
  public List<AggregationDocument> getAll() {
    final String _sql = "SELECT * FROM aggregation_documents ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAggregationType = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregationType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfServerKitusCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverKitusCount");
      final int _cursorIndexOfServerUnitsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUnitsCount");
      final int _cursorIndexOfContentLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "contentLoaded");
      final int _cursorIndexOfExpectedKiguCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedKiguCount");
      final int _cursorIndexOfSkipNestingPrompt = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPrompt");
      final int _cursorIndexOfSkipNestingPromptEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPromptEnter");
      // The list is sized to the row count and keeps query order, newest first. An empty table
      // gives an empty list, never null.
      final List<AggregationDocument> _result = new ArrayList<AggregationDocument>(_cursor.getCount());
      // Each row gets a new entity, so the constructor's random id and timestamp are always
      // overwritten by the stored values.
      while (_cursor.moveToNext()) {
        final AggregationDocument _item;
        _item = new AggregationDocument();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _item.status = null;
        } else {
          _item.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAggregationType)) {
          _item.aggregationType = null;
        } else {
          _item.aggregationType = _cursor.getString(_cursorIndexOfAggregationType);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSynced);
        _item.synced = _tmp != 0;
        _item.serverKitusCount = _cursor.getInt(_cursorIndexOfServerKitusCount);
        _item.serverUnitsCount = _cursor.getInt(_cursorIndexOfServerUnitsCount);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfContentLoaded);
        _item.contentLoaded = _tmp_1 != 0;
        _item.expectedKiguCount = _cursor.getInt(_cursorIndexOfExpectedKiguCount);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSkipNestingPrompt);
        _item.skipNestingPrompt = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSkipNestingPromptEnter);
        _item.skipNestingPromptEnter = _tmp_3 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AggregationDocument getById(final String id) {
    final String _sql = "SELECT * FROM aggregation_documents WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL makes the condition "id = NULL", which SQL treats as never true. A null id
    // therefore returns null, not an error.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAggregationType = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregationType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
      final int _cursorIndexOfServerKitusCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverKitusCount");
      final int _cursorIndexOfServerUnitsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUnitsCount");
      final int _cursorIndexOfContentLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "contentLoaded");
      final int _cursorIndexOfExpectedKiguCount = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedKiguCount");
      final int _cursorIndexOfSkipNestingPrompt = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPrompt");
      final int _cursorIndexOfSkipNestingPromptEnter = CursorUtil.getColumnIndexOrThrow(_cursor, "skipNestingPromptEnter");
      final AggregationDocument _result;
      if (_cursor.moveToFirst()) {
        _result = new AggregationDocument();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.status = null;
        } else {
          _result.status = _cursor.getString(_cursorIndexOfStatus);
        }
        if (_cursor.isNull(_cursorIndexOfAggregationType)) {
          _result.aggregationType = null;
        } else {
          _result.aggregationType = _cursor.getString(_cursorIndexOfAggregationType);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSynced);
        _result.synced = _tmp != 0;
        _result.serverKitusCount = _cursor.getInt(_cursorIndexOfServerKitusCount);
        _result.serverUnitsCount = _cursor.getInt(_cursorIndexOfServerUnitsCount);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfContentLoaded);
        _result.contentLoaded = _tmp_1 != 0;
        _result.expectedKiguCount = _cursor.getInt(_cursorIndexOfExpectedKiguCount);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSkipNestingPrompt);
        _result.skipNestingPrompt = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSkipNestingPromptEnter);
        _result.skipNestingPromptEnter = _tmp_3 != 0;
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
  public int getKitusCount(final String docId) {
    final String _sql = "SELECT COUNT(*) FROM aggregation_kitus WHERE documentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (docId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row. The 0 branch only covers an empty cursor. A null
      // docId matches nothing and counts 0.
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

  @Override
  public int getUnitsCount(final String docId) {
    final String _sql = "SELECT COUNT(*) FROM aggregation_units WHERE documentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (docId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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

  // No type converters are required, because every persisted field is a String, long, int or
  // boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
