/*
 * Models a user group whose member changes are queued locally and sent in a batch. addUser and
 * removeUser move a user between two pending sets. save() either creates the group with the
 * pending additions as its first members, or sends one PUT per pending addition and one DELETE per
 * pending removal, keeping failed users queued. The other operations act on the cloud at once
 * through groupUrl(), which needs a group id, and send(), which adds the application headers and
 * parses the JSON reply.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of users. Members added or removed here reach the cloud on {@link #save()}.
 */
public class KiiGroup implements KiiSubject, KiiScope {

    /**
     * Null until save() creates the group or createById supplies an id; delete() sets it back to
     * null.
     */
    private String groupId;
    /**
     * Local copy of the name, updated by refresh, changeGroupName and setGroupName.
     */
    private String groupName;
    private String ownerId;
    /**
     * Pending additions in insertion order. A user stays here until its request succeeds.
     */
    private final Set<KiiUser> addUsers = new LinkedHashSet<KiiUser>();
    /**
     * Pending removals. addUser and removeUser keep each user in at most one of the two sets.
     */
    private final Set<KiiUser> removeUsers = new LinkedHashSet<KiiUser>();

    KiiGroup(String name, List<KiiUser> members) {
        this.groupName = name;
        if (members != null) {
            addUsers.addAll(members);
        }
    }

    /**
     * Refers to the group with the given id.
     */
    public static KiiGroup createById(String groupId) {
        if (Utils.isEmpty(groupId)) {
            throw new IllegalArgumentException("groupId is null or empty");
        }
        // The reference has no name, owner or pending members until refresh() fills in the name
        // and owner.
        KiiGroup group = new KiiGroup(null, null);
        group.groupId = groupId;
        return group;
    }

    /**
     * Same as {@link #createById(String)}.
     */
    public static KiiGroup createWithGroupId(String groupId) {
        return createById(groupId);
    }

    /**
     * @return the group's id, null until it is saved
     */
    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    void setGroupName(String name) {
        this.groupName = name;
    }

    void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return the owner, null until the group is saved or refreshed
     */
    public KiiUser getOwner() {
        // Builds a new user reference from the stored id on each call.
        return ownerId == null ? null : KiiUser.createWithUserId(ownerId);
    }

    /**
     * @return the bucket with the given name in this group's scope
     */
    public KiiBucket bucket(String name) {
        return new KiiBucket(this, name);
    }

    /**
     * @return the topic with the given name in this group's scope
     */
    public KiiTopic topic(String name) {
        return new KiiTopic(this, name);
    }

    /**
     * Adds the user to the group on the next save.
     */
    public void addUser(KiiUser user) {
        if (user == null) {
            throw new IllegalArgumentException("user is null");
        }
        // The last call wins: addUser(A) after removeUser(A) cancels the queued removal and queues
        // an addition.
        removeUsers.remove(user);
        addUsers.add(user);
    }

    /**
     * Removes the user from the group on the next save.
     */
    public void removeUser(KiiUser user) {
        if (user == null) {
            throw new IllegalArgumentException("user is null");
        }
        // Mirror of addUser: removeUser(A) after addUser(A) leaves only a queued removal, so save
        // sends a DELETE for A.
        addUsers.remove(user);
        removeUsers.add(user);
    }

