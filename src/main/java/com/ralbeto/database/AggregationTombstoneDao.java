/*
 * Room access to records of deleted KITUs and units, keyed by the deleted entity's id. They can be
 * listed oldest first overall or for one document, and cleared by a list of ids, by document or
 * all at once.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AggregationTombstoneDao {
    /**
     * Inserting a second tombstone for the same entityId throws, because entityId is the primary
     * key.
     */
    @Insert
    void insert(AggregationTombstone tombstone);

    @Query("SELECT * FROM aggregation_tombstones ORDER BY createdAt ASC")
    List<AggregationTombstone> getAll();

    @Query("SELECT * FROM aggregation_tombstones WHERE documentId = :docId ORDER BY createdAt ASC")
    List<AggregationTombstone> getByDocument(String docId);

    @Query("DELETE FROM aggregation_tombstones WHERE entityId IN (:ids)")
    void deleteByIds(List<String> ids);

    @Query("DELETE FROM aggregation_tombstones")
    void deleteAll();

    @Query("SELECT DISTINCT documentId FROM aggregation_tombstones")
    List<String> getDocumentIdsWithTombstones();

    @Query("DELETE FROM aggregation_tombstones WHERE documentId = :docId")
    void deleteByDocument(String docId);

    /**
     * Yields only 0 or 1, since entityId is the primary key.
     */
    @Query("SELECT COUNT(*) FROM aggregation_tombstones WHERE entityId = :entityId")
    int countById(String entityId);
}
