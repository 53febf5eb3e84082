/*
 * Keeps a set of pending grant and revoke entries for one target (an object, file, bucket, file
 * bucket or topic), sends them to the cloud, and reads back the entries the cloud holds.
 * putACLEntry and removeACLEntry edit the pending set. save walks the set and turns each entry
 * into an HTTP PUT (grant) or DELETE (revoke). The path joins the target path, "acl", the action
 * name and the subject id, and each entry is dropped once its request returns. listACLEntries does
 * a GET on the target's ACL path and rebuilds entries from the JSON reply, with toAction and
 * isFileTarget choosing the action enum. Both have asynchronous forms that run the same code
 * through TaskExecutor.
 */
package com.brivelor.cloud.storage;

import android.text.TextUtils;

import com.brivelor.cloud.internal.async.CallbackTask;
import com.brivelor.cloud.internal.async.TaskExecutor;
import com.brivelor.cloud.internal.async.TaskResult;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.ACLOperationException;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KiiACL class represents Kii Cloud's Data Access Policy (ACL) of Bucket,
 * file, or object.
 */
public final class KiiACL {

    /**
     * Chooses the HTTP method in executeRequest: GRANT sends a PUT and REVOKE sends a DELETE.
     */
    enum ACLOperation {
        GRANT, REVOKE;
    }

    /**
     * Wire names of every action kind. parseEntries looks up one JSON array per constant, in this
     * order, and toAction maps each name back to a typed action.
     */
    enum ActionName {
        CREATE_OBJECTS_IN_BUCKET, QUERY_OBJECTS_IN_BUCKET, DROP_BUCKET_WITH_ALL_CONTENT, READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT, SUBSCRIBE_TO_TOPIC, SEND_MESSAGE_TO_TOPIC;
    }

    /**
     * File object's action
     */
    public static enum FileAction implements Action {
        /**
         * Shares its constant names with ObjectAction, so actionName sends the same path segment
         * for both; toAction tells them apart only by the target type.
         */
        READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT
    }

    /**
     * Normal object's action
     */
    public static enum ObjectAction implements Action {
        READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT
    }

    /**
     * Bucket's action
     */
    public static enum BucketAction implements Action {
        QUERY_OBJECTS_IN_BUCKET, CREATE_OBJECTS_IN_BUCKET, DROP_BUCKET_WITH_ALL_CONTENT
    }

    /**
     * Topic's action
     */
    public static enum TopicAction implements Action {
        /**
         * Topic actions become path segments through their enum names, via toString in actionName.
         */
        SUBSCRIBE_TO_TOPIC, SEND_MESSAGE_TO_TOPIC
    }

    /**
     * Object or bucket's action, convenient for generics
     */
    public interface Action {
    }

    /**
     * Pending changes not yet sent. A copy-on-write set lets save remove entries while iterating
     * over a snapshot, and it decides membership by equals, so entries with the same parent id,
     * subject id, action and grant flag count as one.
     */
    private Set<KiiACLEntry> entries = new CopyOnWriteArraySet<KiiACLEntry>();

    /**
     * One of the kinds accepted by the constructors, or null from the no-argument constructor; a
     * null target makes applyOperation and listACLEntries throw UnsupportedOperationException.
     */
    private Object target;

    KiiACL(KiiFile target) {
        this.target = target;
    }

    KiiACL(KiiObject target) {
        this.target = target;
    }

    KiiACL(KiiBaseBucket target) {
        this.target = target;
    }

    KiiACL(KiiTopic target) {
        this.target = target;
    }

    KiiACL() {
        this.target = null;
    }

    /**
     * Sends one grant or revoke request with the bearer token and the app id and key headers; the
     * response returned by httpRequest is ignored here.
     */
    private void executeRequest(String path, ACLOperation operation)
            throws AppException, IOException {
        HttpUriRequest request = null;
        switch (operation) {
            case REVOKE:
                request = new HttpDelete(path);
                break;
            case GRANT:
                request = new HttpPut(path);
                break;
            // Reached only if a constant is added to ACLOperation without a case here.
            default:
                throw new UnsupportedOperationException("not grant/revoke request");
        }
        request.setHeader("Authorization", "Bearer " + KiiCloudEngine.getAccessToken());
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.httpRequest(request);
    }

