package com.ralbeto.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Локальная сущность скана для Room
 */
@Entity(tableName = "scanned_items")
public class ScannedItem {
    /**
     * Leave id at 0 before insert and the database assigns the next value.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "user_id")
    public String userId;

    @ColumnInfo(name = "code")
    public String code;

    @ColumnInfo(name = "product_name")
    public String productName;

    // Тип упаковки
    @ColumnInfo(name = "package_type")
    public String packageType;

    @ColumnInfo(name = "product_status")
    public String productStatus;

    // Название владельца карточки
    @ColumnInfo(name = "owner_name")
    public String ownerName;

    // ИНН владельца карточки
    @ColumnInfo(name = "owner_inn")
    public String ownerInn;

    // КИЗ не прошёл проверку
    @ColumnInfo(name = "kiz_invalid")
    public boolean kizInvalid;

    // Тип скана
    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "gtin")
    public String gtin;

    // Сокращённый код
    @ColumnInfo(name = "short_code")
    public String shortCode;

    @ColumnInfo(name = "is_extra_in_set")
    public boolean isExtraInSet = false;

    // Причина отказа
    @ColumnInfo(name = "extra_reason")
    public String extraReason;

    /**
     * Defaults to the moment the object is constructed. Room can't store a Date directly, so this
     * column needs a Date type converter registered on the database.
     */
    @ColumnInfo(name = "scan_date")
    public Date scanDate = new Date();

    /**
     * Stored as 0 or 1. The sync queries in the DAO select rows with synced = 0 and set it to 1.
     */
    @ColumnInfo(name = "synced")
    public boolean synced = false;

    // ==================== Поля для справочника ====================

    // ID коллекции (0 = вне коллекции)
    @ColumnInfo(name = "collection_id")
    public long collectionId = 0;

    // ID локального документа (0 = вне документа)
    @ColumnInfo(name = "local_document_id")
    public long localDocumentId = 0;

    /**
     * The no-arg constructor keeps the field defaults declared above.
     */
    public ScannedItem() {}
}
