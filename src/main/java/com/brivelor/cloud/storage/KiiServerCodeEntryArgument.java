package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * ServerCodeEntryArgument provides parameters to server code execution.
 * <p>
 * <p>
 * An ServerCodeEntryArgument requires JSONObject as parameter.  Parameter
 * values require server code endpoint parameters.
 * </p>
 */
public class KiiServerCodeEntryArgument {

    /**
     * Holds the JSON given to newArgument; the public factory never lets it be null, though the
     * package-private constructor does not check.
     */
    private JSONObject argument = null;

    KiiServerCodeEntryArgument(JSONObject argument) {
        this.argument = argument;
    }

    /**
     * Package-private so only SDK code reads the arguments back out.
     */
    JSONObject getArgument() {
        return this.argument;
    }

    /**
     * Creates a new instance.
     *
     * @param argument JSONObject as parameter values of server code endpoint
     * @return new KiiServerCodeEntryArgument instance.
     * @throws IllegalArgumentException argument is null.
     */
    public static KiiServerCodeEntryArgument newArgument(JSONObject argument) {
        if (argument == null) {
            throw new IllegalArgumentException("argument is null");
        }
        return new KiiServerCodeEntryArgument(argument);
    }
}