    private void applyObjectOperation(KiiObject object, Action action,
                                      ACLOperation operation, String subId) throws AppException,
            IOException {
        // A deleted object is refused before any save or request.
        if(object.isDeleted()) {
            throw new IllegalStateException("object is already deleted from cloud");
        }

        // An object with no id has no object path yet, so it is saved first. The action is checked
        // only after this save, so an action of the wrong kind still leaves the object saved.
        if (TextUtils.isEmpty(object.getObjectId())) {
            object.save();
        }

        String path = object.getObjectPath();
        checkObjectAction(action);
        executeRequest(Utils.path(path, "acl", actionName(action), subId),
                operation);
    }

    private void applyFileOperation(KiiFile file, Action action,
                                    ACLOperation operation, String subId) throws AppException,
            IOException {
        if(file.isDeleted()) {
            throw new IllegalStateException("file is already deleted from cloud");
        }

        // Same order as for objects: an unsaved file is saved first to get an id and path, and
        // only then is the action checked.
        if (TextUtils.isEmpty(file.getFileId())) {
            file.save();
        }

        String path = file.getFilePath();
        checkFileAction(action);
        executeRequest(Utils.path(path, "acl", actionName(action), subId),
                operation);
    }

    /**
     * Buckets are neither checked for deletion nor saved first; only the action kind is checked
     * before the request.
     */
    private void applyBucketOperation(KiiBucket bucket, Action action,
                                      ACLOperation operation, String subId) throws AppException,
            IOException {
        String path = bucket.getBucketPath();
        checkBucketAction(action);
        executeRequest(Utils.path(path, "acl", actionName(action), subId),
                operation);
    }

    private void applyFileBucketOperation(KiiFileBucket fileBucket,
                                          Action action, ACLOperation operation, String subId)
            throws AppException, IOException {
        String path = fileBucket.getBucketPath();
        checkBucketAction(action);
        executeRequest(Utils.path(path, "acl", actionName(action), subId),
                operation);
    }

    /**
     * Dispatches on the runtime type of target. The subject id is built first, so an unknown
     * subject type fails before any save or request. Topics check for a TopicAction inline. For
     * example, granting ObjectAction.READ_EXISTING_OBJECT to user u1 on an object sends a PUT to
     * the object path joined with acl, READ_EXISTING_OBJECT and UserID:u1.
     */
    private void applyOperation(KiiSubject subject, Action action,
                                ACLOperation operation) throws AppException, IOException {
        String subId = subjectId(subject);
        if (null == target) {
            throw new UnsupportedOperationException(
                    "Bucket container ACL operation has not implemented.");
        } else if (target instanceof KiiObject) {
            applyObjectOperation((KiiObject) target, action, operation, subId);
        } else if (target instanceof KiiFile) {
            applyFileOperation((KiiFile) target, action, operation, subId);
        } else if (target instanceof KiiBucket) {
            applyBucketOperation((KiiBucket) target, action, operation, subId);
        } else if (target instanceof KiiFileBucket) {
            applyFileBucketOperation((KiiFileBucket) target, action, operation, subId);
        } else if (target instanceof KiiTopic) {
            if (!(action instanceof TopicAction)) {
                throw new IllegalArgumentException(
                        "Action is not appicable for topic!");
            }
            executeRequest(Utils.path(((KiiTopic) target).buildUrl(), "acl",
                    actionName(action), subId), operation);
        } else {
            throw new RuntimeException("Unexpected error."
                    + target.getClass().getCanonicalName());
        }
    }

