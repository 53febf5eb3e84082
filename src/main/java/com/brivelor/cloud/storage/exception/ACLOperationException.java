package com.brivelor.cloud.storage.exception;

import com.brivelor.cloud.storage.KiiACLEntry;

import java.util.List;

/**
 * Thrown when KiiACL could not apply or list its entries. The cause is the error of the request
 * that failed.
 */
public class ACLOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private List<KiiACLEntry> failedEntries;

    /**
     * The list is kept as given, not copied, so later changes to it show through getFailedEntries.
     */
    public ACLOperationException(String message, Throwable cause,
            List<KiiACLEntry> failedEntries) {
        super(message, cause);
        this.failedEntries = failedEntries;
    }

    /**
     * @return the entries that were not applied, null when listing failed.
     */
    public List<KiiACLEntry> getFailedEntries() {
        return failedEntries;
    }
}
