package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when the social network's log-in dialog fails or is cancelled.
 */
public class DialogInteractionException extends SocialException {

    private static final long serialVersionUID = 1L;

    /**
     * A second text beside the message, stored as given and returned by getDescription.
     */
    private String description;

    public DialogInteractionException(String message, Throwable cause, String description) {
        super(message, cause);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