    /**
     * Builds the last path segment: a user with id u1 gives UserID:u1, a group with id g1 gives
     * GroupID:g1, and the two special subjects use fixed names under UserID.
     */
    private String subjectId(KiiSubject subject) {
        String subId;
        if (subject instanceof KiiUser) {
            KiiUser user = (KiiUser) subject;
            subId = "UserID:" + user.getUserId();
        } else if (subject instanceof KiiGroup) {
            KiiGroup group = (KiiGroup) subject;
            subId = "GroupID:" + group.getGroupId();
        } else if (subject instanceof KiiAnyAuthenticatedUser) {
            subId = "UserID:ANY_AUTHENTICATED_USER";
        } else if (subject instanceof KiiAnonymousUser) {
            subId = "UserID:ANONYMOUS_USER";
        } else {
            throw new RuntimeException("Unexpected error."
                    + subject.getClass().getCanonicalName());
        }
        return subId;
    }

    private ACLOperation operationOf(KiiACLEntry entry) {
        return (entry.grant() ? ACLOperation.GRANT : ACLOperation.REVOKE);
    }

    /**
     * Applies the changes of ACL to cloud.
     *
     * @throws ACLOperationException
     */
    public void save() throws ACLOperationException {
        // The loop runs over the snapshot taken when it starts, so removing inside it is allowed.
        // An entry is removed only after its request returns, so on failure the exception carries
        // the failed entry plus all untried ones, while entries already sent are gone. With three
        // entries where the second fails, the first is removed and the exception lists the other
        // two in insertion order.
        for (KiiACLEntry entry : entries) {
            try {
                applyOperation(entry.getSubject(), entry.getAction(),
                        operationOf(entry));
                entries.remove(entry);
            } catch (IOException e) {
                throw new ACLOperationException(e.getMessage(), e,
                        new ArrayList<KiiACLEntry>(entries));
            } catch (AppException e) {
                throw new ACLOperationException(e.getMessage(), e,
                        new ArrayList<KiiACLEntry>(entries));
            }
        }
    }

    /**
     * Applies the changes of ACL to cloud. Runs in asynchronous mode.
     *
     * @return the task ID.
     * @see com.brivelor.cloud.storage.KiiACL#save()
     */
    public int save(final KiiACLCallBack callback) {
        // The task records this ACL as its target and stores any exception from save in the result
        // instead of throwing it, so the callback receives both; the returned id comes from
        // TaskExecutor.execute.
        CallbackTask task = new CallbackTask(1, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                tr.target = KiiACL.this;
                try {
                    save();
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }
        };
        return TaskExecutor.execute(task);
    }

    /**
     * Put ACL entry.
     *
     * @param entry ACL entry.
     */
    public void putACLEntry(KiiACLEntry entry) {
        // The parent is set before adding because the entry's equals and hashCode use the parent
        // id; an entry built with the public constructor has no parent until here.
        entry.setParent(target);
        entries.add(entry);
    }

    /**
     * Removes ACL entry
     *
     * @param entry ACL entry.
     */
    public void removeACLEntry(KiiACLEntry entry) {
        // Setting the parent lets an entry built by the caller match one added through putACLEntry
        // on this ACL, since equals compares parent ids; the passed entry is changed either way.
        entry.setParent(target);
        entries.remove(entry);
    }

    /**
     * Lists ACL entry of specified object or file.
     *
     * @return Set of ACLEntry object.
     * @throws ACLOperationException
     */
    public Set<KiiACLEntry> listACLEntries() throws ACLOperationException {
        // The returned set is always new and never touches the pending entries; it stays empty
        // when the target has no id or the reply status is not 200.
        HashSet<KiiACLEntry> holder = new HashSet<KiiACLEntry>();
        // a target without an id has no ACL in the cloud yet
        if (TextUtils.isEmpty(KiiACLEntry.getParentId(target))) {
            return holder;
        }

        String path = null;
        HttpUriRequest request = null;
        ApiResponse resp;
        try {
            path = Utils.path(getTargetPath(), "acl");
            request = new HttpGet(path);
            request.setHeader("Authorization", "Bearer "
                    + KiiCloudEngine.getAccessToken());
            request.setHeader("X-Kii-AppID", Kii.getAppId());
            request.setHeader("X-Kii-AppKey", Kii.getAppKey());
            resp = KiiCloudEngine.httpRequest(request);
        } catch (IOException e) {
            // Errors are wrapped with null in place of the remaining-entry list that save
            // supplies.
            throw new ACLOperationException(e.getMessage(), e, null);
        } catch (AppException e) {
            throw new ACLOperationException(e.getMessage(), e, null);
        }

        // Any other status that did not raise an exception yields an empty set.
        if (resp.status == 200) {
            // Parse data and set to acl.
            try {
                JSONObject json = new JSONObject(resp.body);
                parseEntries(json, holder);
            } catch (JSONException e) {
                // A body that is not a JSON object, or an array element that is not an object, is
                // reported with the raw body.
                throw new IllegalKiiBaseObjectFormatException(resp.body);
            }
        }
        return holder;
    }

