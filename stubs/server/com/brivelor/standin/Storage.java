/*
 * Part of the cloud stand-in (see CloudServer): buckets and objects with ETags, queries, bodies
 * and chunked uploads, ACL entries, topics with their messages, and push subscriptions.
 */
package com.brivelor.standin;

import com.brivelor.standin.CloudServer.Call;
import com.brivelor.standin.CloudServer.Failure;
import com.brivelor.standin.CloudServer.Reply;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.brivelor.standin.CloudServer.match;
import static com.brivelor.standin.CloudServer.noContent;
import static com.brivelor.standin.CloudServer.obj;

class Storage {

    /** An object: its fields, version and body. */
    static class Obj {
        JSONObject data;
        int version = 1;
        byte[] body;
        String bodyType;
        int bodyVersion;

        String eTag() {
            return "\"" + version + "\"";
        }
    }

    /** A chunked upload of a body: the bytes received so far and the client's hash. */
    static class Upload {
        final String clientHash;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long total = -1;
        String contentType;

        Upload(String clientHash) {
            this.clientHash = clientHash;
        }
    }

    private static final String SCOPE = "((?:users/[^/]+/|groups/[^/]+/)?)";
    private static final String BUCKET = SCOPE + "buckets/([^/]+)";
    private static final String OBJECT = BUCKET + "/objects/([^/]+)";
    private static final String TOPIC = "((?:users/[^/]+/|groups/[^/]+/))topics/([^/]+)";

    private final CloudServer cloud;
    final Map<String, Map<String, Obj>> buckets = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Map<String, Set<String>>> acls = new HashMap<>();
    final Set<String> topics = new HashSet<>();
    final Map<String, List<JSONObject>> messages = new HashMap<>();
    final Set<String> subscriptions = new HashSet<>();

    Storage(CloudServer cloud) {
        this.cloud = cloud;
    }

    Obj objectAt(String path) {
        Matcher m = match(OBJECT, path);
        if (m == null) {
            return null;
        }
        Map<String, Obj> bucket = buckets.get(m.group(1) + "buckets/" + m.group(2));
        return bucket == null ? null : bucket.get(m.group(3));
    }

    private void checkScope(Call call, String scope) {
        if (scope.isEmpty()) {
            return;
        }
        String user = call.requireUser();
        if (scope.startsWith("users/") && !scope.equals("users/" + user + "/")) {
            throw new Failure(403, "WRONG_USER");
        }
        if (scope.startsWith("groups/")) {
            Set<String> set = cloud.members.get(scope.substring(7, scope.length() - 1));
            if (set == null) {
                throw new Failure(404, "GROUP_NOT_FOUND");
            }
            if (!set.contains(user)) {
                throw new Failure(403, "NOT_A_MEMBER");
            }
        }
    }

