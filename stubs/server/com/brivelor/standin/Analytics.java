/*
 * Part of the cloud stand-in (see CloudServer): the analytics calls. It keeps the events it
 * receives, one at a time or in batches, and computes the result of an aggregation rule from
 * them: the count of the rule's event type per day, one snapshot per value of the grouping field.
 */
package com.brivelor.standin;

import com.brivelor.standin.CloudServer.Call;
import com.brivelor.standin.CloudServer.Failure;
import com.brivelor.standin.CloudServer.Reply;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.brivelor.standin.CloudServer.match;
import static com.brivelor.standin.CloudServer.noContent;
import static com.brivelor.standin.CloudServer.obj;

public class Analytics {

    private static final long DAY = 86400000L;
    private static final String[] REQUIRED = {"_deviceID", "_triggeredAt", "_type", "_uploadedAt"};

    private final CloudServer cloud;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, String> rules = new HashMap<>();

    Analytics(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** The events received so far. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Registers an aggregation rule that counts the events of one type. */
    public synchronized void registerRule(String ruleId, String eventType) {
        rules.put(ruleId, eventType);
    }

    Reply route(Call call) throws JSONException {
        String prefix = "/api/apps/" + cloud.appId + "/";
        if (!call.path.startsWith(prefix)) {
            throw new Failure(404, "APP_NOT_FOUND");
        }
        if (!cloud.appId.equals(call.header("X-Kii-AppID")) || !cloud.appKey.equals(call.header("X-Kii-AppKey"))) {
            throw new Failure(403, "WRONG_APP_CREDENTIALS");
        }
        String rest = call.path.substring(prefix.length());
        Matcher m;
        if (rest.equals("event") && call.method.equals("POST")) {
            JSONObject event = call.json();
            if (!valid(event)) {
                return validationError();
            }
            synchronized (this) {
                events.add(event);
            }
            return noContent();
        }
        if (rest.equals("events") && call.method.equals("POST")) {
            JSONArray batch;
            try {
                batch = new JSONArray(new String(call.body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(400, "INVALID_JSON");
            }
            for (int i = 0; i < batch.length(); i++) {
                if (!(batch.opt(i) instanceof JSONObject) || !valid(batch.getJSONObject(i))) {
                    return validationError();
                }
            }
            synchronized (this) {
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
            }
            return noContent();
        }
        if ((m = match("analytics/([^/]+)/data", rest)) != null && call.method.equals("GET")) {
            return result(m.group(1), call.query);
        }
        throw new Failure(404, "NOT_FOUND");
    }

    private static boolean valid(JSONObject event) {
        for (String key : REQUIRED) {
            if (!event.has(key)) {
                return false;
            }
        }
        return true;
    }

    private static Reply validationError() {
        return new Reply(400, obj("errorCode", "EVENT_VALIDATION_ERROR").toString()
                .getBytes(StandardCharsets.UTF_8), "application/vnd.kii.EventValidationException+json");
    }

    private synchronized Reply result(String ruleId, Map<String, String> rawQuery) throws JSONException {
        String type = rules.get(ruleId);
        if (type == null) {
            throw new Failure(404, "RULE_NOT_FOUND");
        }
        Map<String, String> query = new HashMap<>();
        for (Map.Entry<String, String> e : rawQuery.entrySet()) {
            query.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
        }
        String group = query.get("group");
        long start = day(query.get("startDate"), Long.MIN_VALUE);
        long end = day(query.get("endDate"), Long.MAX_VALUE - DAY);
        Map<String, Map<Long, Integer>> counts = new LinkedHashMap<>();
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (JSONObject event : events) {
            long at = event.getLong("_triggeredAt");
            long day = at - Math.floorMod(at, DAY);
            if (!type.equals(event.getString("_type")) || day < start || day > end || !filtered(event, query)) {
                continue;
            }
            String name = group == null ? ruleId : event.optString(group, "null");
            counts.computeIfAbsent(name, k -> new HashMap<>()).merge(day, 1, Integer::sum);
            first = Math.min(first, day);
            last = Math.max(last, day);
        }
        if (start != Long.MIN_VALUE) {
            first = start;
        }
        JSONArray snapshots = new JSONArray();
        for (Map.Entry<String, Map<Long, Integer>> e : counts.entrySet()) {
            JSONArray data = new JSONArray();
            for (long day = first; day <= last; day += DAY) {
                data.put(e.getValue().getOrDefault(day, 0));
            }
            snapshots.put(obj("name", e.getKey(), "pointStart", first, "pointInterval", DAY, "data", data));
        }
        return new Reply(200, obj("snapshots", snapshots));
    }

    private static boolean filtered(JSONObject event, Map<String, String> query) {
        for (int i = 1; query.containsKey("filter" + i + ".name"); i++) {
            String value = query.get("filter" + i + ".value");
            if (!value.equals(event.optString(query.get("filter" + i + ".name"), null))) {
                return false;
            }
        }
        return true;
    }

    private static long day(String date, long absent) {
        if (date == null) {
            return absent;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new Failure(400, "INVALID_DATE");
        }
    }
}
