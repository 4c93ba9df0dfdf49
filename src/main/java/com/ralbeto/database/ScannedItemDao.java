/*
 * Room access to scanned_items, where a scan is grouped by local_document_id or by collection_id,
 * with 0 meaning outside a document or collection. Lists come newest first by scan_date. The
 * synced flag drives the sync queries: the unsynced reads select rows with synced = 0, and
 * markAllSyncedByDocument and markAsSynced set it to 1.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ScannedItemDao {

    /**
     * Returns the row id made by autoGenerate, the value later update and markAsSynced calls need
     * in id.
     */
    @Insert
    long insert(ScannedItem item);

    @Update
    void update(ScannedItem item);

    @Query("SELECT * FROM scanned_items WHERE local_document_id = :documentId ORDER BY scan_date DESC")
    List<ScannedItem> getItemsByDocument(long documentId);

    @Query("SELECT * FROM scanned_items WHERE local_document_id = :documentId AND synced = 0 ORDER BY scan_date DESC")
    List<ScannedItem> getUnsyncedItemsByDocument(long documentId);

    @Query("SELECT COUNT(*) FROM scanned_items WHERE local_document_id = :documentId AND synced = 0")
    int getUnsyncedCountByDocument(long documentId);

    /**
     * Sets synced on every row of the document, not only those earlier returned as unsynced.
     */
    @Query("UPDATE scanned_items SET synced = 1 WHERE local_document_id = :documentId")
    void markAllSyncedByDocument(long documentId);

    @Query("SELECT COUNT(*) FROM scanned_items WHERE local_document_id = :documentId")
    int getCountByDocument(long documentId);

    @Delete
    void delete(ScannedItem item);

    @Query("DELETE FROM scanned_items WHERE local_document_id = :documentId")
    void deleteByDocument(long documentId);

    /**
     * Removes every row with that exact code in the document, so repeated scans of one code go
     * together.
     */
    @Query("DELETE FROM scanned_items WHERE local_document_id = :documentId AND code = :code")
    void deleteByDocumentAndCode(long documentId, String code);

    /**
     * The argument goes to LIKE, so any % or _ wildcards come from the caller. DISTINCT returns
     * each document id once, and matching rows outside a document add the id 0.
     */
    @Query("SELECT DISTINCT local_document_id FROM scanned_items WHERE code LIKE :code")
    List<Long> findDocumentIdsByCodeLike(String code);

    @Query("DELETE FROM scanned_items")
    void deleteAll();

    // ========== для коллекций (справочники) ==========

    @Query("SELECT * FROM scanned_items ORDER BY scan_date DESC LIMIT :limit")
    List<ScannedItem> getRecentItems(int limit);

    /**
     * With collectionId 0 this returns every scan kept outside a collection, since 0 marks
     * "outside".
     */
    @Query("SELECT * FROM scanned_items WHERE collection_id = :collectionId ORDER BY scan_date DESC")
    List<ScannedItem> getItemsByCollection(long collectionId);

    @Query("DELETE FROM scanned_items WHERE collection_id = :collectionId")
    void deleteByCollection(long collectionId);

    @Query("DELETE FROM scanned_items WHERE collection_id = :collectionId AND code = :code")
    void deleteByCollectionAndCode(long collectionId, String code);

    @Query("SELECT COUNT(*) FROM scanned_items WHERE collection_id = :collectionId")
    int getCountByCollection(long collectionId);

    @Query("SELECT * FROM scanned_items ORDER BY scan_date DESC")
    List<ScannedItem> getAllItems();

    @Query("UPDATE scanned_items SET synced = 1 WHERE id = :id")
    void markAsSynced(long id);

    @Query("SELECT * FROM scanned_items WHERE synced = 0")
    List<ScannedItem> getUnsyncedItems();
}
