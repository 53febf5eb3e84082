/*
 * Exercises access control lists on objects, buckets and anonymous or authenticated subjects,
 * mostly through a blocking put, save, then list cycle. Each test registers fresh users, takes a
 * KiiACL from an object or bucket, puts grant or revoke entries, saves, and reads the entries
 * back. The entries are compared as "action subjectId" strings built by describe. The tests also
 * cover an entry changed after hashing, a save that reports its failed entries, and an
 * asynchronous save whose listing is chained inside the save callback.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.exception.ACLOperationException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class KiiACLTest extends CloudTest {

    /**
     * Flattens entries into strings of action name and subject id so a set lookup can check them;
     * an anonymous read grant becomes "READ_EXISTING_OBJECT ANONYMOUS_USER", and equal pairs
     * collapse into one string.
     */
    private static Set<String> describe(Set<KiiACLEntry> entries) {
        Set<String> out = new HashSet<String>();
        for (KiiACLEntry entry : entries) {
            out.add(KiiACL.actionName(entry.getAction()) + " " + KiiACLEntry.getSubjectId(entry.getSubject()));
        }
        return out;
    }

    @Test
    public void objectACLSaveThenList() throws Exception {
        KiiUser friend = newUser();
        // The owner is registered after the friend because newUser leaves the last registered user
        // logged in, so the owner is the current user when the object and its ACL are saved.
        KiiUser owner = newUser();
        KiiObject object = owner.bucket("shared").object();
        object.save();
        KiiACL acl = object.acl();
        acl.putACLEntry(new KiiACLEntry(friend, KiiACL.ObjectAction.READ_EXISTING_OBJECT, true));
        acl.putACLEntry(new KiiACLEntry(new KiiAnonymousUser(), KiiACL.ObjectAction.READ_EXISTING_OBJECT, true));
        acl.save();

        Set<String> listed = describe(object.acl().listACLEntries());
        assertTrue(listed.contains("READ_EXISTING_OBJECT " + KiiUserTest.userId(friend)));
        assertTrue(listed.contains("READ_EXISTING_OBJECT ANONYMOUS_USER"));

        // A fresh ACL carries only the revoke entry, and the expected count of 1 means the
        // friend's grant is the only entry left in the listing.
        KiiACL revoke = object.acl();
        revoke.putACLEntry(new KiiACLEntry(new KiiAnonymousUser(), KiiACL.ObjectAction.READ_EXISTING_OBJECT, false));
        revoke.save();
        assertEquals(1, object.acl().listACLEntries().size());
    }

    @Test
    public void aclOnAnUnsavedObjectSavesItThenGrants() throws Exception {
        KiiUser first = newUser();
        KiiUser second = newUser();
        // The object is never saved before acl.save(), so the test expects the ACL save to create
        // the object first and then apply both grants.
        KiiObject object = newUser().bucket("notes").object();
        KiiACL acl = object.acl();
        acl.putACLEntry(new KiiACLEntry(first, KiiACL.ObjectAction.READ_EXISTING_OBJECT, true));
        acl.putACLEntry(new KiiACLEntry(second, KiiACL.ObjectAction.READ_EXISTING_OBJECT, true));
        acl.save();

        Set<String> listed = describe(object.acl().listACLEntries());
        assertTrue(listed.contains("READ_EXISTING_OBJECT " + KiiUserTest.userId(first)));
        assertTrue(listed.contains("READ_EXISTING_OBJECT " + KiiUserTest.userId(second)));
    }

    @Test
    public void anEntryChangedAfterHashingHashesAsItsEqual() throws Exception {
        KiiObject object = newUser().bucket("notes").object();
        KiiACLEntry entry = new KiiACLEntry(object, new KiiAnonymousUser(),
                KiiACL.ObjectAction.READ_EXISTING_OBJECT, true);
        // The hash is taken before setGrant(false), so the assertions require equals and hashCode
        // to follow the current grant value rather than the one at first hashing.
        entry.hashCode();
        entry.setGrant(false);
        KiiACLEntry revoke = new KiiACLEntry(object, new KiiAnonymousUser(),
                KiiACL.ObjectAction.READ_EXISTING_OBJECT, false);
        assertEquals(revoke, entry);
        assertEquals(revoke.hashCode(), entry.hashCode());
    }

    @Test
    public void failedEntriesAreReported() throws Exception {
        KiiUser owner = newUser();
        KiiBucket bucket = owner.bucket("acl");
        KiiACL acl = bucket.acl();
        // The test expects this revoke on a new user's bucket to make save throw, with exactly
        // this one entry reported as failed.
        KiiACLEntry entry = new KiiACLEntry(new KiiAnyAuthenticatedUser(),
                KiiACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, false);
        acl.putACLEntry(entry);
        try {
            acl.save();
            fail();
        } catch (ACLOperationException e) {
            assertEquals(1, e.getFailedEntries().size());
        }
    }

    @Test
    public void asyncBucketACLSaveAndList() throws Exception {
        KiiUser owner = newUser();
        final KiiBucket bucket = owner.bucket("acl2");
        KiiACL acl = bucket.acl();
        acl.putACLEntry(new KiiACLEntry(new KiiAnyAuthenticatedUser(),
                KiiACL.BucketAction.CREATE_OBJECTS_IN_BUCKET, true));
        final AtomicReference<Set<KiiACLEntry>> listed = new AtomicReference<Set<KiiACLEntry>>();
        acl.save(new KiiACLCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiACL saved, Exception e) {
                // Listing starts inside onSaveCompleted so it runs only after the save has
                // finished.
                bucket.acl().listACLEntries(new KiiACLCallBack() {
                    @Override
                    public void onListACLEntriesCompleted(int token, KiiACL acl,
                            Set<KiiACLEntry> entries, Exception e) {
                        listed.set(entries);
                    }
                });
            }
        });
        // Callbacks arrive on the main looper, so waitFor keeps idling it until the listing
        // callback has stored its set, or times out after 10 seconds.
        waitFor(() -> listed.get() != null);
        // Comparing the set's string form depends on there being exactly one entry, because the
        // iteration order of a HashSet with more entries is not fixed.
        assertEquals(describe(listed.get()).toString(),
                "[CREATE_OBJECTS_IN_BUCKET ANY_AUTHENTICATED_USER]");
    }
}
