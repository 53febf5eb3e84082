/*
 * Builds query conditions as JSON objects. Each factory checks its field key, then passes a type
 * tag and alternating name/value pairs to clause. and, or and not nest other clauses' JSON, so
 * conditions build up into a tree that KiiQuery reads through toJson.
 */
package com.brivelor.cloud.storage.query;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition of a {@link KiiQuery}: which objects the query selects.
 */
public class KiiClause {

    private final JSONObject json;

    private KiiClause(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns the held object itself rather than a copy. KiiQuery stores it under its clause key.
     */
    JSONObject toJson() {
        return json;
    }

    /**
     * keysAndValues alternates names and values, so callers must pass an even count because index
     * i + 1 is read for each name. For example, clause("range", "field", "age", "lowerLimit", 18,
     * "lowerIncluded", false) yields
     * {"type":"range","field":"age","lowerLimit":18,"lowerIncluded":false}.
     */
    private static KiiClause clause(String type, Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite double such as NaN, and that error reaches
            // the caller as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
        return new KiiClause(json);
    }

    /**
     * Rejects null and empty field names before any JSON is built. It returns the key so that
     * calls can nest inline.
     */
    private static String checkKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }
        return key;
    }

    /**
     * The field equals the value.
     */
    public static KiiClause equals(String key, String value) {
        return clause("eq", "field", checkKey(key), "value", value);
    }

    public static KiiClause equals(String key, boolean value) {
        return clause("eq", "field", checkKey(key), "value", value);
    }

    public static KiiClause equals(String key, int value) {
        return clause("eq", "field", checkKey(key), "value", value);
    }

    public static KiiClause equals(String key, long value) {
        return clause("eq", "field", checkKey(key), "value", value);
    }

    public static KiiClause equals(String key, double value) {
        return clause("eq", "field", checkKey(key), "value", value);
    }

    /**
     * The field is greater than the value.
     */
    public static KiiClause greaterThan(String key, Object value) {
        // A range clause sets only one bound. lowerIncluded false marks the limit itself as
        // excluded, so greaterThan("age", 18) leaves out 18.
        return clause("range", "field", checkKey(key), "lowerLimit", value,
                "lowerIncluded", false);
    }

    public static KiiClause greaterThanOrEqual(String key, Object value) {
        return clause("range", "field", checkKey(key), "lowerLimit", value,
                "lowerIncluded", true);
    }

    public static KiiClause lessThan(String key, Object value) {
        return clause("range", "field", checkKey(key), "upperLimit", value,
                "upperIncluded", false);
    }

    public static KiiClause lessThanOrEqual(String key, Object value) {
        return clause("range", "field", checkKey(key), "upperLimit", value,
                "upperIncluded", true);
    }

    /**
     * The field equals one of the values.
     */
    public static KiiClause inClause(String key, Object... values) {
        // Only the key is checked here, so an empty values list still builds a clause with an
        // empty array.
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return clause("in", "field", checkKey(key), "values", array);
    }

    /**
     * The field is a string that starts with the prefix.
     */
    public static KiiClause startsWith(String key, String prefix) {
        return clause("prefix", "field", checkKey(key), "prefix", prefix);
    }

    /**
     * All the clauses hold.
     */
    public static KiiClause and(KiiClause... clauses) {
        return clause("and", "clauses", toArray(clauses));
    }

    /**
     * One of the clauses holds.
     */
    public static KiiClause or(KiiClause... clauses) {
        return clause("or", "clauses", toArray(clauses));
    }

    /**
     * The clause does not hold.
     */
    public static KiiClause not(KiiClause clause) {
        return clause("not", "clause", clause.json);
    }

    private static JSONArray toArray(KiiClause... clauses) {
        // Rejects both a null array and a call with no arguments, such as and(). A single clause
        // is allowed and ends up in a one-element array.
        if (clauses == null || clauses.length == 0) {
            throw new IllegalArgumentException("No clause is given.");
        }
        JSONArray array = new JSONArray();
        for (KiiClause clause : clauses) {
            array.put(clause.json);
        }
        return array;
    }
}
