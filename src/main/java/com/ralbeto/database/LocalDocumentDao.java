/*
 * Room access to local_documents. insert returns the generated id, and update and delete work by
 * primary key. The queries list documents newest first, fetch one by local or server id, and find
 * documents not yet synced.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface LocalDocumentDao {

    @Insert
    long insert(LocalDocument document);

    @Update
    void update(LocalDocument document);

    @Delete
    void delete(LocalDocument document);

    @Query("SELECT * FROM local_documents ORDER BY createdAt DESC")
    List<LocalDocument> getAllDocuments();

    @Query("SELECT * FROM local_documents WHERE id = :id")
    LocalDocument getDocumentById(long id);

    /** Documents created on this device that the server doesn't know yet. */
    @Query("SELECT * FROM local_documents WHERE synced = 0 AND (serverId IS NULL OR serverId = '')")
    List<LocalDocument> getUnsyncedDocuments();

    /**
     * Setting serverId here also takes the row out of getUnsyncedDocuments, which only returns
     * rows whose serverId is null or empty.
     */
    @Query("UPDATE local_documents SET serverId = :serverId, synced = 1 WHERE id = :id")
    void markAsSynced(long id, String serverId);

    @Query("SELECT * FROM local_documents WHERE serverId = :serverId LIMIT 1")
    LocalDocument getByServerId(String serverId);
}
