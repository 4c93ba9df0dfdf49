/*
 * Room access to KITU rows, each tied to a document through documentId, whose foreign key with
 * CASCADE also removes them when their document is deleted. Rows can be read newest first per
 * document, fetched by id or by exact code within a document, counted, and removed one at a time,
 * per document or all together.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AggregationKituDao {

    /**
     * Uses Room's default abort strategy, so inserting a row whose id already exists throws.
     */
    @Insert
    void insert(AggregationKitu kitu);

    /**
     * Delete and update match the row by its id; a KITU whose id is not stored changes nothing and
     * raises no error.
     */
    @Delete
    void delete(AggregationKitu kitu);

    @Update
    void update(AggregationKitu kitu);

    /**
     * Clears the KITUs of every document; deleteByDocument limits this to one.
     */
    @Query("DELETE FROM aggregation_kitus")
    void deleteAll();

    /**
     * Returns an empty list, not null, when the document has no KITUs.
     */
    @Query("SELECT * FROM aggregation_kitus WHERE documentId = :documentId ORDER BY createdAt DESC")
    List<AggregationKitu> getByDocument(String documentId);

    @Query("SELECT * FROM aggregation_kitus WHERE id = :id")
    AggregationKitu getById(String id);

    @Query("DELETE FROM aggregation_kitus WHERE documentId = :documentId")
    void deleteByDocument(String documentId);

    /**
     * Compares the full stored code exactly, including any leading separator that getShortCode
     * strips, and returns null when nothing matches.
     */
    @Query("SELECT * FROM aggregation_kitus WHERE documentId = :documentId AND code = :code")
    AggregationKitu getByCode(String documentId, String code);

    /**
     * Counts KITUs at every nesting depth, since parentKituId is not filtered.
     */
    @Query("SELECT COUNT(*) FROM aggregation_kitus WHERE documentId = :documentId")
    int getCountByDocument(String documentId);

    /** Root KITUs (no parent) for a document */
    @Query("SELECT * FROM aggregation_kitus WHERE documentId = :documentId AND (parentKituId IS NULL OR parentKituId = '') ORDER BY createdAt ASC")
    List<AggregationKitu> getRoots(String documentId);

    /** Children of a specific KITU */
    @Query("SELECT * FROM aggregation_kitus WHERE parentKituId = :parentId ORDER BY createdAt ASC")
    List<AggregationKitu> getChildren(String parentId);

    /** Count children of a KITU */
    @Query("SELECT COUNT(*) FROM aggregation_kitus WHERE parentKituId = :parentId")
    int getChildCount(String parentId);

    /** Count incomplete (in-progress) children of a KITU */
    @Query("SELECT COUNT(*) FROM aggregation_kitus WHERE parentKituId = :parentId AND status = 'in-progress'")
    int getIncompleteChildCount(String parentId);

    /** Поиск документов-агрегаций по частичному совпадению кода корневого KITU */
    @Query("SELECT DISTINCT documentId FROM aggregation_kitus WHERE code LIKE :codePattern AND (parentKituId IS NULL OR parentKituId = '')")
    List<String> findDocumentIdsByCodeLike(String codePattern);
}
