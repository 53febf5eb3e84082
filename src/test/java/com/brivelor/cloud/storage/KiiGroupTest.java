/*
 * Covers group creation, membership changes, renaming, ownership and membership lookups, deletion,
 * and a failed member add. It also tests buckets scoped to a group, a group used as an ACL
 * subject, and file buckets. The user registered last is logged in, so it becomes the owner of
 * each group. Several steps switch the logged-in user to check a group from a member's side and
 * then switch back.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class KiiGroupTest extends CloudTest {

    /**
     * Reduces users to a set of ids so member lists compare without regard to order or object
     * identity.
     */
    private static Set<String> ids(List<KiiUser> users) {
        Set<String> ids = new HashSet<String>();
        for (KiiUser user : users) {
            ids.add(KiiUserTest.userId(user));
        }
        return ids;
    }

    @Test
    public void createWithMembersThenAddRemoveRenameAndDelete() throws Exception {
        KiiUser alice = newUser();
        KiiUser bob = newUser();
        KiiUser owner = newUser();
        KiiGroup group = Kii.group("team", Arrays.asList(alice));
        group.save();
        // Only alice is passed in, yet the expected set includes the owner, so the creator counts
        // as a member.
        assertEquals(ids(Arrays.asList(alice, owner)), ids(group.listMembers()));

        // The add and the remove are both held until the following save, which applies them
        // together.
        group.addUser(bob);
        group.removeUser(alice);
        group.save();
        assertEquals(ids(Arrays.asList(bob, owner)), ids(group.listMembers()));

        // The rename is never followed by save, yet a copy loaded by id sees "crew", so
        // changeGroupName is expected to reach the server directly.
        group.changeGroupName("crew");
        KiiGroup copy = KiiGroup.createWithGroupId(group.getGroupId());
        copy.refresh();
        assertEquals("crew", copy.getGroupName());
        assertEquals(KiiUserTest.userId(owner), KiiUserTest.userId(copy.getOwner()));

        assertEquals(group.getGroupId(), owner.ownerOfGroups().get(0).getGroupId());
        // Logging in as bob checks membership from the member's side; get(0) works because bob, a
        // fresh user, belongs only to this group.
        KiiUser.logOut();
        KiiUser.logIn(bob.getUsername(), "pass1234");
        List<KiiGroup> groups = KiiUser.getCurrentUser().memberOfGroups();
        assertEquals("crew", groups.get(0).getGroupName());

        KiiUser.logOut();
        // The owner logs back in before the delete, since bob is still the current user at this
        // point.
        KiiUser.logIn(owner.getUsername(), "pass1234");
        group.delete();
        try {
            copy.refresh();
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void memberThatCannotBeAddedIsNamed() throws Exception {
        newUser();
        KiiGroup group = Kii.group("team");
        group.save();
        // The id has no account, so the next save is expected to fail, name this user as the one
        // not added, and carry a NotFoundException as its cause.
        KiiUser ghost = KiiUser.createWithUserId("no-such-user");
        group.addUser(ghost);
        try {
            group.save();
            fail();
        } catch (GroupOperationException e) {
            assertEquals(Arrays.asList(ghost), e.getAddFailedUsers());
            assertTrue(e.getCause() instanceof NotFoundException);
        }
    }

    @Test
    public void groupBucketAndGroupACLSubject() throws Exception {
        KiiUser owner = newUser();
        KiiGroup group = Kii.group("writers");
        group.save();
        KiiObject object = group.bucket("posts").object();
        object.set("text", "hi");
        object.save();
        // Rebuilding the object from its URI and refreshing it shows that the group bucket's
        // address round-trips.
        KiiObject copy = KiiObject.createByUri(object.toUri());
        copy.refresh();
        assertEquals("hi", copy.getString("text"));

        KiiACL acl = owner.bucket("drafts").acl();
        acl.putACLEntry(new KiiACLEntry(group, KiiACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, true));
        acl.save();
        // The drafts ACL is expected to hold just this grant, and its subject comes back as a
        // KiiGroup with the same id.
        KiiACLEntry listed = owner.bucket("drafts").acl().listACLEntries().iterator().next();
        assertEquals(group.getGroupId(), ((KiiGroup) listed.getSubject()).getGroupId());
    }

    @Test
    public void fileSaveThenFileBucketQuery() throws Exception {
        KiiUser user = newUser();
        KiiFileBucket bucket = user.fileBucket("docs");
        KiiFile file = bucket.file();
        file.set("title", "report");
        file.save();
        assertNotNull(file.getFileId());
        assertEquals(file.getFileId(), KiiFile.createByUri(file.toUri()).getFileId());

        // The test expects a query with false on the app-level "docs" bucket to find the file,
        // while a query with true on the user's bucket finds nothing.
        KiiQueryResult<KiiFile> result = Kii.fileBucket("docs").query(null, false);
        assertEquals(file.getFileId(), result.getResult().get(0).getFileId());
        assertEquals("report", result.getResult().get(0).getString("title"));
        assertTrue(bucket.query(null, true).getResult().isEmpty());
    }
}
