/*
 * Room access to verification_documents. insert returns the generated id and update rewrites a
 * whole row by id. The queries list documents newest first or fetch one by local or server id.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface VerificationDocumentDao {

    @Insert
    long insert(VerificationDocument document);

    @Update
    void update(VerificationDocument document);

    @Query("SELECT * FROM verification_documents ORDER BY createdAt DESC")
    List<VerificationDocument> getAll();

    @Query("SELECT * FROM verification_documents WHERE id = :id")
    VerificationDocument getById(long id);

    /**
     * If several rows share a serverId, LIMIT 1 returns just one of them; if none does, the result
     * is null.
     */
    @Query("SELECT * FROM verification_documents WHERE serverId = :serverId LIMIT 1")
    VerificationDocument getByServerId(String serverId);
}
