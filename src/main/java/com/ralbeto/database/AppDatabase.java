/*
 * Declares the Room database over all listed entities and stores Date columns through Converters.
 * getInstance hands out one shared instance. Each abstract DAO accessor is generated by Room and
 * works on that instance, so callers get their DAOs from it rather than opening the database
 * themselves.
 */
package com.ralbeto.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The app's single Room database, one instance per process. Main-thread queries are allowed
 * because the collection screen (CollectionActivity/CollectionManager) queries on the UI thread.
 */
@Database(entities = {
        AggregationDocument.class, AggregationKitu.class, AggregationUnit.class, AggregationTombstone.class,
        Announcement.class, Collection.class, KiguGtin.class, KiguSize.class, LocalDocument.class,
        ReceivingDocument.class, ReceivingItem.class, ScannedItem.class, SetGtinCache.class, UnitGtin.class,
        VerificationCode.class, VerificationDocument.class, VerificationScanResult.class
}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    // The field is volatile, so a thread that reads a non-null reference also sees the fully built
    // database object.
    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        // This is double-checked locking. The outer test keeps later calls free of the lock. The
        // inner test, inside the lock, stops two threads that both saw null from building two
        // databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not hold on to
                    // whichever Activity called it first.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "tsd_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract AggregationDocumentDao aggregationDocumentDao();
    public abstract AggregationKituDao aggregationKituDao();
    public abstract AggregationTombstoneDao aggregationTombstoneDao();
    public abstract AggregationUnitDao aggregationUnitDao();
    public abstract AnnouncementDao announcementDao();
    public abstract CollectionDao collectionDao();
    public abstract KiguGtinDao kiguGtinDao();
    public abstract KiguSizeDao kiguSizeDao();
    public abstract LocalDocumentDao localDocumentDao();
    public abstract ReceivingDocumentDao receivingDocumentDao();
    public abstract ReceivingItemDao receivingItemDao();
    public abstract ScannedItemDao scannedItemDao();
    public abstract SetGtinCacheDao setGtinCacheDao();
    public abstract UnitGtinDao unitGtinDao();
    public abstract VerificationCodeDao verificationCodeDao();
    public abstract VerificationDocumentDao verificationDocumentDao();
    public abstract VerificationScanResultDao verificationScanResultDao();
}
