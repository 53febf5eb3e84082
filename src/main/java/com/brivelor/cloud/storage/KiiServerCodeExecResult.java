package com.brivelor.cloud.storage;

import org.json.JSONObject;

/**
 * Server code execution result.
 */
public class KiiServerCodeExecResult {

    /**
     * Both fields are set once in the constructor and never changed; there are no setters.
     */
    private JSONObject returnedJson = null;
    private int executedSteps = 0;

    /**
     * Built by SDK code after an execution; the returned JSON may be whatever the caller passes,
     * including null.
     */
    KiiServerCodeExecResult(JSONObject returnJson, int exeSteps) {
        this.returnedJson = returnJson;
        this.executedSteps = exeSteps;
    }

    /**
     * Gets the return value of server code.
     */
    public JSONObject getReturnedValue() {
        return this.returnedJson;
    }

    /**
     * Gets the total number of steps of executed server code.
     */
    public int getExecutedSteps() {
        return this.executedSteps;
    }
}