    /**
     * Matches the two special names in any letter case and treats any other value as a user id:
     * ANONYMOUS_USER gives an anonymous user, abc a user with id abc.
     */
    private KiiSubject parseSubject(String user) {
        if ("ANONYMOUS_USER".equalsIgnoreCase(user)) {
            return new KiiAnonymousUser();
        } else if ("ANY_AUTHENTICATED_USER".equalsIgnoreCase(user)) {
            return new KiiAnyAuthenticatedUser();
        } else {
            return KiiUser.createWithUserId(user);
        }
    }

    /**
     * Used by toAction to decide whether READ and WRITE names from a reply become FileAction or
     * ObjectAction.
     */
    private boolean isFileTarget() {
        if (this.target instanceof KiiFile) {
            return true;
        }
        return false;
    }

    /**
     * Gives the base path for the listing GET; listACLEntries reaches it only after getParentId,
     * which throws for a null target.
     */
    private String getTargetPath() throws IOException, BadRequestException,
            ConflictException, ForbiddenException, NotFoundException,
            UnauthorizedException, UndefinedException {
        String path;
        if (target instanceof KiiFile) {
            path = ((KiiFile) target).getFilePath();
        } else if (target instanceof KiiObject) {
            KiiObject obj = (KiiObject) target;
            path = obj.getObjectPath();
        } else if (target instanceof KiiBucket) {
            path = ((KiiBucket) target).getBucketPath();
        } else if (target instanceof KiiFileBucket) {
            path = ((KiiFileBucket) target).getBucketPath();
        } else if (target instanceof KiiTopic) {
            path = ((KiiTopic) target).buildUrl();
        } else {
            throw new RuntimeException("Unexpected error."
                    + target.getClass().getCanonicalName());
        }
        return path;
    }

    /**
     * Lists ACL entry of specified object or file.
     *
     * @return the ID of Task.
     */
    public int listACLEntries(final KiiACLCallBack callback) {
        // Same pattern as the asynchronous save, with the found set placed in the task result.
        CallbackTask task = new CallbackTask(2, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                tr.target = KiiACL.this;
                try {
                    tr.result = listACLEntries();
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }
        };
        return TaskExecutor.execute(task);
    }

    /**
     * Maps an action to its path and JSON name. ObjectAction and FileAction constants with the
     * same name give the same string, and each TopicAction gives its constant name. Any other
     * Action implementation is rejected.
     */
    static String actionName(Action action) {
        if (action.equals(BucketAction.CREATE_OBJECTS_IN_BUCKET)) {
            return "CREATE_OBJECTS_IN_BUCKET";
        } else if (action.equals(BucketAction.DROP_BUCKET_WITH_ALL_CONTENT)) {
            return "DROP_BUCKET_WITH_ALL_CONTENT";
        } else if (action.equals(BucketAction.QUERY_OBJECTS_IN_BUCKET)) {
            return "QUERY_OBJECTS_IN_BUCKET";
        } else if (action.equals(ObjectAction.READ_EXISTING_OBJECT)) {
            return "READ_EXISTING_OBJECT";
        } else if (action.equals(ObjectAction.WRITE_EXISTING_OBJECT)) {
            return "WRITE_EXISTING_OBJECT";
        } else if (action.equals(FileAction.READ_EXISTING_OBJECT)) {
            return "READ_EXISTING_OBJECT";
        } else if (action.equals(FileAction.WRITE_EXISTING_OBJECT)) {
            return "WRITE_EXISTING_OBJECT";
        } else if (action instanceof TopicAction) {
            return action.toString();
        } else {
            throw new RuntimeException("Unexpected error."
                    + action.getClass().getCanonicalName());
        }
    }

