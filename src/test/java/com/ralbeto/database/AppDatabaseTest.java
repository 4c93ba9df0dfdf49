package com.ralbeto.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** DAO rules the jobs rest on, on the database as the app opens it (on the main thread, like the collection screen). */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private final AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void clear() {
        // The instance outlives the test, so other tests start from empty tables.
        db.clearAllTables();
    }

    private AggregationDocument aggregationDoc(String status, long createdAt) {
        AggregationDocument d = new AggregationDocument();
        d.status = status;
        d.createdAt = createdAt;
        db.aggregationDocumentDao().insert(d);
        return d;
    }

    @Test
    public void openDocumentIsTheNewestOpenOne() {
        AggregationDocument older = aggregationDoc("open", 1000);
        AggregationDocument newer = aggregationDoc("open", 2000);
        aggregationDoc("closed", 3000);
        assertEquals(newer.id, db.aggregationDocumentDao().getOpenDocument().id);

        newer.status = "closed";
        db.aggregationDocumentDao().update(newer);
        assertEquals(older.id, db.aggregationDocumentDao().getOpenDocument().id);
    }

    @Test
    public void unitsAreCountedPerKituAndDocumentAndUniquePerDocument() {
        AggregationDocument doc = aggregationDoc("open", 1000);
        AggregationKitu kitu = new AggregationKitu();
        kitu.documentId = doc.id;
        kitu.code = "KITU";
        db.aggregationKituDao().insert(kitu);
        for (String code : new String[] {"A", "B"}) {
            AggregationUnit u = new AggregationUnit();
            u.kituId = kitu.id;
            u.documentId = doc.id;
            u.code = code;
            db.aggregationUnitDao().insert(u);
        }
        assertEquals(2, db.aggregationUnitDao().getCountByKitu(kitu.id));
        assertEquals(2, db.aggregationDocumentDao().getUnitsCount(doc.id));
        assertEquals(1, db.aggregationDocumentDao().getKitusCount(doc.id));

        AggregationUnit dup = new AggregationUnit();
        dup.kituId = kitu.id;
        dup.documentId = doc.id;
        dup.code = "A";
        assertThrows(SQLiteConstraintException.class, () -> db.aggregationUnitDao().insert(dup));
        assertEquals("A", db.aggregationUnitDao().findByCode(doc.id, "A").code);
    }

    @Test
    public void tombstonesStayUntilPurgedAndHideDeletedKiguSizes() {
        AggregationTombstone t = new AggregationTombstone();
        t.documentId = "doc";
        t.type = AggregationTombstone.TYPE_UNIT;
        t.entityId = "unit-1";
        db.aggregationTombstoneDao().insert(t);
        assertEquals(1, db.aggregationTombstoneDao().countById("unit-1"));
        assertEquals(Collections.singletonList("doc"), db.aggregationTombstoneDao().getDocumentIdsWithTombstones());
        db.aggregationTombstoneDao().deleteByIds(Collections.singletonList("unit-1"));
        assertEquals(0, db.aggregationTombstoneDao().countById("unit-1"));

        KiguSize size = new KiguSize();
        size.gtin = "04600000000001";
        size.unitCount = 6;
        size.deleted = true;
        size.dirty = true;
        db.kiguSizeDao().upsert(size);
        assertNull(db.kiguSizeDao().getByGtinAlive(size.gtin));
        assertTrue(db.kiguSizeDao().getAllAlive().isEmpty());
        assertEquals(1, db.kiguSizeDao().getDirty().size());
        assertEquals(6, db.kiguSizeDao().getByGtinRaw(size.gtin).unitCount);
    }

    private ReceivingItem receivingItem(String documentId, String parentId, String type, int count) {
        ReceivingItem item = new ReceivingItem();
        item.documentId = documentId;
        item.parentId = parentId;
        item.type = type;
        item.count = count;
        db.receivingItemDao().insert(item);
        return item;
    }

    @Test
    public void receivingSumsCountScansAndDeletingTheDocumentDropsItsItems() {
        ReceivingDocument doc = new ReceivingDocument();
        doc.name = "Приёмка";
        db.receivingDocumentDao().insert(doc);
        receivingItem(doc.id, null, ReceivingItem.TYPE_UNIT, 2);
        ReceivingItem box = receivingItem(doc.id, null, ReceivingItem.TYPE_BOX, 1);
        receivingItem(doc.id, box.id, ReceivingItem.TYPE_UNIT, 3);

        assertEquals(2, db.receivingItemDao().sumScansRoot(doc.id));
        assertEquals(3, db.receivingItemDao().sumScansInParent(box.id));
        assertEquals(5, db.receivingItemDao().sumAllScansInDocument(doc.id));
        assertEquals(2, db.receivingItemDao().countRoot(doc.id));
        assertEquals("Приёмка", db.receivingDocumentDao().getById(doc.id).name);

        db.receivingDocumentDao().deleteById(doc.id);
        assertEquals(0, db.receivingItemDao().countAllInDocument(doc.id));
    }

    @Test
    public void verificationResultsAreSplitByTypeAndCodesBelongToTheVerificationDocument() {
        VerificationDocument doc = new VerificationDocument();
        doc.name = "Сверка";
        long docId = db.verificationDocumentDao().insert(doc);
        VerificationCode code = new VerificationCode();
        code.documentId = docId;
        code.code = "A";
        db.verificationCodeDao().insert(code);
        assertEquals(1, db.verificationCodeDao().getCountByDocument(docId));

        String[][] scans = {{"A", "matched"}, {"X", "not_found"}, {"A", "duplicate"}};
        for (int i = 0; i < scans.length; i++) {
            VerificationScanResult r = new VerificationScanResult();
            r.documentId = docId;
            r.code = scans[i][0];
            r.resultType = scans[i][1];
            r.scanDate = new Date(1000L * i);
            db.verificationScanResultDao().insert(r);
        }
        assertEquals("A", db.verificationScanResultDao().getMatchedByDocument(docId).get(0).code);
        assertEquals("X", db.verificationScanResultDao().getNotFoundByDocument(docId).get(0).code);
        assertEquals(1, db.verificationScanResultDao().getDuplicatesByDocument(docId).size());
        List<VerificationScanResult> all = db.verificationScanResultDao().getByDocument(docId);
        assertEquals("duplicate", all.get(0).resultType); // newest first
        assertEquals(new Date(0), all.get(2).scanDate);
        assertFalse(db.verificationDocumentDao().getById(docId).isClosed());
    }
}
