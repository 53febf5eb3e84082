/*
 * Stand-in for the cloud back end, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps its state in memory and answers the REST calls that the client libraries make, doing the
 * real work (users and tokens, groups, buckets and objects, queries, bodies, uploads, ACLs,
 * topics, push, server code, social log-in, analytics). Tests and the example start it in-process
 * and point the libraries at baseUrl().
 */
package com.brivelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    /** An answer: status, body and headers. */
    static class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        Reply(int status, JSONObject json) {
            this(status, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8),
                    json == null ? null : "application/json; charset=UTF-8");
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A failed call: the status and the errorCode of its JSON body. */
    static class Failure extends RuntimeException {
        final int status;
        final String errorCode;

        Failure(int status, String errorCode) {
            super(errorCode);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /** One request as the handlers see it. */
    static class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body;
        String userId;

        JSONObject json() {
            try {
                return body == null || body.length == 0 ? new JSONObject()
                        : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(400, "INVALID_JSON");
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String requireUser() {
            if (userId == null) {
                throw new Failure(401, "UNAUTHORIZED");
            }
            return userId;
        }
    }

    private static CloudServer shared;

    private final HttpServer server;
    final String appId;
    final String appKey;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> verificationCodes = new HashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, Set<String>> members = new HashMap<>();
    /** Social accounts: "network:token" to the cloud user they log in as, null until first used. */
    final Map<String, String> socialAccounts = new HashMap<>();
    final Map<String, Function<JSONObject, JSONObject>> serverCode = new HashMap<>();
    final Map<String, String> installations = new HashMap<>();
    /** The photo service's uploads in progress, and the photos it holds, by id. */
    final Map<String, Storage.Upload> photoUploads = new HashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    /** Files served as they are, e.g. the images of campaigns, by path. */
    final Map<String, byte[]> files = new HashMap<>();
    final Storage storage = new Storage(this);
    final Analytics analytics = new Analytics(this);
    private Pattern failing;
    private int failingPassing;
    private int failingStatus;

    public CloudServer(String appId, String appKey) throws IOException {
        this(appId, appKey, 0);
    }

    /**
     * @param port the port on 127.0.0.1, or 0 for a free one
     */
    public CloudServer(String appId, String appKey, int port) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * The server that tests in this process share, started on first use with app id "app" and key
     * "key".
     */
    public static synchronized CloudServer shared() throws IOException {
        if (shared == null) {
            shared = new CloudServer("app", "key");
        }
        return shared;
    }

    public String appId() {
        return appId;
    }

    public String appKey() {
        return appKey;
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL to give Kii.initialize. */
    public String baseUrl() {
        return root() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a server code entry: a function from the argument JSON to the returned value. */
    public synchronized void registerServerCode(String name, Function<JSONObject, JSONObject> entry) {
        serverCode.put(name, entry);
    }

    /** Registers an account of a social network, known by its access token. */
    public synchronized void registerSocialAccount(String network, String accessToken) {
        socialAccounts.put(network + ":" + accessToken, null);
    }

    /**
     * Serves the bytes at root() + path, as a web server holding a campaign image would.
     *
     * @return the file's URL
     */
    public synchronized String publish(String path, byte[] bytes) {
        files.put(path, bytes);
        return root() + path;
    }

    /** The verification code last sent to the user's phone. */
    public synchronized String phoneVerificationCode(String userId) {
        return verificationCodes.get(userId);
    }

    /** The messages sent to a topic, by its path below the app, e.g. users/U/topics/T. */
    public synchronized List<JSONObject> topicMessages(String topicPath) {
        return storage.messages.getOrDefault(topicPath, new ArrayList<>());
    }

    /** The body bytes of an object, by its path below the app, e.g. buckets/B/objects/ID. */
    public synchronized byte[] objectBody(String objectPath) {
        Storage.Obj obj = storage.objectAt(objectPath);
        return obj == null ? null : obj.body;
    }

    /**
     * Lets the given number of requests whose method and path match the pattern (e.g.
     * "PUT .+/data") through, then makes the next one fail with the status, as a busy server
     * would.
     */
    public synchronized void failNext(String methodAndPath, int passing, int status) {
        failing = Pattern.compile(methodAndPath);
        failingPassing = passing;
        failingStatus = status;
    }

    /** The root URL of the photo service's API that this server also answers. */
    public String photoServiceUrl() {
        return root() + "/photo";
    }

    /** The photos uploaded to the photo service, by data id. */
    public synchronized Map<String, byte[]> photos() {
        return new LinkedHashMap<>(photos);
    }

    public Analytics analytics() {
        return analytics;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = readCall(exchange);
            synchronized (this) {
                reply = route(call);
            }
        } catch (Failure f) {
            reply = error(f.status, f.errorCode);
        } catch (JSONException e) {
            reply = error(400, "INVALID_INPUT_DATA");
        } catch (RuntimeException e) {
            reply = error(500, "INTERNAL_ERROR");
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body = reply.body;
        if (body == null || reply.status == 204 || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static Reply error(int status, String errorCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(status, json);
    }

    private Call readCall(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            call.body = buf.toByteArray();
        }
        return call;
    }

    private Reply route(Call call) throws JSONException {
        if (failing != null && failing.matcher(call.method + " " + call.path).matches()
                && failingPassing-- == 0) {
            failing = null;
            throw new Failure(failingStatus, "SERVICE_UNAVAILABLE");
        }
        if (files.containsKey(call.path) && call.method.equals("GET")) {
            return new Reply(200, files.get(call.path), "application/octet-stream");
        }
        if (call.path.startsWith("/photo/app/dcm_slb/api/0.8/Generic2/uploads")) {
            return photoUpload(call, call.path.substring("/photo/app/dcm_slb/api/0.8/Generic2/uploads".length()));
        }
        String auth = call.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            call.userId = tokens.get(auth.substring("Bearer ".length()));
            if (call.userId == null) {
                throw new Failure(401, "INVALID_TOKEN");
            }
        }
        if (call.path.equals("/api/oauth2/token")) {
            return logIn(call);
        }
        String prefix = "/api/apps/" + appId + "/";
        if (!call.path.startsWith(prefix)) {
            throw new Failure(404, "APP_NOT_FOUND");
        }
        if (!appId.equals(call.header("X-Kii-AppID")) || !appKey.equals(call.header("X-Kii-AppKey"))) {
            throw new Failure(403, "WRONG_APP_CREDENTIALS");
        }
        String rest = call.path.substring(prefix.length());
        if (rest.equals("event") || rest.equals("events") || rest.startsWith("analytics/")) {
            return analytics.route(call);
        }
        Reply reply = routeUsers(call, rest);
        if (reply == null) {
            reply = routeGroups(call, rest);
        }
        if (reply == null) {
            reply = routeOther(call, rest);
        }
        if (reply == null) {
            reply = storage.route(call, rest);
        }
        if (reply == null) {
            throw new Failure(404, "NOT_FOUND");
        }
        return reply;
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static Reply noContent() {
        return new Reply(204, (byte[]) null, null);
    }

    // ---------------------------------------------------------------------------------------
    // users and tokens

    private String newToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    private JSONObject tokenReply(String userId) {
        return obj("id", userId, "access_token", newToken(userId), "expires_in", 86400L);
    }

    private Reply logIn(Call call) throws JSONException {
        JSONObject body = call.json();
        String name = body.optString("username");
        String country = body.optString("country", null);
        for (JSONObject user : users.values()) {
            String id = user.getString("userID");
            boolean found = name.equals(user.optString("loginName", null))
                    || name.equals(user.optString("emailAddress", null))
                    || name.equals(user.optString("phoneNumber", null))
                    || (country != null && country.equals(user.optString("country", null))
                        && name.replaceFirst("^0", "").length() > 0
                        && user.optString("phoneNumber", "").endsWith(name.replaceFirst("^0", "")));
            if (found) {
                if (!body.optString("password").equals(passwords.get(id))) {
                    throw new Failure(400, "invalid_grant");
                }
                return new Reply(200, tokenReply(id));
            }
        }
        throw new Failure(400, "invalid_grant");
    }

    /** The user that an identifier names: an id, or LOGIN_NAME:, EMAIL: or PHONE: and a value. */
    private JSONObject findUser(String identifier) {
        if (identifier.equals("me")) {
            return null;
        }
        int colon = identifier.indexOf(':');
        if (colon < 0) {
            return users.get(identifier);
        }
        String field = identifier.startsWith("LOGIN_NAME:") ? "loginName"
                : identifier.startsWith("EMAIL:") ? "emailAddress"
                : identifier.startsWith("PHONE:") ? "phoneNumber" : null;
        String value = identifier.substring(colon + 1);
        for (JSONObject user : users.values()) {
            if (field != null && value.equals(user.optString(field, null))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject user(Call call, String identifier) {
        JSONObject user = identifier.equals("me") ? users.get(call.requireUser()) : findUser(identifier);
        if (user == null) {
            throw new Failure(404, "USER_NOT_FOUND");
        }
        return user;
    }

    private void checkUnique(String field, String value, String exceptId) throws JSONException {
        if (value == null) {
            return;
        }
        for (JSONObject other : users.values()) {
            if (value.equals(other.optString(field, null)) && !other.getString("userID").equals(exceptId)) {
                throw new Failure(409, "USER_ALREADY_EXISTS");
            }
        }
    }

    private Reply routeUsers(Call call, String rest) throws JSONException {
        Matcher m;
        if (rest.equals("users") && call.method.equals("POST")) {
            JSONObject body = call.json();
            String password = body.optString("password", null);
            if (password == null || password.isEmpty()) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            for (String field : new String[] {"loginName", "emailAddress", "phoneNumber"}) {
                checkUnique(field, body.optString(field, null), null);
            }
            String id = UUID.randomUUID().toString();
            body.remove("password");
            body.put("userID", id);
            body.put("internalUserID", users.size() + 1);
            body.put("phoneNumberVerified", false);
            body.put("emailAddressVerified", false);
            users.put(id, body);
            passwords.put(id, password);
            if (body.has("phoneNumber")) {
                verificationCodes.put(id, newCode());
            }
            return new Reply(201, obj("userID", id, "internalUserID", body.get("internalUserID")));
        }
        if ((m = match("users/([^/]+)", rest)) != null) {
            JSONObject user = user(call, m.group(1));
            String id = user.getString("userID");
            switch (call.method) {
                case "GET":
                    if (!m.group(1).equals("me") && call.userId == null) {
                        call.requireUser();
                    }
                    return new Reply(200, new JSONObject(user.toString()));
                case "POST":
                    checkOwner(call, id);
                    JSONObject body = call.json();
                    for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // The server's own fields change only through its own calls.
                        if (!key.matches("password|userID|internalUserID|phoneNumberVerified|emailAddressVerified")) {
                            user.put(key, body.get(key));
                        }
                    }
                    return new Reply(200, obj("modifiedAt", System.currentTimeMillis()));
                case "DELETE":
                    checkOwner(call, id);
                    users.remove(id);
                    tokens.values().removeIf(id::equals);
                    for (Set<String> set : members.values()) {
                        set.remove(id);
                    }
                    return noContent();
                default:
                    return null;
            }
        }
        if ((m = match("users/([^/]+)/password", rest)) != null && call.method.equals("PUT")) {
            JSONObject user = user(call, m.group(1));
            JSONObject body = call.json();
            String id = user.getString("userID");
            if (!body.optString("oldPassword").equals(passwords.get(id))) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            passwords.put(id, body.getString("newPassword"));
            return noContent();
        }
        // Only checks that the user exists, then answers 204; nothing is sent here, unlike the
        // real service, which sends the user a message for resetting the password.
        if ((m = match("users/([^/]+)/password/request-reset", rest)) != null) {
            user(call, m.group(1));
            return noContent();
        }
        if ((m = match("users/([^/]+)/phone-number/verify", rest)) != null) {
            JSONObject user = user(call, m.group(1));
            String code = verificationCodes.get(user.getString("userID"));
            if (code == null || !code.equals(call.json().optString("verificationCode"))) {
                throw new Failure(400, "INVALID_VERIFICATION_CODE");
            }
            user.put("phoneNumberVerified", true);
            return noContent();
        }
        // Clears the matching Verified flag, but for an email address nothing is mailed and no
        // call here sets the flag back to true, unlike the real service, which sends a
        // verification mail.
        if ((m = match("users/me/(phone-number|email-address)", rest)) != null && call.method.equals("PUT")) {
            JSONObject user = user(call, "me");
            boolean phone = m.group(1).equals("phone-number");
            String field = phone ? "phoneNumber" : "emailAddress";
            String value = call.json().optString(field, null);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            checkUnique(field, value, user.getString("userID"));
            user.put(field, value);
            user.put(field + "Verified", false);
            if (phone) {
                verificationCodes.put(user.getString("userID"), newCode());
            }
            return noContent();
        }
        if ((m = match("users/me/(phone-number|email-address)/resend-verification", rest)) != null) {
            JSONObject user = user(call, "me");
            boolean phone = m.group(1).equals("phone-number");
            if (!user.has(phone ? "phoneNumber" : "emailAddress")) {
                throw new Failure(409, phone ? "PHONE_NUMBER_NOT_SET" : "EMAIL_ADDRESS_NOT_SET");
            }
            if (phone) {
                verificationCodes.put(user.getString("userID"), newCode());
            }
            return noContent();
        }
        if ((m = match("users/me/([a-z]+)/(link|unlink)", rest)) != null && call.method.equals("POST")) {
            String id = call.requireUser();
            String network = m.group(1);
            if (m.group(2).equals("link")) {
                String key = network + ":" + call.json().optString("accessToken");
                if (!socialAccounts.containsKey(key)) {
                    throw new Failure(400, "INVALID_INPUT_DATA");
                }
                if (socialAccounts.get(key) != null && !socialAccounts.get(key).equals(id)) {
                    throw new Failure(409, "ACCOUNT_ALREADY_LINKED");
                }
                socialAccounts.put(key, id);
                users.get(id).put("_hasSocialAccount_" + network, true);
            } else {
                boolean linked = false;
                for (Map.Entry<String, String> account : socialAccounts.entrySet()) {
                    if (account.getKey().startsWith(network + ":") && id.equals(account.getValue())) {
                        account.setValue(null);
                        linked = true;
                    }
                }
                if (!linked) {
                    throw new Failure(404, "ACCOUNT_NOT_LINKED");
                }
                users.get(id).remove("_hasSocialAccount_" + network);
            }
            return noContent();
        }
        return null;
    }

    private static void checkOwner(Call call, String userId) {
        if (!userId.equals(call.requireUser())) {
            throw new Failure(403, "WRONG_USER");
        }
    }

    /**
     * The code is only kept in verificationCodes, for tests to read through phoneVerificationCode;
     * no SMS goes out here, unlike the real service, which texts the code to the phone.
     */
    private static String newCode() {
        return String.valueOf(100000 + (int) (Math.random() * 900000));
    }

    // ---------------------------------------------------------------------------------------
    // groups

    private JSONObject group(String id) {
        JSONObject group = groups.get(id);
        if (group == null) {
            throw new Failure(404, "GROUP_NOT_FOUND");
        }
        return group;
    }

    private Reply routeGroups(Call call, String rest) throws JSONException {
        Matcher m;
        if (rest.equals("groups") && call.method.equals("GET")) {
            String memberOf = call.query.get("is_member");
            String owner = call.query.get("owner");
            JSONArray list = new JSONArray();
            for (JSONObject group : groups.values()) {
                String id = group.getString("groupID");
                if ((memberOf != null && members.get(id).contains(memberOf))
                        || (owner != null && owner.equals(group.getString("owner")))) {
                    list.put(group);
                }
            }
            return new Reply(200, obj("groups", list));
        }
        if (rest.equals("groups") && call.method.equals("POST")) {
            String owner = call.requireUser();
            JSONObject body = call.json();
            Set<String> set = new LinkedHashSet<>();
            JSONArray list = body.optJSONArray("members");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (!users.containsKey(list.getString(i))) {
                    throw new Failure(404, "USER_NOT_FOUND");
                }
                set.add(list.getString(i));
            }
            set.add(owner);
            String id = UUID.randomUUID().toString();
            groups.put(id, obj("groupID", id, "name", body.optString("name"), "owner", owner));
            members.put(id, set);
            return new Reply(201, obj("groupID", id));
        }
        if ((m = match("groups/([^/]+)", rest)) != null) {
            call.requireUser();
            JSONObject group = group(m.group(1));
            if (call.method.equals("GET")) {
                return new Reply(200, group);
            }
            if (call.method.equals("DELETE")) {
                checkOwner(call, group.getString("owner"));
                groups.remove(m.group(1));
                members.remove(m.group(1));
                return noContent();
            }
        }
        if ((m = match("groups/([^/]+)/name", rest)) != null && call.method.equals("PUT")) {
            JSONObject group = group(m.group(1));
            checkOwner(call, group.getString("owner"));
            group.put("name", call.json().getString("name"));
            return noContent();
        }
        if ((m = match("groups/([^/]+)/members", rest)) != null && call.method.equals("GET")) {
            call.requireUser();
            group(m.group(1));
            JSONArray list = new JSONArray();
            for (String id : members.get(m.group(1))) {
                list.put(obj("userID", id));
            }
            return new Reply(200, obj("members", list));
        }
        if ((m = match("groups/([^/]+)/members/([^/]+)", rest)) != null) {
            JSONObject group = group(m.group(1));
            checkOwner(call, group.getString("owner"));
            if (!users.containsKey(m.group(2))) {
                throw new Failure(404, "USER_NOT_FOUND");
            }
            if (call.method.equals("PUT")) {
                members.get(m.group(1)).add(m.group(2));
            } else if (!members.get(m.group(1)).remove(m.group(2))) {
                throw new Failure(404, "USER_NOT_FOUND");
            }
            return noContent();
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // the photo service's upload API: start with the file's metadata, chunks, commit

    private Reply photoUpload(Call call, String rest) throws JSONException {
        String auth = String.valueOf(call.header("Authorization"));
        if (!auth.startsWith("Bearer ") || !socialAccounts.containsKey("docomo:" + auth.substring(7))) {
            return new Reply(400, "Cant get valid address from access token.".getBytes(StandardCharsets.UTF_8),
                    "text/plain");
        }
        Matcher m;
        if (rest.isEmpty() && call.method.equals("POST")) {
            JSONObject metadata = call.json();
            String hash = call.header("x-kii-client-hash");
            if (hash == null || !metadata.has("Title") || !metadata.has("Size")) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            String id = UUID.randomUUID().toString();
            Storage.Upload upload = new Storage.Upload(hash);
            upload.total = Long.parseLong(metadata.getString("Size"));
            photoUploads.put(id, upload);
            return new Reply(200, obj("uploadID", id));
        }
        if ((m = match("/([^/]+)(/data|/status/committed)", rest)) == null) {
            throw new Failure(404, "NOT_FOUND");
        }
        Storage.Upload upload = photoUploads.get(m.group(1));
        if (upload == null) {
            throw new Failure(404, "OBJECT_NOT_FOUND");
        }
        if (m.group(2).equals("/data") && call.method.equals("PUT")) {
            Matcher range = match("bytes=(\\d+)-(\\d+)/(\\d+)", String.valueOf(call.header("content-range")));
            if (!upload.clientHash.equals(call.header("if-match"))) {
                throw new Failure(409, "OBJECT_ALREADY_EXISTS");
            }
            if (range == null || Long.parseLong(range.group(1)) != upload.data.size()) {
                throw new Failure(416, "INVALID_RANGE");
            }
            upload.data.write(call.body, 0, call.body.length);
            return noContent();
        }
        if (m.group(2).equals("/status/committed") && call.method.equals("POST")) {
            if (upload.data.size() != upload.total) {
                throw new Failure(409, "OBJECT_ALREADY_EXISTS");
            }
            String dataId = UUID.randomUUID().toString();
            photos.put(dataId, upload.data.toByteArray());
            photoUploads.remove(m.group(1));
            return new Reply(201, obj("id", dataId));
        }
        throw new Failure(404, "NOT_FOUND");
    }

    // ---------------------------------------------------------------------------------------
    // social log-in, push installations, server code

    private Reply routeOther(Call call, String rest) throws JSONException {
        Matcher m;
        if ((m = match("integration/([a-z]+)", rest)) != null && call.method.equals("POST")) {
            String key = m.group(1) + ":" + call.json().optString("accessToken");
            if (!socialAccounts.containsKey(key)) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            String id = socialAccounts.get(key);
            if (id == null || !users.containsKey(id)) {
                id = UUID.randomUUID().toString();
                users.put(id, obj("userID", id, "internalUserID", users.size() + 1,
                        "phoneNumberVerified", false, "emailAddressVerified", false));
                socialAccounts.put(key, id);
            }
            return new Reply(200, tokenReply(id));
        }
        if (rest.equals("installations") && call.method.equals("POST")) {
            String owner = call.requireUser();
            JSONObject body = call.json();
            String regId = body.optString("installationRegistrationID", null);
            if (regId == null || !"ANDROID".equals(body.optString("deviceType"))) {
                throw new Failure(400, "INVALID_INPUT_DATA");
            }
            installations.put("ANDROID:" + regId, owner);
            return new Reply(201, obj("installationID", "ANDROID:" + regId));
        }
        if ((m = match("installations/([^/]+)", rest)) != null && call.method.equals("DELETE")) {
            call.requireUser();
            if (installations.remove(m.group(1)) == null) {
                throw new Failure(404, "INSTALLATION_NOT_FOUND");
            }
            return noContent();
        }
        if ((m = match("server-code/([^/]+)", rest)) != null && call.method.equals("POST")) {
            Function<JSONObject, JSONObject> entry = serverCode.get(m.group(1));
            if (entry == null) {
                throw new Failure(404, "SERVER_CODE_NOT_FOUND");
            }
            JSONObject args = call.json();
            JSONObject returned = entry.apply(args);
            return new Reply(200, obj("returnedValue", returned))
                    .header("X-Step-Count", String.valueOf(args.length() + 1));
        }
        return null;
    }
}
