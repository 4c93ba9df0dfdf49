/*
 * Room access to receiving_documents. It inserts and updates single rows, deletes one or all, and
 * lists rows newest first or fetches one by id.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ReceivingDocumentDao {

    /** REPLACE deletes the old row first, and its receiving_items with it: rename through update(). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReceivingDocument doc);

    @Update
    void update(ReceivingDocument doc);

    @Query("DELETE FROM receiving_documents WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM receiving_documents")
    void deleteAll();

    /**
     * createdAt holds epoch milliseconds, so DESC puts the most recently created document first.
     */
    @Query("SELECT * FROM receiving_documents ORDER BY createdAt DESC")
    List<ReceivingDocument> getAll();

    /**
     * Returns null when no document has this id.
     */
    @Query("SELECT * FROM receiving_documents WHERE id = :id LIMIT 1")
    ReceivingDocument getById(String id);
}
