/*
 * Room access to verification_codes, the expected codes of a verification document, each with a
 * scanned flag. Progress is getScannedCountByDocument measured against getCountByDocument.
 * resetScannedByDocument clears every flag, so the same document can be checked again without
 * reloading its codes.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface VerificationCodeDao {
    @Insert
    long insert(VerificationCode code);

    @Update
    void update(VerificationCode code);

    @Query("SELECT * FROM verification_codes WHERE documentId = :docId")
    List<VerificationCode> getByDocument(long docId);

    @Query("SELECT * FROM verification_codes WHERE documentId = :docId AND scanned = 0")
    List<VerificationCode> getUnscannedByDocument(long docId);

    /**
     * Returns a single row, or null when the code is not in that document.
     */
    @Query("SELECT * FROM verification_codes WHERE documentId = :docId AND code = :code")
    VerificationCode findByDocumentAndCode(long docId, String code);

    @Query("SELECT COUNT(*) FROM verification_codes WHERE documentId = :docId AND scanned = 1")
    int getScannedCountByDocument(long docId);

    @Query("SELECT COUNT(*) FROM verification_codes WHERE documentId = :docId")
    int getCountByDocument(long docId);

    @Query("UPDATE verification_codes SET scanned = 0 WHERE documentId = :docId")
    void resetScannedByDocument(long docId);

    @Query("DELETE FROM verification_codes WHERE documentId = :docId")
    void deleteByDocument(long docId);

    @Query("DELETE FROM verification_codes")
    void deleteAll();

    // Поиск документов по шаблону кода
    @Query("SELECT DISTINCT documentId FROM verification_codes WHERE code LIKE :code")
    List<Long> findDocumentIdsByCodeLike(String code);
}
