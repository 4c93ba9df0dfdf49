/*
 * Room access to aggregation_units. It inserts, updates and deletes single units, reads them by
 * id, by КИТУ, or by document and code, counts them per КИТУ or per document, lists the documents
 * that hold a matching code, and deletes units in bulk by document or КИТУ.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AggregationUnitDao {

    /** Throws SQLiteConstraintException when the document already holds this code. */
    @Insert
    void insert(AggregationUnit unit);

    @Update
    void update(AggregationUnit unit);

    @Delete
    void delete(AggregationUnit unit);

    @Query("SELECT * FROM aggregation_units WHERE id = :id")
    AggregationUnit getById(String id);

    /** Newest first, as the list shows them. */
    @Query("SELECT * FROM aggregation_units WHERE kituId = :kituId ORDER BY createdAt DESC")
    List<AggregationUnit> getByKitu(String kituId);

    @Query("SELECT COUNT(*) FROM aggregation_units WHERE kituId = :kituId")
    int getCountByKitu(String kituId);

    @Query("SELECT COUNT(*) FROM aggregation_units WHERE documentId = :documentId")
    int getCountByDocument(String documentId);

    /**
     * The unique index on (documentId, code) means at most one row can match. The method returns
     * null when the document has no such code, so callers can test before inserting.
     */
    @Query("SELECT * FROM aggregation_units WHERE documentId = :documentId AND code = :code LIMIT 1")
    AggregationUnit findByCode(String documentId, String code);

    /**
     * codePattern goes straight into SQL LIKE, so the caller supplies any % or _ wildcards.
     * DISTINCT returns each document once even when several of its units match.
     */
    @Query("SELECT DISTINCT documentId FROM aggregation_units WHERE code LIKE :codePattern")
    List<String> findDocumentIdsByCodeLike(String codePattern);

    @Query("DELETE FROM aggregation_units WHERE documentId = :documentId")
    void deleteByDocument(String documentId);

    @Query("DELETE FROM aggregation_units WHERE kituId = :kituId")
    void deleteByKitu(String kituId);
}
