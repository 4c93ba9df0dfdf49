/*
 * Room access to aggregation document rows: insert, update and delete of one row, a wipe of the
 * table, reads newest first or by id, and live row counts of the KITUs and units that belong to
 * one document.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AggregationDocumentDao {

    @Insert
    void insert(AggregationDocument document);

    @Delete
    void delete(AggregationDocument document);

    @Update
    void update(AggregationDocument document);

    @Query("DELETE FROM aggregation_documents")
    void deleteAll();

    /**
     * Gives the newest row with status 'open', or null when there is none; any older open rows are
     * skipped.
     */
    @Query("SELECT * FROM aggregation_documents WHERE status = 'open' ORDER BY createdAt DESC LIMIT 1")
    AggregationDocument getOpenDocument();

    @Query("SELECT * FROM aggregation_documents ORDER BY createdAt DESC")
    List<AggregationDocument> getAll();

    @Query("SELECT * FROM aggregation_documents WHERE id = :id")
    AggregationDocument getById(String id);

    /**
     * Counted straight from the child table, so it can differ from the serverKitusCount stored on
     * the document.
     */
    @Query("SELECT COUNT(*) FROM aggregation_kitus WHERE documentId = :docId")
    int getKitusCount(String docId);

    @Query("SELECT COUNT(*) FROM aggregation_units WHERE documentId = :docId")
    int getUnitsCount(String docId);
}
