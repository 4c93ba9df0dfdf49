/*
 * Room access to receiving_items, where each row belongs to one receiving document and sits either
 * at the root (parentId null) or inside a box row. Root and per-box lists come newest scan first,
 * while the full-document list comes oldest first. The sum queries add only the count of unit
 * rows, so box rows never add to a scan total. findRootUnit and findUnitInParent locate an
 * existing unit by barcode in one exact place, so a repeated scan can raise that row's count
 * instead of adding a row.
 */
package com.ralbeto.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ReceivingItemDao {

    /**
     * REPLACE overwrites a row whose id already exists instead of failing; because id defaults to
     * a fresh UUID, this happens only when an already stored object is inserted again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ReceivingItem item);

    @Update
    void update(ReceivingItem item);

    @Delete
    void delete(ReceivingItem item);

    /**
     * Only the named row is removed; rows whose parentId points at it stay, because parentId has
     * no foreign key and no cascade.
     */
    @Query("DELETE FROM receiving_items WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM receiving_items WHERE documentId = :documentId")
    void deleteAllInDocument(String documentId);

    @Query("DELETE FROM receiving_items")
    void deleteAll();

    @Query("SELECT * FROM receiving_items WHERE id = :id LIMIT 1")
    ReceivingItem getById(String id);

    /** Корневые элементы приёмки (parentId IS NULL) — УИТ и короба. */
    @Query("SELECT * FROM receiving_items WHERE documentId = :documentId AND parentId IS NULL " +
           "ORDER BY lastScanAt DESC")
    List<ReceivingItem> getRoot(String documentId);

    /** Дети короба (УИТ внутри короба). */
    @Query("SELECT * FROM receiving_items WHERE documentId = :documentId AND parentId = :parentId " +
           "ORDER BY lastScanAt DESC")
    List<ReceivingItem> getByParent(String documentId, String parentId);

    /**
     * Ищет корневой УИТ с заданным баркодом в рамках приёмки.
     * Возвращает первый найденный или null.
     */
    @Query("SELECT * FROM receiving_items WHERE documentId = :documentId " +
           "AND parentId IS NULL AND type = 'unit' AND barcode = :barcode LIMIT 1")
    ReceivingItem findRootUnit(String documentId, String barcode);

    /**
     * Ищет УИТ по баркоду внутри указанного короба.
     */
    @Query("SELECT * FROM receiving_items WHERE documentId = :documentId " +
           "AND parentId = :parentId AND type = 'unit' AND barcode = :barcode LIMIT 1")
    ReceivingItem findUnitInParent(String documentId, String parentId, String barcode);

    /** Сумма отсканированного количества УИТ в коробе. */
    @Query("SELECT COALESCE(SUM(count), 0) FROM receiving_items " +
           "WHERE parentId = :parentId AND type = 'unit'")
    int sumScansInParent(String parentId);

    /** Сумма отсканированного количества УИТ в корне. */
    @Query("SELECT COALESCE(SUM(count), 0) FROM receiving_items " +
           "WHERE documentId = :documentId AND parentId IS NULL AND type = 'unit'")
    int sumScansRoot(String documentId);

    /**
     * Totals unit counts at the root and in all boxes together: a root unit with count 2 plus a
     * boxed unit with count 3 gives 5, and COALESCE gives 0 for a document with no units.
     */
    @Query("SELECT COALESCE(SUM(count), 0) FROM receiving_items " +
           "WHERE documentId = :documentId AND type = 'unit'")
    int sumAllScansInDocument(String documentId);

    /**
     * Counts root rows of both types, so one box and one unit give 2 whatever their count fields
     * hold.
     */
    @Query("SELECT COUNT(*) FROM receiving_items WHERE documentId = :documentId AND parentId IS NULL")
    int countRoot(String documentId);

    /**
     * Filters by parentId alone, unlike getByParent, so it counts every row pointing at that box
     * id whatever its type.
     */
    @Query("SELECT COUNT(*) FROM receiving_items WHERE parentId = :parentId")
    int countChildren(String parentId);

    /**
     * Counts rows rather than scans, boxes and their children included.
     */
    @Query("SELECT COUNT(*) FROM receiving_items WHERE documentId = :documentId")
    int countAllInDocument(String documentId);

    /** Все записи приёмки. */
    @Query("SELECT * FROM receiving_items WHERE documentId = :documentId ORDER BY lastScanAt ASC")
    List<ReceivingItem> getAllInDocument(String documentId);
}
