/*
 * Room access to verification_scan_results, always scoped to one document or one row. It inserts a
 * scan, lists all scans of a document or only one resultType, and deletes scans by document or by
 * id.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface VerificationScanResultDao {

    @Insert
    long insert(VerificationScanResult result);

    /** Newest first, as the list shows them. */
    @Query("SELECT * FROM verification_scan_results WHERE documentId = :documentId ORDER BY scanDate DESC, id DESC")
    List<VerificationScanResult> getByDocument(long documentId);

    /**
     * The three filtered queries match resultType strings literally. A scan stored with any other
     * value appears only in getByDocument.
     */
    @Query("SELECT * FROM verification_scan_results WHERE documentId = :documentId AND resultType = 'matched'")
    List<VerificationScanResult> getMatchedByDocument(long documentId);

    @Query("SELECT * FROM verification_scan_results WHERE documentId = :documentId AND resultType = 'not_found'")
    List<VerificationScanResult> getNotFoundByDocument(long documentId);

    @Query("SELECT * FROM verification_scan_results WHERE documentId = :documentId AND resultType = 'duplicate'")
    List<VerificationScanResult> getDuplicatesByDocument(long documentId);

    /**
     * Removes every scan of the document in one statement and leaves the document row itself in
     * place.
     */
    @Query("DELETE FROM verification_scan_results WHERE documentId = :documentId")
    void deleteByDocument(long documentId);

    @Query("DELETE FROM verification_scan_results WHERE id = :id")
    void deleteById(long id);
}
