package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface CollectionDao {

    @Insert
    long insert(Collection collection);

    @Query("SELECT * FROM collections WHERE id = :id")
    Collection getCollectionById(long id);

    /**
     * syncedDate goes through Converters and is stored as epoch milliseconds.
     */
    @Query("UPDATE collections SET synced = 1, syncedDate = :syncedDate WHERE id = :id")
    void markAsSynced(long id, Date syncedDate);

    /** Every collection, newest first (HistoryActivity). */
    @Query("SELECT * FROM collections ORDER BY createdDate DESC")
    List<Collection> getAllCollections();
}
