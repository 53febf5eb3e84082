/*
 * Covers the object lifecycle in buckets: typed field setting and reading, saving and refreshing,
 * conflict handling, key validation, queries with paging and counts, body upload and download, and
 * asynchronous callbacks. Most tests register a fresh user so that Kii.user() resolves to the
 * logged-in user. Changes made through one KiiObject reach another copy of the same object only
 * when that copy refreshes from the server.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;

public class KiiObjectTest extends CloudTest {

    @Test
    public void objectCreateRefreshUpdateAndDelete() throws Exception {
        KiiUser user = newUser();
        KiiObject object = user.bucket("notes").object();
        object.set("title", "first");
        object.set("score", 3);
        object.set("tags", new JSONArray().put("a"));
        object.save();
        assertNotNull(object.getObjectId());

        KiiObject copy = KiiObject.createByUri(object.toUri());
        copy.refresh();
        assertEquals("first", copy.getString("title"));
        assertEquals(3, copy.getInt("score"));
        assertEquals("a", copy.getJSONArray("tags", null).getString(0));
        // The key is absent, so getInt returns the supplied default of 7.
        assertEquals(7, copy.getInt("missing", 7));

        copy.set("title", "second");
        // save(false) stores the new title; removing a field then relies on saveAllFields, and the
        // later refresh expects "score" to be gone.
        copy.save(false);
        copy.remove("score");
        copy.saveAllFields(false);
        object.refresh();
        assertEquals("second", object.getString("title"));
        assertFalse(object.has("score"));

        object.delete();
        try {
            copy.refresh();
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void staleETagIsAConflictUnlessOverwriting() throws Exception {
        newUser();
        KiiObject object = Kii.user().bucket("notes").object();
        object.set("n", 1);
        object.save();
        // The second handle points at the same object id and saves n=2, so the first handle still
        // holds the older version.
        KiiObject other = Kii.user().bucket("notes").object(object.getObjectId());
        other.refresh();
        other.set("n", 2);
        other.save(false);

        object.set("n", 3);
        try {
            // Saving the older version without overwrite is expected to raise ConflictException;
            // save(true) then overwrites it, so the other handle reads 3 after refreshing.
            object.save(false);
            fail();
        } catch (ConflictException expected) {
        }
        object.save(true);
        other.refresh();
        assertEquals(3, other.getInt("n"));
    }

    @Test
    public void reservedOrMalformedKeysAreRefused() throws Exception {
        // No user is logged in here and nothing is saved, so each key is rejected in set itself: a
        // reserved underscore name, the empty key, a space, or a slash; fail(key) names any key
        // that got through.
        KiiObject object = Kii.bucket("things").object();
        for (String key : new String[] {"_id", "_created", "", "bad key", "x/y"}) {
            try {
                object.set(key, "v");
                fail(key);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void queryFiltersSortsAndPages() throws Exception {
        newUser();
        KiiBucket bucket = Kii.user().bucket("scores");
        // Creates scores 0 through 4, with even set true for 0, 2 and 4.
        for (int i = 0; i < 5; i++) {
            KiiObject object = bucket.object();
            object.set("score", i);
            object.set("even", i % 2 == 0);
            object.save();
        }
        // Even and greater than 0 matches scores 2 and 4; sorted descending with a limit of 1, the
        // first page holds 4 and the next page holds 2 and reports no further pages.
        KiiQuery query = new KiiQuery(KiiClause.and(KiiClause.equals("even", true),
                KiiClause.greaterThan("score", 0)));
        query.sortByDesc("score");
        query.setLimit(1);
        KiiQueryResult<KiiObject> page = bucket.query(query);
        assertEquals(1, page.getResult().size());
        assertEquals(4, page.getResult().get(0).getInt("score"));
        assertTrue(page.hasNext());
        KiiQueryResult<KiiObject> next = page.getNextQueryResult();
        assertEquals(2, next.getResult().get(0).getInt("score"));
        assertFalse(next.hasNext());

        assertEquals(5, bucket.count());
        // score < 1 or score in {3, 4} matches 0, 3 and 4, giving 3; "not even" matches 1 and 3,
        // giving 2.
        assertEquals(3, bucket.count(new KiiQuery(KiiClause.or(KiiClause.lessThan("score", 1),
                KiiClause.inClause("score", 3, 4)))));
        assertEquals(2, bucket.count(new KiiQuery(KiiClause.not(KiiClause.equals("even", true)))));

        // Deleting the bucket removes all five objects, so the count falls to 0.
        bucket.delete();
        assertEquals(0, bucket.count());
    }

    @Test
    public void appBucketCanBeQueriedWithoutLogIn() throws Exception {
        newUser();
        String name = unique("app");
        KiiObject object = Kii.bucket(name).object();
        object.set("enabled", true);
        object.save();
        // After logout the query still finds the object, so app-scoped buckets are expected to
        // allow anonymous queries.
        KiiUser.logOut();
        KiiQueryResult<KiiObject> result = Kii.bucket(name).query(
                new KiiQuery(KiiClause.equals("enabled", true)));
        assertEquals(object.getObjectId(), result.getResult().get(0).getObjectId());
    }

    @Test
    public void bodyUploadThenDownloadGivesTheSameBytes() throws Exception {
        newUser();
        KiiObject object = Kii.user().bucket("files").object();
        object.save();
        File source = File.createTempFile("body", ".txt");
        byte[] bytes = "hello body".getBytes("UTF-8");
        Files.write(source.toPath(), bytes);
        final List<KiiFileProgress> progress = new ArrayList<KiiFileProgress>();
        // progress::add records every progress report, and the last upload report must have
        // reached the 10 bytes of "hello body".
        object.uploadBody(source, "text/plain", progress::add);
        assertEquals(bytes.length, progress.get(progress.size() - 1).getCurrentSize());

        File target = File.createTempFile("copy", ".txt");
        progress.clear();
        // downloadBody is expected to return the content type given at upload, and its last report
        // to be a download report with current size equal to total size.
        assertEquals("text/plain", object.downloadBody(target, progress::add));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        KiiFileProgress last = progress.get(progress.size() - 1);
        assertEquals(KiiFileProgress.STATUS_DOWNLOADING_BODY, last.getStatus());
        assertEquals(last.getTotalSize(), last.getCurrentSize());

        object.deleteBody();
        try {
            // Once the body is deleted, a download is expected to throw NotFoundException even
            // with a null progress callback.
            object.downloadBody(target, null);
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void asyncSaveAndQueryCallBack() throws Exception {
        newUser();
        final KiiBucket bucket = Kii.user().bucket("async");
        KiiObject object = bucket.object();
        object.set("k", "v");
        final AtomicReference<KiiObject> saved = new AtomicReference<KiiObject>();
        object.save(new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiObject result, Exception e) {
                saved.set(result);
            }
        });
        // The save callback runs on the main looper, which waitFor drives until the result is
        // stored.
        waitFor(() -> saved.get() != null);
        assertNotNull(saved.get().getObjectId());

        final AtomicReference<KiiQueryResult<KiiObject>> found = new AtomicReference<KiiQueryResult<KiiObject>>();
        bucket.query(new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                found.set(result);
            }
        }, new KiiQuery(KiiClause.startsWith("k", "v")));
        waitFor(() -> found.get() != null);
        assertEquals(1, found.get().getResult().size());
    }
}