    Reply route(Call call, String rest) throws JSONException {
        Matcher m;
        if ((m = match("(.*)/acl", rest)) != null && call.method.equals("GET")) {
            checkTarget(call, m.group(1));
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Set<String>> e : acls.getOrDefault(m.group(1), new HashMap<>()).entrySet()) {
                JSONArray list = new JSONArray();
                for (String subject : e.getValue()) {
                    list.put(subject.startsWith("GroupID:") ? obj("groupID", subject.substring(8))
                            : obj("userID", subject.substring(7)));
                }
                json.put(e.getKey(), list);
            }
            return new Reply(200, json);
        }
        if ((m = match("(.*)/acl/([A-Z_]+)/((?:UserID|GroupID):[^/]+)", rest)) != null) {
            checkTarget(call, m.group(1));
            Map<String, Set<String>> acl = acls.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
            if (call.method.equals("PUT")) {
                acl.computeIfAbsent(m.group(2), k -> new LinkedHashSet<>()).add(m.group(3));
            } else if (!acl.getOrDefault(m.group(2), new HashSet<>()).remove(m.group(3))) {
                throw new Failure(404, "ACL_NOT_FOUND");
            }
            return noContent();
        }
        if ((m = match("(.*)/push/subscriptions/users/([^/]+)", rest)) != null) {
            if (!m.group(2).equals(call.requireUser())) {
                throw new Failure(403, "WRONG_USER");
            }
            checkTarget(call, m.group(1));
            String key = m.group(1) + "|" + m.group(2);
            switch (call.method) {
                case "PUT":
                    if (!subscriptions.add(key)) {
                        throw new Failure(409, "PUSH_SUBSCRIPTION_ALREADY_EXISTS");
                    }
                    return noContent();
                case "DELETE":
                    if (!subscriptions.remove(key)) {
                        throw new Failure(404, "PUSH_SUBSCRIPTION_NOT_FOUND");
                    }
                    return noContent();
                default:
                    if (!subscriptions.contains(key)) {
                        throw new Failure(404, "PUSH_SUBSCRIPTION_NOT_FOUND");
                    }
                    return noContent();
            }
        }
        if ((m = match(TOPIC, rest)) != null) {
            checkScope(call, m.group(1));
            if (call.method.equals("PUT")) {
                if (!topics.add(rest)) {
                    throw new Failure(409, "TOPIC_ALREADY_EXISTS");
                }
                return noContent();
            }
            if (call.method.equals("DELETE")) {
                if (!topics.remove(rest)) {
                    throw new Failure(404, "TOPIC_NOT_FOUND");
                }
                messages.remove(rest);
                subscriptions.removeIf(s -> s.startsWith(rest + "|"));
                return noContent();
            }
        }
        if ((m = match(TOPIC + "/push/messages", rest)) != null && call.method.equals("POST")) {
            String topic = m.group(1) + "topics/" + m.group(2);
            checkTarget(call, topic);
            JSONObject message = call.json();
            if (!message.has("data")) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            messages.computeIfAbsent(topic, k -> new ArrayList<>()).add(message);
            return new Reply(201, obj("pushMessageID", UUID.randomUUID().toString()));
        }
        if ((m = match(BUCKET, rest)) != null && call.method.equals("DELETE")) {
            checkScope(call, m.group(1));
            if (buckets.remove(rest) == null) {
                throw new Failure(404, "BUCKET_NOT_FOUND");
            }
            return noContent();
        }
        if ((m = match(BUCKET + "/query", rest)) != null && call.method.equals("POST")) {
            checkScope(call, m.group(1));
            return query(call.json(), buckets.getOrDefault(m.group(1) + "buckets/" + m.group(2),
                    new LinkedHashMap<>()));
        }
        if ((m = match(BUCKET + "/objects", rest)) != null && call.method.equals("POST")) {
            checkScope(call, m.group(1));
            Obj obj = new Obj();
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            obj.data = fields(call.json());
            obj.data.put("_id", id);
            obj.data.put("_created", now);
            obj.data.put("_modified", now);
            obj.data.put("_version", obj.version);
            if (call.userId != null) {
                obj.data.put("_owner", call.userId);
            }
            buckets.computeIfAbsent(m.group(1) + "buckets/" + m.group(2), k -> new LinkedHashMap<>()).put(id, obj);
            return new Reply(201, obj("objectID", id, "createdAt", now)).header("ETag", obj.eTag());
        }
        if ((m = match(OBJECT, rest)) != null) {
            checkScope(call, m.group(1));
            Obj obj = object(rest);
            switch (call.method) {
                case "GET":
                    JSONObject json = new JSONObject(obj.data.toString());
                    if (obj.body != null && !json.has("size")) {
                        json.put("size", obj.body.length);
                    }
                    return new Reply(200, json).header("ETag", obj.eTag());
                case "POST":
                case "PUT":
                    checkVersion(call, obj);
                    JSONObject fields = fields(call.json());
                    if (call.method.equals("PUT")) {
                        for (String key : keys(obj.data)) {
                            if (!key.startsWith("_")) {
                                obj.data.remove(key);
                            }
                        }
                    }
                    for (String key : keys(fields)) {
                        obj.data.put(key, fields.get(key));
                    }
                    long now = System.currentTimeMillis();
                    obj.version++;
                    obj.data.put("_modified", now);
                    obj.data.put("_version", obj.version);
                    return new Reply(200, obj("modifiedAt", now)).header("ETag", obj.eTag());
                case "DELETE":
                    buckets.get(m.group(1) + "buckets/" + m.group(2)).remove(m.group(3));
                    acls.remove(rest);
                    return noContent();
                default:
                    return null;
            }
        }
        if ((m = match(OBJECT + "/body", rest)) != null) {
            checkScope(call, m.group(1));
            Obj obj = object(rest.substring(0, rest.length() - "/body".length()));
            return body(call, obj);
        }
        if ((m = match(OBJECT + "/body/uploads(?:/([^/]+))?(/data|/status/committed)?", rest)) != null) {
            checkScope(call, m.group(1));
            Obj obj = object(m.group(1) + "buckets/" + m.group(2) + "/objects/" + m.group(3));
            return upload(call, obj, m.group(4), m.group(5));
        }
        return null;
    }

    /** The target of an ACL or subscription must exist and be in the caller's reach. */
    private void checkTarget(Call call, String target) {
        Matcher m;
        if ((m = match(OBJECT, target)) != null) {
            checkScope(call, m.group(1));
            object(target);
        } else if ((m = match(BUCKET, target)) != null) {
            checkScope(call, m.group(1));
        } else if ((m = match(TOPIC, target)) != null) {
            checkScope(call, m.group(1));
            if (!topics.contains(target)) {
                throw new Failure(404, "TOPIC_NOT_FOUND");
            }
        } else {
            throw new Failure(404, "NOT_FOUND");
        }
    }

    private Obj object(String path) {
        Obj obj = objectAt(path);
        if (obj == null) {
            throw new Failure(404, "OBJECT_NOT_FOUND");
        }
        return obj;
    }

    private static void checkVersion(Call call, Obj obj) {
        String ifMatch = call.header("If-Match");
        if (ifMatch != null && !ifMatch.equals(obj.eTag())) {
            throw new Failure(409, "OBJECT_VERSION_IS_STALE");
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** The fields a client may write: all but the reserved ones, which start with "_". */
    private static JSONObject fields(JSONObject json) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String key : keys(json)) {
            if (!key.startsWith("_")) {
                fields.put(key, json.get(key));
            }
        }
        return fields;
    }

    // ---------------------------------------------------------------------------------------
    // queries

    private Reply query(JSONObject request, Map<String, Obj> bucket) throws JSONException {
        JSONObject bucketQuery = request.optJSONObject("bucketQuery");
        if (bucketQuery == null) {
            throw new Failure(400, "INVALID_INPUT_DATA");
        }
        JSONObject clause = bucketQuery.optJSONObject("clause");
        List<JSONObject> found = new ArrayList<>();
        for (Obj obj : bucket.values()) {
            if (clause == null || matches(clause, obj.data)) {
                found.add(obj.data);
            }
        }
        if (request.optBoolean("trashed")) {
            // Nothing moves files to the trash, so the trash is always empty.
            found.clear();
        }
        if (request.optBoolean("count")) {
            return new Reply(200, obj("count", found.size()));
        }
        String orderBy = bucketQuery.optString("orderBy", null);
        if (orderBy != null) {
            Comparator<JSONObject> order = (a, b) -> compare(a.opt(orderBy), b.opt(orderBy));
            found.sort(bucketQuery.optBoolean("descending") ? order.reversed() : order);
        }
        int start = request.has("paginationKey") ? Integer.parseInt(request.getString("paginationKey")) : 0;
        int limit = request.optInt("bestEffortLimit", 200);
        int end = Math.min(found.size(), start + limit);
        JSONArray results = new JSONArray();
        for (int i = start; i < end; i++) {
            results.put(found.get(i));
        }
        JSONObject reply = obj("results", results);
        if (end < found.size()) {
            reply.put("nextPaginationKey", String.valueOf(end));
        }
        return new Reply(200, reply);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean matches(JSONObject clause, JSONObject data) throws JSONException {
        String type = clause.getString("type");
        Object value = data.opt(clause.optString("field"));
        switch (type) {
            case "all":
                return true;
            case "eq":
                return value != null && compare(value, clause.get("value")) == 0;
            case "and":
            case "or":
                JSONArray clauses = clause.getJSONArray("clauses");
                for (int i = 0; i < clauses.length(); i++) {
                    if (matches(clauses.getJSONObject(i), data) != type.equals("and")) {
                        return !type.equals("and");
                    }
                }
                return type.equals("and");
            case "not":
                return !matches(clause.getJSONObject("clause"), data);
            case "range":
                if (value == null) {
                    return false;
                }
                if (clause.has("lowerLimit")) {
                    int c = compare(value, clause.get("lowerLimit"));
                    if (c < 0 || (c == 0 && !clause.optBoolean("lowerIncluded", true))) {
                        return false;
                    }
                }
                if (clause.has("upperLimit")) {
                    int c = compare(value, clause.get("upperLimit"));
                    if (c > 0 || (c == 0 && !clause.optBoolean("upperIncluded", true))) {
                        return false;
                    }
                }
                return true;
            case "in":
                JSONArray values = clause.getJSONArray("values");
                for (int i = 0; value != null && i < values.length(); i++) {
                    if (compare(value, values.get(i)) == 0) {
                        return true;
                    }
                }
                return false;
            case "prefix":
                return value instanceof String && ((String) value).startsWith(clause.getString("prefix"));
            default:
                throw new Failure(400, "INVALID_INPUT_DATA");
        }
    }

    // ---------------------------------------------------------------------------------------
    // bodies

    private Reply body(Call call, Obj obj) {
        switch (call.method) {
            case "PUT":
                obj.body = call.body;
                obj.bodyType = call.header("Content-Type");
                obj.bodyVersion++;
                return new Reply(200, obj("modifiedAt", System.currentTimeMillis()))
                        .header("ETag", bodyETag(obj));
            case "DELETE":
                if (obj.body == null) {
                    throw new Failure(404, "OBJECT_BODY_NOT_FOUND");
                }
                obj.body = null;
                return noContent();
            case "GET":
            case "HEAD":
                if (obj.body == null) {
                    throw new Failure(404, "OBJECT_BODY_NOT_FOUND");
                }
                byte[] bytes = obj.body;
                int status = 200;
                String range = call.header("Range");
                Reply reply;
                if (range != null) {
                    Matcher m = match("bytes=(\\d+)-(\\d+)", range);
                    if (m == null || Long.parseLong(m.group(1)) >= bytes.length) {
                        throw new Failure(416, "INVALID_RANGE");
                    }
                    int from = Integer.parseInt(m.group(1));
                    int to = (int) Math.min(bytes.length - 1, Long.parseLong(m.group(2)));
                    bytes = Arrays.copyOfRange(bytes, from, to + 1);
                    status = 206;
                    reply = new Reply(status, bytes, obj.bodyType)
                            .header("Content-Range", "bytes " + from + "-" + to + "/" + obj.body.length);
                } else {
                    reply = new Reply(status, bytes, obj.bodyType);
                }
                return reply.header("ETag", bodyETag(obj));
            default:
                return null;
        }
    }

    private static String bodyETag(Obj obj) {
        return "\"body-" + obj.bodyVersion + "\"";
    }

    private Reply upload(Call call, Obj obj, String uploadId, String action) throws JSONException {
        if (uploadId == null && call.method.equals("POST")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(call.json().optString("clientHash", null)));
            return new Reply(201, obj("uploadID", id));
        }
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (upload == null) {
            throw new Failure(404, "UPLOAD_NOT_FOUND");
        }
        if (action == null && call.method.equals("HEAD")) {
            return noContent().header("ETag", "\"" + upload.clientHash + "\"");
        }
        if ("/data".equals(action) && call.method.equals("PUT")) {
            Matcher m = match("bytes=(\\d+)-(\\d+)/(\\d+)", String.valueOf(call.header("Content-Range")));
            if (m == null || Long.parseLong(m.group(1)) > upload.data.size()
                    || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != call.body.length) {
                throw new Failure(416, "INVALID_RANGE");
            }
            // A resumed upload may send bytes again that arrived before: those from the start on are replaced.
            byte[] held = upload.data.toByteArray();
            upload.data.reset();
            upload.data.write(held, 0, Integer.parseInt(m.group(1)));
            upload.data.write(call.body, 0, call.body.length);
            upload.total = Long.parseLong(m.group(3));
            upload.contentType = call.header("Content-Type");
            return noContent();
        }
        if ("/status/committed".equals(action) && call.method.equals("POST")) {
            if (upload.data.size() != upload.total) {
                throw new Failure(409, "UPLOAD_NOT_COMPLETED");
            }
            obj.body = upload.data.toByteArray();
            obj.bodyType = upload.contentType;
            obj.bodyVersion++;
            uploads.remove(uploadId);
            return noContent();
        }
        return null;
    }
}
