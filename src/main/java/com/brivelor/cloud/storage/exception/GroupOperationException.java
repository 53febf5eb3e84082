package com.brivelor.cloud.storage.exception;

import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * Thrown when KiiGroup could not save all its changes. The cause is the error of the request that
 * failed.
 */
public class GroupOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Add and remove failures are held apart so a caller can retry each kind separately.
     */
    private List<KiiUser> addFailedUsers;
    private List<KiiUser> removeFailedUsers;

    /**
     * Both lists are kept as given, not copied, so the caller's lists and the getters share the
     * same objects.
     */
    public GroupOperationException(String message, Throwable cause,
            List<KiiUser> addFailedUsers, List<KiiUser> removeFailedUsers) {
        super(message, cause);
        this.addFailedUsers = addFailedUsers;
        this.removeFailedUsers = removeFailedUsers;
    }

    /**
     * @return the users that could not be added to the group
     */
    public List<KiiUser> getAddFailedUsers() {
        return addFailedUsers;
    }

    /**
     * @return the users that could not be removed from the group
     */
    public List<KiiUser> getRemoveFailedUsers() {
        return removeFailedUsers;
    }
}