    /**
     * Rejects an action of another kind before any request, for example a BucketAction sent to an
     * object; the file and bucket checks below work the same way.
     */
    private void checkObjectAction(Action action) {
        if (!(action instanceof ObjectAction)) {
            throw new IllegalArgumentException(
                    "Action is not appicable for object!");
        }
    }

    private void checkFileAction(Action action) {
        if (!(action instanceof FileAction)) {
            throw new IllegalArgumentException(
                    "Action is not appicable for file!");
        }
    }

    private void checkBucketAction(Action action) {
        if (!(action instanceof BucketAction)) {
            throw new IllegalArgumentException(
                    "Action is not appicable for bucket!");
        }
    }

    /**
     * Reverses actionName for a reply. READ_EXISTING_OBJECT and WRITE_EXISTING_OBJECT become
     * FileAction for a file target and ObjectAction for every other target, buckets and topics
     * included.
     */
    private Action toAction(ActionName actionName) {
        Action action = null;
        switch (actionName) {
            case CREATE_OBJECTS_IN_BUCKET:
                action = BucketAction.CREATE_OBJECTS_IN_BUCKET;
                break;
            case QUERY_OBJECTS_IN_BUCKET:
                action = BucketAction.QUERY_OBJECTS_IN_BUCKET;
                break;
            case DROP_BUCKET_WITH_ALL_CONTENT:
                action = BucketAction.DROP_BUCKET_WITH_ALL_CONTENT;
                break;
            case READ_EXISTING_OBJECT:
                action = (isFileTarget() ? FileAction.READ_EXISTING_OBJECT
                        : ObjectAction.READ_EXISTING_OBJECT);
                break;
            case WRITE_EXISTING_OBJECT:
                action = (isFileTarget() ? FileAction.WRITE_EXISTING_OBJECT
                        : ObjectAction.WRITE_EXISTING_OBJECT);
                break;
            case SUBSCRIBE_TO_TOPIC:
                action = TopicAction.SUBSCRIBE_TO_TOPIC;
                break;
            case SEND_MESSAGE_TO_TOPIC:
                action = TopicAction.SEND_MESSAGE_TO_TOPIC;
                break;
            default:
                throw new RuntimeException("Unexpected error.");
        }
        return action;
    }

    /**
     * For each action name, reads the array under that key if present. Every entry is built with
     * grant set to true and this ACL's target as parent, so equal entries collapse in the holder.
     * For example, {"READ_EXISTING_OBJECT":[{"userID":"ANONYMOUS_USER"},{"groupID":"g1"}]} on an
     * object yields two read entries, one for the anonymous user and one for group g1.
     */
    private void parseEntries(JSONObject json, HashSet<KiiACLEntry> holder)
            throws JSONException {
        JSONArray array;
        for (ActionName actionName : ActionName.values()) {
            array = json.optJSONArray(actionName.toString());
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Action action = toAction(actionName);
                    // This local shadows the target field, so the parent below is taken through
                    // this.target.
                    JSONObject target = array.getJSONObject(i);
                    // groupID is checked first, so an element with both keys becomes a group entry
                    // only, and an element with neither key is skipped.
                    if (target.has("groupID")) {
                        String groupID = target.getString("groupID");
                        holder.add(new KiiACLEntry(this.target, KiiGroup.createWithGroupId(groupID), action, true));
                    } else if (target.has("userID")) {
                        String userID = target.getString("userID");
                        KiiSubject subject = parseSubject(userID);
                        holder.add(new KiiACLEntry(this.target, subject, action,
                                true));
                    }
                }
            }
        }
    }
}