    /**
     * Creates the group with its members, or applies the members added and removed since the
     * last save.
     *
     * @throws GroupOperationException names the users that could not be added or removed; its
     *                                 cause is the first error
     */
    public void save() throws GroupOperationException {
        Utils.checkInitialize(true);
        Exception firstError = null;
        List<KiiUser> addFailed = new ArrayList<KiiUser>();
        List<KiiUser> removeFailed = new ArrayList<KiiUser>();
        // Creation path: the pending additions go into the create request as its members. After
        // success addUsers is emptied, so the loop below has nothing to add.
        if (groupId == null) {
            try {
                JSONObject body = new JSONObject();
                body.put("name", groupName);
                body.put("owner", KiiUser.getCurrentUser().getUserId());
                JSONArray members = new JSONArray();
                for (KiiUser user : addUsers) {
                    members.put(user.getUserId());
                }
                body.put("members", members);
                JSONObject result = send(new HttpPost(groupsUrl()), body);
                groupId = result.getString("groupID");
                ownerId = KiiUser.getCurrentUser().getUserId();
                addUsers.clear();
            } catch (Exception e) {
                // A creation failure ends save at once. Every pending addition is reported as
                // failed, the pending removals are neither sent nor reported, and both sets keep
                // their users.
                throw new GroupOperationException(e.getMessage(), e,
                        new ArrayList<KiiUser>(addUsers), removeFailed);
            }
        }
        // Iterates over a copy because successful users are removed from the set during the loop.
        // For pending A and B where only B fails, A leaves the set, addFailed is [B], and B stays
        // queued for the next save.
        for (KiiUser user : new ArrayList<KiiUser>(addUsers)) {
            try {
                send(new HttpPut(memberUrl(user)), null);
                addUsers.remove(user);
            } catch (Exception e) {
                // Only the first error is kept as the cause; later failures just add their users
                // to the lists.
                firstError = firstError == null ? e : firstError;
                addFailed.add(user);
            }
        }
        // Removals run after all additions, and each success drops the user from the pending set.
        for (KiiUser user : new ArrayList<KiiUser>(removeUsers)) {
            try {
                send(new HttpDelete(memberUrl(user)), null);
                removeUsers.remove(user);
            } catch (Exception e) {
                firstError = firstError == null ? e : firstError;
                removeFailed.add(user);
            }
        }
        // Failed users stay pending, so calling save again retries only them.
        if (firstError != null) {
            throw new GroupOperationException(firstError.getMessage(), firstError, addFailed,
                    removeFailed);
        }
    }

    /**
     * Reads the group's name and owner from the cloud.
     */
    public void refresh() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        JSONObject result = send(new HttpGet(groupUrl()), null);
        // optString keeps the previous value when the reply lacks the key.
        groupName = result.optString("name", groupName);
        ownerId = result.optString("owner", ownerId);
    }

    /**
     * Renames the group in the cloud.
     */
    public void changeGroupName(String name) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        if (Utils.isEmpty(name)) {
            throw new IllegalArgumentException("name is null or empty");
        }
        try {
            // The local name changes only after the request succeeds. A JSONException from
            // building the body is rethrown as IllegalArgumentException.
            send(new HttpPut(Utils.path(groupUrl(), "name")), new JSONObject().put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        groupName = name;
    }

    /**
     * @return the members that the cloud has
     */
    public List<KiiUser> listMembers() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        JSONObject result = send(new HttpGet(Utils.path(groupUrl(), "members")), null);
        List<KiiUser> members = new ArrayList<KiiUser>();
        JSONArray array = result.optJSONArray("members");
        // A reply without a members array yields an empty list. Each entry's userID becomes a user
        // reference.
        for (int i = 0; array != null && i < array.length(); i++) {
            members.add(KiiUser.createWithUserId(array.optJSONObject(i).optString("userID")));
        }
        return members;
    }

    /**
     * Deletes the group.
     */
    public void delete() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        send(new HttpDelete(groupUrl()), null);
        // Clearing the id makes later calls that need groupUrl throw IllegalStateException, and a
        // later save would take the creation path again.
        groupId = null;
    }

    private static String groupsUrl() {
        // Shared base for all group URLs, in the form base/apps/APPID/groups.
        return Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "groups");
    }

    private String groupUrl() {
        // Every URL for an existing group passes through here. Refresh, rename, listing, member
        // changes and delete therefore all get the initialization check and the missing-id error.
        Utils.checkInitialize(true);
        if (groupId == null) {
            throw new IllegalStateException("Group does not exist in the cloud.");
        }
        return Utils.path(groupsUrl(), groupId);
    }

    private String memberUrl(KiiUser user) {
        // Gives groups/G/members/U, used for the PUT and DELETE of one member in save.
        return Utils.path(groupUrl(), "members", user.getUserId());
    }

    /**
     * Sends the request with the JSON body, if any, and returns the response JSON (empty when
     * there is none).
     */
    private static JSONObject send(HttpUriRequest request, JSONObject body)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        KiiBucket.setHeaders(request);
        // Only POST and PUT get a body here, because the cast needs an entity-enclosing request;
        // GET and DELETE callers pass null.
        if (body != null) {
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json");
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        ApiResponse response = KiiCloudEngine.httpRequest(request);
        try {
            // An empty reply becomes an empty object, so requests answered without content still
            // return normally.
            return Utils.isEmpty(response.body) ? new JSONObject() : new JSONObject(response.body);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
    }
}
